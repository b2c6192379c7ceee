package app.obroria.service

import app.obroria.onPushToken
import app.obroria.repo
import com.google.firebase.messaging.FirebaseMessagingService
import kotlinx.coroutines.launch

/** Firebase hands a new push token of this device here; it goes to the server. */
class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        repo.scope.launch { runCatching { repo.onPushToken(token, true) } }
    }
}
