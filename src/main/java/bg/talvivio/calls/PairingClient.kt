package bg.talvivio.calls

import android.content.Context
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import org.json.JSONObject

object PairingClient {
    fun register(context: Context, code: String): Boolean {
        var connection: HttpURLConnection? = null
        return try {
            // Using Locale.ROOT makes " ab12 " and "AB12" send the same code on any device locale,
            // including Turkish dotted i.
            val normalizedCode = code.trim().uppercase(Locale.ROOT)
            val body = "pairing_code=${URLEncoder.encode(normalizedCode, StandardCharsets.UTF_8)}&android_version=${URLEncoder.encode(Build.VERSION.RELEASE, StandardCharsets.UTF_8)}&app_version=0.3.2-production-sync"
            connection = URL("https://pairing.example/api/v1/device-registration").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write(body.toByteArray()) }
            if (connection.responseCode !in 200..299) return false
            val response = connection.inputStream.bufferedReader().use { it.readText() }
            // A missing device_token makes getString throw, which is caught and returns false.
            val token = JSONObject(response).getString("device_token")
            val masterKey = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            val prefs = EncryptedSharedPreferences.create(context, "device_credentials", masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
            // The token is stored before the sync jobs are scheduled, so the jobs run only after a
            // successful registration.
            prefs.edit().putString("device_token", token).apply()
            SyncScheduler.enqueue(context)
            SyncScheduler.scheduleReconciliation(context)
            SyncScheduler.scheduleHeartbeat(context)
            true
        } catch (e: Exception) {
            // Network, parsing and keystore failures all return the same false.
            false
        } finally {
            connection?.disconnect()
        }
    }
}
