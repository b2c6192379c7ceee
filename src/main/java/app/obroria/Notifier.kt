package app.obroria

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Notification channels and notifications for Obroria.
 *
 * Notification posting is guarded by [NotificationManagerCompat.areNotificationsEnabled] so it
 * is silent until the user grants notification permission on Android 13+.
 */
class Notifier(private val ctx: Context) {

    companion object {
        const val CH_MESSAGES = "messages"
        const val CH_CALLS = "calls"
        const val CH_SERVICE = "service"
        const val CALL_ID = 2
        const val SERVICE_ID = 1
        const val EXTRA_CONV = "conv"
    }

    /**
     * Re-creating an existing channel only refreshes its name; importance, sound and lock-screen
     * visibility keep the values from first creation.
     */
    init {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(
                CH_MESSAGES,
                ctx.getString(R.string.notif_channel_messages),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                setShowBadge(true)
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CH_CALLS,
                ctx.getString(R.string.notif_channel_calls),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                // Shown in full on the lock screen.
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setSound(null, null) // no ring
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CH_SERVICE,
                ctx.getString(R.string.notif_channel_service),
                NotificationManager.IMPORTANCE_MIN,
            ).apply {
                setShowBadge(false)
            },
        )
    }

    /** Tap a notification → open Obroria (that conversation). */
    private fun openIntent(conv: String?): PendingIntent {
        val intent = Intent(ctx, MainActivity::class.java).apply {
            // Reuse the running activity if on top and deliver the conversation id for deep-linking.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // SINGLE_TOP delivers a tap to onNewIntent when the activity is already on top.
            if (conv != null) putExtra(EXTRA_CONV, conv)
        }
        // The request code comes from the conversation id, giving one PendingIntent per
        // conversation; with FLAG_UPDATE_CURRENT a shared code would overwrite the other's extra.
        // A null conversation uses 0, which the service, invite and call intents share.
        return PendingIntent.getActivity(
            ctx,
            conv?.hashCode() ?: 0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /** The ongoing, minimal notification held by the background ConnectionService. */
    fun serviceNotification(): Notification =
        NotificationCompat.Builder(ctx, CH_SERVICE)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(ctx.getString(R.string.app_name))
            .setContentText(ctx.getString(R.string.notif_service_text))
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(openIntent(null))
            .build()

    /**
     * A new-conversation invite. Carries no sender or preview content.
     */
    fun invite(conv: String) {
        val c = ctx
        val nm = NotificationManagerCompat.from(c)
        if (!nm.areNotificationsEnabled()) return
        val n = NotificationCompat.Builder(c, CH_MESSAGES)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(c.getString(R.string.app_name))
            .setContentText(c.getString(R.string.notif_invite))
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(openIntent(null))
            .build()
        // A SecurityException from missing permission just drops this notification.
        try {
            // The "invite" prefix gives an id that differs from message() for the same
            // conversation, e.g. "invitea" versus "a", so one doesn't replace the other.
            nm.notify(("invite$conv").hashCode(), n)
        } catch (_: SecurityException) {
        }
    }

    /** Full-screen incoming-call notification, tap → open Obroria. */
    fun incomingCall(video: Boolean) {
        val c = ctx
        val nm = NotificationManagerCompat.from(c)
        if (!nm.areNotificationsEnabled()) return
        val pi = openIntent(null)
        val n = NotificationCompat.Builder(c, CH_CALLS)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle(c.getString(R.string.app_name))
            .setContentText(
                c.getString(if (video) R.string.call_incoming_video else R.string.call_incoming_audio),
            )
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(pi)
            // Pop over the lock screen / any activity, like a phone call.
            .setFullScreenIntent(pi, true)
            .build()
        try {
            // Fixed id: a second incoming call replaces the first, and cancelCall() removes it.
            nm.notify(CALL_ID, n)
        } catch (_: SecurityException) {
        }
    }

    fun cancelCall() {
        NotificationManagerCompat.from(ctx).cancel(CALL_ID)
    }

    /**
     * Privacy-preserving message notification: generic "new message" text, no sender, no
     * preview. The lock screen shows only the public version.
     */
    fun message(conv: String) {
        val c = ctx
        val nm = NotificationManagerCompat.from(c)
        if (!nm.areNotificationsEnabled()) return

        // Public version: app name only, no body — this is what the lock screen shows.
        val publicVersion = NotificationCompat.Builder(c, CH_MESSAGES)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(c.getString(R.string.app_name))
            .build()

        val n = NotificationCompat.Builder(c, CH_MESSAGES)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(c.getString(R.string.app_name))
            .setContentText(c.getString(R.string.notif_new_message))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .setAutoCancel(true)
            .setContentIntent(openIntent(conv))
            .build()
        try {
            // One notification per conversation: a newer message replaces the earlier one, and
            // cancel(conv) uses the same id.
            nm.notify(conv.hashCode(), n)
        } catch (_: SecurityException) { /* ignore */ }
    }

    /** Clear the notification for a conversation. */
    fun cancel(conv: String) {
        // Must match the id used by message(); an invite for the conversation is left in place.
        NotificationManagerCompat.from(ctx).cancel(conv.hashCode())
    }

    /** Clear every notification of the app. */
    fun cancelAll() {
        NotificationManagerCompat.from(ctx).cancelAll()
    }
}
