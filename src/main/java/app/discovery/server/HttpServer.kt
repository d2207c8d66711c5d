package app.discovery.server

import android.util.Log
import app.storage.cache.CacheStore
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * A small HTTP/1.0 server. A GET (or HEAD) of a path is answered with the [CacheStore] entry stored
 * under root + path (query string dropped); anything else gets 404. Connections are served one at
 * a time and closed after the answer. The companion holds the settings made before start
 * ([configure], [setCacheStore], [setRunning]); the socket is bound when the server is created, so
 * [getServerSocket] is set once `HttpServer()` returns. Stopping is `setRunning(false)` and closing
 * that socket.
 */
class HttpServer : Thread() {

    private val socket: ServerSocket = ServerSocket(port, 50, InetAddress.getByName(host))

    init {
        serverSocket = socket
    }

    override fun run() {
        while (running) {
            try {
                socket.accept().use { serve(it) }
            } catch (e: IOException) {
                if (socket.isClosed) {
                    break
                }
                Log.d(tag, "Request failed: $e")
            }
        }
    }

    private fun serve(client: Socket) {
        val reader = BufferedReader(InputStreamReader(client.getInputStream(), Charsets.ISO_8859_1))
        val requestLine = reader.readLine() ?: return
        // The headers are read up to the empty line and not used.
        while (!reader.readLine().isNullOrEmpty()) {
        }
        val parts = requestLine.split(" ")
        val method = parts[0]
        val path = parts.getOrNull(1)?.substringBefore('?')
        val body = if ((method == "GET" || method == "HEAD") && path != null) cacheStore?.get(root + path) else null
        val content = body ?: "Not Found".toByteArray(Charsets.ISO_8859_1)
        val status = if (body != null) "200 OK" else "404 Not Found"
        val out = client.getOutputStream()
        out.write("HTTP/1.0 $status\r\nContent-Length: ${content.size}\r\nConnection: close\r\n\r\n"
            .toByteArray(Charsets.ISO_8859_1))
        if (method != "HEAD") {
            out.write(content)
        }
        out.flush()
    }

    companion object {
        private val tag = HttpServer::class.simpleName

        @Volatile
        private var running = false
        private var serverSocket: ServerSocket? = null
        @Volatile
        private var cacheStore: CacheStore? = null
        private var host = "localhost"
        private var port = 0
        @Volatile
        private var root = ""

        fun isRunning(): Boolean = running

        fun setRunning(value: Boolean) {
            running = value
        }

        fun getServerSocket(): ServerSocket? = serverSocket

        fun setCacheStore(store: CacheStore) {
            cacheStore = store
        }

        /**
         * Address and port to bind, and the path prefix of the served CacheStore entries.
         */
        fun configure(host: String, port: Int, root: String) {
            this.host = host
            this.port = port
            this.root = root
        }
    }
}
