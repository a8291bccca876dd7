// Stand-in for the lookup worker (https://worker.lookup-service.example), which can't be had here.
// It serves, on 127.0.0.1 at a free port, from the JSON object it is given (data.json beside it
// for runs): GET /servers gives its latest_version, update_url and servers; GET <a server's path>
// <NUMBER> gives that number's record from its "numbers". Compiled with the tests only.
package worker

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

class Worker(private val data: JSONObject) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.rawPath
            val (status, body) = when {
                exchange.requestHeaders.getFirst("X-App-Secret") == null -> 401 to error("missing X-App-Secret")
                path == "/servers" -> 200 to JSONObject(data, arrayOf("latest_version", "update_url", "servers"))
                else -> lookUp(path)
            }
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun lookUp(path: String): Pair<Int, JSONObject> {
        val servers = data.getJSONArray("servers")
        for (i in 0 until servers.length()) {
            val prefix = servers.getJSONObject(i).getString("path")
            if (!path.startsWith(prefix)) continue
            val number = path.removePrefix(prefix)
            val record = data.getJSONObject("numbers").optJSONObject(number)
                ?: return 404 to error("no record for $number")
            return 200 to JSONObject(record.toString()).put("number", number).put("server", prefix.split("/")[1])
        }
        return 404 to error("no server at $path")
    }

    private fun error(message: String) = JSONObject().put("error", message)

    fun stop() = server.stop(0)
}
