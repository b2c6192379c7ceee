package app.obroria.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import app.obroria.Notifier
import app.obroria.repo

/** Keeps the process, and with it the Repository's socket, alive while logged in. */
class ConnectionService : Service() {

    companion object {
        fun start(context: Context) {
            if (!context.repo.prefs.loggedIn) return
            ContextCompat.startForegroundService(context, Intent(context, ConnectionService::class.java))
        }
    }

    override fun onCreate() {
        super.onCreate()
        val n = repo.notifier.serviceNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(Notifier.SERVICE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(Notifier.SERVICE_ID, n)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!repo.prefs.loggedIn) stopSelf()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
