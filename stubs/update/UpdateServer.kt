// Stand-in of the app's update server for local runs and tests: serves a version manifest from a file.
package stubs.update

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class UpdateServer(private val manifest: File) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The manifest's address, for the app's `parity.update.url` setting. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/version.json"

    init {
        server.createContext("/version.json") { exchange ->
            val body = manifest.readBytes()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
