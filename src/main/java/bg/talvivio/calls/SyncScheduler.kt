/*
 * Posts named jobs to one HTTPS endpoint per job, each carrying the device token held in encrypted
 * preferences. All jobs share one scheduled thread, so a one-off sync, reconciliation every six
 * hours and heartbeat every fifteen minutes run one at a time, with first runs starting at once in
 * call order. A run with no stored token does nothing, errors are swallowed, and any opened
 * connection is closed in finally.
 */
package bg.talvivio.calls

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Runs the sync jobs on one thread, so runs never overlap; a failed run is dropped. */
object SyncScheduler {
    private val executor = Executors.newSingleThreadScheduledExecutor()

    fun enqueue(context: Context) = executor.execute(job(context, "sync"))

    fun scheduleReconciliation(context: Context) = executor.scheduleAtFixedRate(job(context, "reconciliation"), 0, 6, TimeUnit.HOURS)

    fun scheduleHeartbeat(context: Context) = executor.scheduleAtFixedRate(job(context, "heartbeat"), 0, 15, TimeUnit.MINUTES)

    /**
     * The encrypted store is opened again on each call, so a run picks up a token saved after its
     * job was scheduled. It gives null until device_token is stored.
     */
    internal fun storedToken(context: Context) = EncryptedSharedPreferences.create(context, "device_credentials", MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(), EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM).getString("device_token", null)

    private fun job(context: Context, name: String): Runnable {
        // The long-lived executor keeps only the application context, never the caller's Activity.
        val appContext = context.applicationContext
        return Runnable {
            var connection: HttpURLConnection? = null
            // Catching everything keeps a fixed-rate schedule alive, since
            // ScheduledExecutorService stops later runs once a run throws.
            try {
                val token = storedToken(appContext) ?: return@Runnable
                connection = URL("https://pairing.example/api/v1/$name").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                // The token is URL-encoded so that characters such as & or = in it cannot split
                // the form fields.
                connection.outputStream.use { it.write("device_token=${URLEncoder.encode(token, Charsets.UTF_8)}&app_version=0.3.2-production-sync".toByteArray()) }
                // Reading the response code sends the request and waits for the reply, but the
                // code is never checked.
                connection.responseCode
            } catch (e: Exception) {
            } finally {
                connection?.disconnect()
            }
        }
    }
}
