/*
 * Builds a usage panel with three headline counters (media sent, licence days left, calls placed)
 * and a line chart of sent versus received rows over today, the last 7 days or the last 30 days.
 * UsageSection reads values from MainViewModel, derives the counters and passes the raw rows to
 * UsageChart. UsageChart buckets the rows with bucketize, keyed on rows and range. It then draws
 * both series through drawSeries and pointAt on one shared stepX, so the grid, tap hit-testing in
 * selectPointer and the X labels line up. A tap selects the nearest point, which adds a marker and
 * a readout line; changing the range clears the selection.
 */
package app.obroria.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.obroria.R
import app.obroria.crypto.MediaMeta
import app.obroria.data.StatRow
import app.obroria.data.appJson
import java.util.Calendar
import kotlin.math.floor

/**
 * Returns null both when the row has no media string and when decoding it as MediaMeta throws, so
 * malformed metadata only drops the row from the media count.
 */
private fun metaOf(r: StatRow): MediaMeta? = r.media?.let {
    runCatching { appJson.decodeFromString(MediaMeta.serializer(), it) }.getOrNull()
}

/**
 * Uso: indicadores clave (media enviada, días de licencia y llamadas hechas)
 * + gráfico de actividad.
 */
@Composable
fun UsageSection(vm: MainViewModel, flat: Boolean = false) {
    val rows by vm.statRows.collectAsState(emptyList())

    // Días de licencia restantes; se refrescan al entrar.
    var days by remember { mutableStateOf(vm.licenseDaysLeft()) }
    // Keyed on Unit, so this runs once each time the section enters composition. The first value
    // shown is what licenseDaysLeft gives before refreshing, and it is read again after
    // refreshLicense. A null count is shown as a dash.
    LaunchedEffect(Unit) { vm.refreshLicense(); days = vm.licenseDaysLeft() }

    // Llamadas = entradas del registro de llamadas iniciadas por ti. El
    // recuento de media sale de las filas con tu salida ("mine").
    val calls by vm.callLogAll.collectAsState()
    val me = vm.myId
    // Counts only entries whose caller equals this device's id, so calls placed by others are not
    // counted.
    val myCalls = calls.count { it.caller == me }

    // Media enviada: fotos y vídeos de tus filas.
    val sent = rows.count { it.mine && metaOf(it)?.let { m ->
        m.mime.startsWith("image/") || m.mime.startsWith("video/")
    } == true }

    // Fila de tres indicadores con el mismo gap.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Kpi(Modifier.weight(1f), Icons.Rounded.PhotoCamera, "${sent}", stringResource(R.string.kpi_media), flat)
        Kpi(Modifier.weight(1f), Icons.Rounded.Timer, days?.toString() ?: "—", stringResource(R.string.kpi_days), flat)
        Kpi(Modifier.weight(1f), Icons.Rounded.Call, myCalls.toString(), stringResource(R.string.kpi_calls), flat)
    }

    UsageChart(rows, flat)
}

@Composable
private fun Kpi(modifier: Modifier, icon: ImageVector,
                value: String, label: String, flat: Boolean = false) {
    // When flat, the card takes the screen background colour instead of the surface colour.
    val c = MaterialTheme.colorScheme
    Surface(modifier, shape = MaterialTheme.shapes.large,
        color = if (flat) c.background else c.surface) {
        Column(Modifier.padding(horizontal = 8.dp, vertical = 14.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, null, Modifier.size(22.dp), tint = c.primary)
            Text(value, style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(top = 6.dp), maxLines = 1)
            Text(label, style = MaterialTheme.typography.labelMedium,
                color = c.onSurfaceVariant, maxLines = 1)
        }
    }
}

