package app.obroria.service

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import app.obroria.repo

/** Keeps the process, the microphone and (for video) the camera going while a call is set up or under way. */
class CallService : Service() {

    companion object {
        private const val EXTRA_VIDEO = "video"

        /** Notifier uses 1 (ConnectionService) and 2 (incoming call, which cancelCall() removes). */
        private const val NOTIFICATION_ID = 3

        fun start(context: Context, video: Boolean) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, CallService::class.java).putExtra(EXTRA_VIDEO, video),
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, CallService::class.java))
        }
    }

    /** Each start (re)states the foreground types, so they follow the video flag of the current call. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val video = intent?.getBooleanExtra(EXTRA_VIDEO, false) ?: false
        val n = repo.notifier.serviceNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            var types = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                if (video) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            }
            // Android rejects types the manifest does not declare, and the manifest can only name phoneCall
            // for now (see AndroidManifest.xml), so only the declared ones are asked for.
            val declared = try {
                packageManager.getServiceInfo(ComponentName(this, CallService::class.java), 0).foregroundServiceType
            } catch (_: Exception) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
            }
            startForeground(NOTIFICATION_ID, n, (types and declared).takeIf { it != 0 } ?: ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        } else {
            startForeground(NOTIFICATION_ID, n)
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
