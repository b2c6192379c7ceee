package app.obroria.ui

import android.app.Activity
import android.os.Build
import androidx.compose.runtime.DisposableEffectResult

/** Stops the call screen from showing over the lock screen once the overlay leaves. */
class CallOverlayOnDispose(val activity: Activity?) : DisposableEffectResult {

    override fun dispose() {
        // setShowWhenLocked and setTurnScreenOn exist only from API 27; with no activity nothing
        // is reset.
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(false)
            activity.setTurnScreenOn(false)
        }
    }
}
