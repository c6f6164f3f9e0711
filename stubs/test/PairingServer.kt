// Stand-in for the pairing server pairing.example (test-side): single-use codes.
package bg.talvivio.calls

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLContext

object PairingServer {
    private val codes = ConcurrentHashMap.newKeySet<String>()
    val tokens = ConcurrentHashMap.newKeySet<String>()
    val calls = CopyOnWriteArrayList<Pair<String, String>>()

    fun issueCode() = UUID.randomUUID().toString().take(8).uppercase().also { codes += it }

    init {
        val server = HttpsServer.create(InetSocketAddress(443), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        server.createContext("/api/v1/") { exchange ->
            val form = "&" + exchange.requestBody.reader().readText()
            fun field(name: String) = form.substringAfter("&$name=", "").substringBefore("&")
            val job = exchange.requestURI.path.removePrefix("/api/v1/")
            val reply = if (job == "device-registration") {
                if (codes.remove(field("pairing_code"))) """{"device_token": "${UUID.randomUUID().toString().also { tokens += it }}"}""" else null
            } else {
                calls += job to field("device_token")
                if (field("device_token") in tokens) "{}" else null
            }
            exchange.sendResponseHeaders(if (reply == null) 401 else 200, 0)
            exchange.responseBody.use { it.write(reply.orEmpty().toByteArray()) }
        }
        server.start()
    }
}
