/*
 * Stand-in for the cover image host, which these machines can't reach: a small HTTP server on this
 * machine's loopback that serves .../photo_new/T002R<size>M000<mid>.jpg from the file <mid>.jpg in
 * a folder, and 404 where the folder has none. Point the module at [url] with the system property
 * qmhelper.coverHost.
 */
package imagehost

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class CoverImageHost(private val folder: File) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val mid = PATH.matchEntire(exchange.requestURI.path)?.groupValues?.get(1)
            val image = mid?.let { File(folder, "$it.jpg") }?.takeIf { it.isFile }?.readBytes()
            if (image == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, image.size.toLong())
                exchange.responseBody.write(image)
            }
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private companion object {
        val PATH = Regex(".*/photo_new/T002R\\d+x\\d+M000(\\w+)\\.jpg")
    }
}
