package app.obroria.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Shows a button that clears the query while the query is not empty.
internal class ClearSearchIcon(private val q: MutableState<String>) : Function2<Composer, Int, Unit> {
    override fun invoke(
        `$composer`: Composer,
        `$changed`: Int
    ) {
        sourceInformation(`$composer`, "C72@3890L10,72@3869L68:CallPicker.kt#daezq")
        // Low bits 0x2 mean the input is unchanged; with a skipping composer the earlier output
        // stays.
        if (((`$changed` and 0x3) != 0x2 || !`$composer`.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(-1668100668, `$changed`, -1, "app.obroria.ui.CallPickerSheet.<anonymous>.<anonymous>.<anonymous> (CallPicker.kt:72)")
            }
            if (q.value.length > 0) {
                // The group holds the remembered action only while the query is non-empty, so
                // clearing drops it.
                `$composer`.startReplaceGroup(390533190)
                sourceInformation(`$composer`, "CC(remember):CallPicker.kt#9igjgp")
                // The clear action is remembered so the same instance is reused across recompositions.
                var cached = `$composer`.rememberedValue()
                // Composer.Empty marks an unfilled slot, so the action is created once per group
                // entry.
                if (cached === Composer.Empty) {
                    cached = { q.value = "" }
                    `$composer`.updateRememberedValue(cached)
                }
                @Suppress("UNCHECKED_CAST")
                val onClear = cached as () -> Unit
                `$composer`.endReplaceGroup()
                IconButton(
                    onClear,
                    null,
                    false,
                    null,
                    null,
                    `ComposableSingletons$CallPickerKt`.INSTANCE.`getLambda_3$app_debug`(),
                    `$composer`,
                    196614,
                    30
                )
            }
            // Ends the trace event opened above, only while tracing runs.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
