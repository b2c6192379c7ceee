package app.obroria.media

import android.content.Context
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File

/**
 * VoiceRecorder captura audio del micrófono a M4A AAC 32 kHz. Abstrae la API
 * según versión (MediaRecorder(context) desde Android 12) y exige un clip de
 * al menos [MIN_MS] para considerarlo válido.
 */
class VoiceRecorder(private val context: Context) {
    private var rec: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L  // absoluto (System.currentTimeMillis)
    private var pausedTotal = 0L
    /**
     * 0 means not paused; otherwise the wall-clock time the pause began.
     */
    private var pauseStart = 0L

    /** true con una grabación activa (iniciada y no cerrada). */
    val isRecording: Boolean get() = rec != null

    val isPaused: Boolean get() = pauseStart != 0L

    /**
     * Arranca la captura. true si el micrófono está listo.
     * Absorbe la excepción devolviendo false (no rompe el flujo).
     */
    fun start(): Boolean {
        // A repeated start keeps the running capture instead of opening a second recorder.
        if (rec != null) return true  // ya grabando
        val dir = File(context.cacheDir, "media").apply { mkdirs() }
        val f = File(dir, "voz-${System.currentTimeMillis()}.m4a")

        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        return try {
            r.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioChannels(1)
                setAudioSamplingRate(32_000)
                setAudioEncodingBitRate(48_000)  // ~48 kbps
                // With MAX_MS the capture stops by itself after five minutes.
                setMaxDuration(MAX_MS)
                setOutputFile(f.absolutePath)
                prepare()
                start()
            }
            // State is set only after start() succeeds, so a failed setup leaves isRecording
            // false.
            rec = r; file = f; startedAt = System.currentTimeMillis()
            pausedTotal = 0; pauseStart = 0
            true
        } catch (e: Exception) {
            // A failed setup releases the recorder and removes the partial file.
            runCatching { r.release() }
            f.delete()
            false
        }
    }

    /** Milisegundos reales de grabación, no contados mientras está en pausa. */
    fun elapsedMs(): Int {
        if (rec == null) return 0
        // While paused, time freezes at the pause start. For example, started at 0 with 2000 ms
        // paused and now at 10000 gives 8000.
        val now = if (pauseStart != 0L) pauseStart else System.currentTimeMillis()
        return (now - startedAt - pausedTotal).toInt().coerceAtLeast(0)
    }

    fun pause() {
        val r = rec ?: return
        if (pauseStart != 0L) return
        val paused = runCatching { r.pause() }.isSuccess
        // The pause is marked only if the recorder really paused, so the timer stays in step.
        if (paused) pauseStart = System.currentTimeMillis()
    }

    fun resume() {
        val r = rec ?: return
        if (pauseStart == 0L) return
        val resumed = runCatching { r.resume() }.isSuccess
        if (resumed) {
            pausedTotal += System.currentTimeMillis() - pauseStart
            pauseStart = 0L
        }
    }

    /** Amplitud actual para pintar la onda; 0 en pausa o sin grabación. */
    fun level(): Int {
        if (rec == null || pauseStart != 0L) return 0
        return runCatching { rec?.maxAmplitude ?: 0 }.getOrDefault(0)
    }

    /**
     * Cierra la captura y devuelve el Uri + duración, o null si quedó por
     * debajo del mínimo. Si falla el cierre o el clip es menor que MIN_MS,
     * borra el fichero y devuelve null.
     */
    fun stop(): Recording? {
        val r = rec ?: return null
        val f = file
        // Read before clearing rec, because elapsedMs returns 0 once rec is null.
        val dur = elapsedMs()
        // Cleared first so this recorder is never reused, even if stop throws.
        rec = null; file = null; pauseStart = 0
        // stop() throws a RuntimeException when nothing valid was captured, and that clip is
        // discarded. Any other throwable is rethrown after release.
        val stopped = try { r.stop(); runCatching { r.release() }; true }
        catch (e: RuntimeException) { runCatching { r.release() }; false }
        catch (t: Throwable) { runCatching { r.release() }; throw t }
        // Clips under MIN_MS (800 ms) and empty files are deleted.
        if (!stopped || f == null || dur < MIN_MS || !f.exists() || f.length() == 0L) {
            f?.delete()
            return null
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", f)
        return Recording(uri, dur)
    }

    /** Corta y tira la grabación. */
    fun cancel() {
        val r = rec ?: return
        val f = file
        rec = null; file = null; pauseStart = 0
        // A failing stop is ignored because the file is deleted anyway.
        runCatching { r.stop() }
        runCatching { r.release() }
        f?.delete()
    }

    companion object {
        const val MAX_MS = 5 * 60 * 1000
        const val MIN_MS = 800
    }
}