@Composable
private fun UsageChart(rows: List<StatRow>, flat: Boolean = false) {
    var range by remember { mutableStateOf(Range.Week) }
    val c = MaterialTheme.colorScheme
    val brand = c.primary
    val secondary = Color(0xFF22D3EE)
    val grid = c.outline.copy(alpha = 0.25f)

    // Recomputed only when the rows list or the range changes. The arrays always hold 24, 7 or 30
    // entries, so max() below never runs on an empty array.
    val (sent, recv, xLabels) = remember(rows, range) { bucketize(rows, range) }
    // Floored at 1 so pointAt never divides by zero when every bucket is empty; the top of the
    // plot then stands for 1.
    val maxY = maxOf(1, sent.max(), recv.max())
    val empty = sent.all { it == 0 } && recv.all { it == 0 }

    // Keyed on range, so switching range discards the selection before a saved index can point
    // into a different bucket layout.
    var selected by remember(range) { mutableStateOf<Int?>(null) }

    Surface(shape = MaterialTheme.shapes.large, color = c.surface) {
        Column(Modifier.padding(if (flat) 0.dp else 16.dp).padding(top = if (flat) 4.dp else 0.dp)) {
            Text(stringResource(R.string.usage_title), style = MaterialTheme.typography.titleMedium)

            // Selector de rango debajo del título.
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                listOf(Range.Day to R.string.usage_day,
                       Range.Week to R.string.usage_week,
                       Range.Month to R.string.usage_month).forEach { (r, labRes) ->
                    FilterChip(selected = range == r, onClick = { range = r },
                        label = { Text(stringResource(labRes)) })
                }
            }

            Row(Modifier.fillMaxWidth().padding(top = 14.dp).height(150.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Eje Y: etiquetas de valor (máx. → 0) a la izquierda de la gráfica.
                Column(Modifier.width(30.dp).fillMaxHeight(),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.End) {
                    // Four labels from maxY down to 0 in thirds, spread by SpaceBetween to sit
                    // beside the four grid lines drawn in the Canvas. For maxY = 4 they read 4,
                    // 2.7, 1.3 and 0; whole values print without decimals.
                    repeat(4) { i ->
                        val v = (3 - i) * maxY / 3f
                        // String.format uses the default locale, so the decimal separator follows
                        // the device settings.
                        val label = if (v == floor(v)) v.toInt().toString()
                                    else "%.1f".format(v)
                        Text(label, style = MaterialTheme.typography.labelSmall,
                            color = c.onSurfaceVariant, maxLines = 1)
                    }
                }
                Box(Modifier.weight(1f).fillMaxHeight().padding(start = 6.dp),
                    contentAlignment = Alignment.Center) {
                    Canvas(
                        Modifier.fillMaxSize().selectPointer(sent.size) { idx ->
                            selected = if (selected == idx) null else idx
                        }
                    ) {
                        val n = sent.size
                        val plotW = size.width
                        // Points span the canvas edge to edge, with the first at x = 0 and the
                        // last at the full width; 7 points on a 300 px canvas give a stepX of 50.
                        val stepX = if (n > 1) plotW / (n - 1) else plotW
                        // Cuadrícula horizontal.
                        repeat(4) { i ->
                            val y = size.height * i / 3f
                            // Lines sit at 0, 1/3, 2/3 and the full height, matching the positions
                            // of the Y labels.
                            drawLine(grid, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
                        }
                        // Recibido detrás, enviado delante.
                        drawSeries(stepX, maxY, recv, secondary)
                        drawSeries(stepX, maxY, sent, brand)
                        // Marcador del punto seleccionado (línea + puntos).
                        selected?.let { i ->
                            if (i in 0 until n) {
                                // Uses the same stepX as the drawing and selectPointer, so the
                                // marker lands on the tapped point.
                                val x = i * stepX
                                drawLine(grid.copy(alpha = 0.8f), Offset(x, 0f), Offset(x, size.height),
                                    strokeWidth = 1.5.dp.toPx())
                                drawCircle(brand, 5.dp.toPx(), pointAt(stepX, maxY, sent, i))
                                drawCircle(secondary, 5.dp.toPx(), pointAt(stepX, maxY, recv, i))
                            }
                        }
                    }
                    // Shown over the grid only when every bucket in both series is zero.
                    if (empty) Text(stringResource(R.string.usage_none),
                        style = MaterialTheme.typography.bodySmall, color = c.onSurfaceVariant)
                }
            }

            // Etiquetas del eje X (por día y por mes, una de cada 6).
            val labelStep = when (range) {
                // With a step of 6, the month view labels points 0, 6, 12, 18 and 24, and the day
                // view labels hours 00, 06, 12 and 18.
                Range.Month -> 6
                Range.Week -> 1
                Range.Day -> 6
            }
            // The 36dp start matches the 30dp Y-axis column plus the Canvas's 6dp start padding.
            // Every point gets a zero-width slot, so SpaceBetween puts slot i at i * stepX, under its
            // point, and a shown label is centred on it.
            Row(Modifier.fillMaxWidth().padding(start = 36.dp, top = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top) {
                xLabels.forEachIndexed { i, l ->
                    Box(Modifier.width(0.dp)) {
                        // Unlabelled points keep their zero-width slot, so the shown labels stay
                        // spaced like the points.
                        if (i % labelStep == 0) {
                            Text(l, Modifier.wrapContentWidth(unbounded = true), style = MaterialTheme.typography.labelSmall,
                                color = c.onSurfaceVariant, softWrap = false)
                        }
                    }
                }
            }

            // Valor del punto seleccionado.
            selected?.let { i ->
                if (i in sent.indices) {
                    // The index is checked against the bucket count before it reads the label and
                    // both arrays.
                    Text("${xLabels[i]}  ·  ${stringResource(R.string.usage_sent)} ${sent[i]}  ·  ${stringResource(R.string.usage_received)} ${recv[i]}",
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(top = 8.dp))
                }
            }

            // Leyenda debajo de la gráfica, enviado y recibido.
            Column(Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each legend line shows the series total plus its largest and smallest bucket.
                Legend(brand, stringResource(R.string.usage_sent), sent)
                Legend(secondary, stringResource(R.string.usage_received), recv)
            }
        }
    }
}

@Composable
private fun Legend(color: Color, label: String, values: IntArray) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).background(color, CircleShape))
        Text("$label · ${values.sum()}   " +
             "${stringResource(R.string.usage_max)} ${values.max()} · " +
             "${stringResource(R.string.usage_min)} ${values.min()}",
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(start = 6.dp))
    }
}

