package app.obroria

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import app.obroria.service.ConnectionService
import app.obroria.ui.MainViewModel
import app.obroria.ui.ObroriaRoot

/**
 * Single-activity host. The whole UI is Jetpack Compose. `FLAG_SECURE` blocks screenshots and
 * the recents thumbnail of an app that holds private conversations.
 *
 * While logged in, performs inactivity auto-lock: every interaction resets a timer; when it
 * expires the repository is locked.
 */
class MainActivity : ComponentActivity() {

    private val vm: MainViewModel by viewModels()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance, so removeCallbacks can cancel exactly the pending lock.
     */
    private val inactivityLock = Runnable { vm.repo.lock() }
    // From tapping a notification: open straight into this conversation.
    private var deepLink by mutableStateOf<String?>(null)

    // Asks for the post-notification permission on Android 13+.
    private val askNotifications: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * Wrapped before super so this activity's resources resolve in the saved language from the
     * start.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE,
        )

        deepLink = intent?.getStringExtra(Notifier.EXTRA_CONV)

        setContent {
            // The third argument lets the UI clear the deep link after handling it, so it isn't
            // opened again.
            ObroriaRoot(
                vm,
                deepLink,
                { deepLink = null },
                ::resetInactivity,
            )
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Start the background connection service.
        ConnectionService.start(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the launch intent so later getIntent() calls see the notification's extras.
        setIntent(intent)
        deepLink = intent.getStringExtra(Notifier.EXTRA_CONV)
    }

    override fun onStart() {
        super.onStart()
        vm.repo.onForeground()
        // Runs on every start, not only on creation.
        ConnectionService.start(this)
        resetInactivity()
    }

    override fun onStop() {
        // The pending auto-lock is dropped while hidden; onStart re-arms the countdown.
        handler.removeCallbacks(inactivityLock)
        vm.repo.onBackground()
        super.onStop()
    }

    /** Any touch anywhere resets the inactivity countdown. */
    override fun onUserInteraction() {
        super.onUserInteraction()
        resetInactivity()
    }

    private fun resetInactivity() {
        handler.removeCallbacks(inactivityLock)
        // A non-positive timeout or Long.MAX_VALUE means auto-lock is off.
        val timeout = vm.repo.lockTimeoutMs
        // Only arm while logged in; never auto-lock the logged-out screen.
        if (vm.repo.prefs.loggedIn && timeout > 0 && timeout != Long.MAX_VALUE) {
            handler.postDelayed(inactivityLock, timeout)
        }
    }
}
