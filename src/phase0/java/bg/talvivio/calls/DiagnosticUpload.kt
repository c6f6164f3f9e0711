/*
 * Sends a diagnostic report in the background. schedule returns at once if uploads are disabled or
 * one is already pending; otherwise a worker thread form-encodes device details and all stored
 * events, POSTs them and logs the outcome back into EventStore. The shared queued flag blocks new
 * requests until that attempt finishes.
 */
package bg.talvivio.calls

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors

object DiagnosticUpload {
    /**
     * One worker thread runs uploads in order, off the caller's thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Volatile so the worker's reset is visible to later schedule calls on other threads.
     */
    @Volatile private var queued = false

    fun schedule(context: Context) {
        if (!EventStore.uploadsEnabled(context) || queued) return
        queued = true
        executor.execute {
            var connection: HttpURLConnection? = null
            try {
                // Each pair becomes key=value with the value URL-encoded, joined by &; for
                // example, api level 34 yields api_level=34.
                val body = listOf(
                    "android_version" to Build.VERSION.RELEASE,
                    "api_level" to Build.VERSION.SDK_INT.toString(),
                    "app_version" to "0.1.2-phase0",
                    "events" to EventStore.all(context)
                ).joinToString("&") { (key, value) ->
                    "$key=" + URLEncoder.encode(value, StandardCharsets.UTF_8)
                }
                connection = URL("https://calls.example/api/phase0/diagnostics/").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray(StandardCharsets.UTF_8)) }
                val code = connection.responseCode
                // Any 2xx code, such as 204, counts as success; other codes are logged with their
                // number.
                if (code in 200..299) {
                    EventStore.addWithoutUpload(context, "\u0414\u0438\u0430\u0433\u043d\u043e\u0441\u0442\u0438\u0447\u043d\u0438\u044f\u0442 \u0436\u0443\u0440\u043d\u0430\u043b \u0435 \u0438\u0437\u043f\u0440\u0430\u0442\u0435\u043d \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u043d\u043e.")
                } else {
                    EventStore.addWithoutUpload(context, "\u0414\u0438\u0430\u0433\u043d\u043e\u0441\u0442\u0438\u0447\u043d\u043e \u0438\u0437\u043f\u0440\u0430\u0449\u0430\u043d\u0435: HTTP $code")
                }
            } catch (error: Exception) {
                // Failures, including timeouts after 10 seconds, are logged by exception class
                // name only.
                EventStore.addWithoutUpload(context, "\u0414\u0438\u0430\u0433\u043d\u043e\u0441\u0442\u0438\u0447\u043d\u043e \u0438\u0437\u043f\u0440\u0430\u0449\u0430\u043d\u0435 \u043d\u0435\u0443\u0441\u043f\u0435\u0448\u043d\u043e: ${error.javaClass.simpleName}")
            } finally {
                connection?.disconnect()
                // Cleared last, whether the attempt succeeded or threw, so a later schedule can
                // queue again.
                queued = false
            }
        }
    }
}