/**
 * Maps a tap to the nearest point index by inverting the chart's x = i * step layout. It also
 * reports a tap on the point that is already selected, and the caller then toggles the selection
 * off.
 */
private fun Modifier.selectPointer(n: Int, onPick: (Int) -> Unit): Modifier =
    this.then(Modifier.pointerInput(n) {
        // pointerInput is keyed on n, so the detector restarts with the new point count when the
        // range changes.
        detectTapGestures { off ->
            val step = if (n > 1) size.width.toFloat() / (n - 1) else size.width.toFloat()
            // Rounding picks the nearest point. With 7 points on 300 px (step 50), a tap at x =
            // 130 gives 2.6, which rounds to 3. Coercion keeps edge taps within 0..n-1.
            val idx = Math.round(off.x / step).coerceIn(0, n - 1)
            onPick(idx)
        }
    })

/**
 * Value 0 sits on the bottom edge and yMax on the top. With height 150, yMax 4 and a value of 1, y
 * = 150 - 37.5 = 112.5.
 */
private fun DrawScope.pointAt(
    stepX: Float, yMax: Int, s: IntArray, i: Int,
): Offset = Offset(i * stepX, size.height - size.height * s[i] / yMax)

/** Dibuja una serie con la curva suavizada (cada punto llega en tangente
 *  horizontal), rellena el hueco con degradado y destaca su propio máximo. */
