package app.obroria.data

import android.util.Base64
import org.json.JSONObject

object Jwt {
    // Reads the "exp" claim from the token payload; 0 if it cannot be parsed.
    fun expMillis(token: String): Long = try {
        // The payload is the second dot-separated segment. A token without a dot yields 0.
        val p = token.split('.')[1]
        val b = Base64.decode(p, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        // exp is in seconds: 1700 becomes 1700000 ms.
        JSONObject(String(b, Charsets.UTF_8)).getLong("exp") * 1000
    } catch (_: Exception) { 0L }
}
