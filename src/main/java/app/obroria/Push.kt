package app.obroria

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

/**
 * FCM push setup. Push stays disabled when no Firebase API key is configured.
 */
object Push {
    private const val API_KEY = "YOUR_FIREBASE_API_KEY"
    private const val APP_ID = "YOUR_FIREBASE_APP_ID"
    private const val PROJECT_ID = "YOUR_FIREBASE_PROJECT_ID"
    private const val SENDER_ID = "YOUR_FIREBASE_SENDER_ID"

    /** Initialize Firebase lazily, only if a key is configured and it isn't already up. */
    fun init(context: Context) {
        // Skips initialization when any Firebase app already exists, since initializing the
        // default app twice throws.
        if (API_KEY.isEmpty() || FirebaseApp.getApps(context).isNotEmpty()) return
        FirebaseApp.initializeApp(
            context,
            FirebaseOptions.Builder()
                .setApiKey(API_KEY)
                .setApplicationId(APP_ID)
                .setProjectId(PROJECT_ID)
                .setGcmSenderId(SENDER_ID)
                .build(),
        )
    }

    /** True if Firebase is up and usable. */
    fun enabled(context: Context): Boolean =
        API_KEY.isNotEmpty() && FirebaseApp.getApps(context).isNotEmpty()
}