private fun DrawScope.drawSeries(
    stepX: Float, yMax: Int, s: IntArray, color: Color,
) {
    // Needs at least one value, since pts[0] is read below.
    val pts = s.indices.map { pointAt(stepX, yMax, s, it) }
    val p = Path().apply {
        moveTo(pts[0].x, pts[0].y)
        for (i in 1 until pts.size) {
            val cx = (pts[i - 1].x + pts[i].x) / 2f
            // Both control points share the midpoint x and take the previous and the current y.
            // The curve therefore leaves and reaches each point flat and stays between the two
            // values, so the highlighted peak is the real maximum.
            cubicTo(cx, pts[i - 1].y, cx, pts[i].y, pts[i].x, pts[i].y)
        }
    }
    val fill = Path().apply {
        // Closes the curve down to the bottom edge at both ends so the gradient fills only the
        // area under the line.
        addPath(p); lineTo(pts.last().x, size.height); lineTo(pts[0].x, size.height); close()
    }
    drawPath(fill, brush = Brush.verticalGradient(
        listOf(color.copy(alpha = 0.28f), Color.Transparent)))
    drawPath(p, color, style = Stroke(3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    // Máximo de esta serie como punto destacado.
    val top = s.max()
    if (top > 0) {
        // indexOf marks the first bucket holding the maximum when several tie; an all-zero series
        // gets no marker.
        val i = s.indexOf(top)
        drawCircle(color, 4.5.dp.toPx(), pointAt(stepX, yMax, s, i))
    }
}

/** Agrupa las filas en buckets: por hora (24 h), por día (semana: 7 días)
 *  o por día (mes: 30 días). Devuelve enviadas, recibidas y las etiquetas
 *  del eje X. */
private fun bucketize(rows: List<StatRow>, r: Range): Triple<IntArray, IntArray, List<String>> {
    // Midnight today, in the device's default time zone, anchors every range.
    val cal = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    val labels = ArrayList<String>()
    val count: Int
    val bucketMs: Long
    val startMs: Long
    when (r) {
        // The day view covers today from midnight, not the last 24 hours, in 24 hourly buckets
        // labelled 00 to 23.
        Range.Day -> { count = 24; bucketMs = 3_600_000L; startMs = cal.timeInMillis
            for (h in 0 until count) labels.add("%02d".format(h)) }
        Range.Week, Range.Month -> {
            count = if (r == Range.Week) 7 else 30
            bucketMs = 86_400_000L
            // Starting count - 1 days back makes the last bucket today. For the week, if today is
            // Wednesday the buckets run from Thursday to Wednesday.
            val start = (cal.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -(count - 1)) }
            startMs = start.timeInMillis
            val iter = start.clone() as Calendar
            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1
            // indexes the letter array from Sunday.
            for (i in 0 until count) {
                // Semana: inicial del día (D,L,M,X,J,V,S). Mes: número del día.
                labels.add(if (r == Range.Week)
                    arrayOf("D","L","M","X","J","V","S")[iter.get(Calendar.DAY_OF_WEEK) - 1]
                else iter.get(Calendar.DAY_OF_MONTH).toString())
                iter.add(Calendar.DAY_OF_YEAR, 1)
            }
        }
    }
    // A row counts as sent when it is marked mine; every other row counts as received.
    val sent = IntArray(count); val fromPeers = IntArray(count)
    // Bordes recomputados por calendario (evita el drift DST de sumar 24 h a
    // ciegas): edges[i] = inicio del bucket i.
    val edges = LongArray(count + 1)
    // Builds count + 1 edges, so edges[count] is the exclusive end of the last bucket.
    val ecal = Calendar.getInstance(); ecal.timeInMillis = startMs
    for (i in 0..count) {
        edges[i] = ecal.timeInMillis
        when (r) {
            Range.Day -> ecal.add(Calendar.HOUR_OF_DAY, 1)
            else -> ecal.add(Calendar.DAY_OF_YEAR, 1)
        }
    }
    // Asignación por borde: índice estimado por división y ajustado hasta la
    // última posición con edges[idx] <= ts.
    for (row in rows) {
        // Rows before the first edge, or at or after the last edge, are ignored. ts is compared as
        // epoch milliseconds, like the calendar values.
        if (row.ts < edges[0] || row.ts >= edges[count]) continue
        // The division assumes fixed-length buckets, so it can be one bucket off when a day lasts
        // 23 or 25 hours. The two loops then move idx to the bucket whose edges enclose ts. For
        // example, if the first day lasts 23 hours, a row 23.5 hours after the start divides to 0,
        // but ts >= edges[1] moves it to bucket 1.
        var idx = ((row.ts - edges[0]) / bucketMs).toInt().coerceIn(0, count - 1)
        while (idx > 0 && row.ts < edges[idx]) idx--
        while (idx < count - 1 && row.ts >= edges[idx + 1]) idx++
        if (row.mine) sent[idx]++ else fromPeers[idx]++
    }
    // Both arrays are indexed like the labels, oldest bucket first.
    return Triple(sent, fromPeers, labels)
}
