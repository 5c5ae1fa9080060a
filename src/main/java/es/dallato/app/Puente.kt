package es.dallato.app

import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom

/**
 * Puente HTTP entre el motor y la app nativa, en un puerto libre de 127.0.0.1.
 * Solo atiende peticiones con la cabecera "Authorization: Bearer <testigo>".
 */
class Puente : Closeable {
    private val socket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    val puerto: Int = socket.localPort
    val testigo: String = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    init {
        Thread {
            while (!socket.isClosed) runCatching { socket.accept().use { atender(it) } }
        }.apply { isDaemon = true }.start()
    }

    private fun atender(s: Socket) {
        s.soTimeout = 5000
        val lector = s.getInputStream().bufferedReader()
        val cabeceras = generateSequence { lector.readLine()?.takeIf { it.isNotEmpty() } }.drop(1)
        val autorizado = cabeceras.any {
            it.substringBefore(':').trim().equals("Authorization", true) &&
                it.substringAfter(':').trim() == "Bearer $testigo"
        }
        // Aún no hay órdenes del puente: con el testigo, toda ruta es desconocida.
        val estado = if (autorizado) "404 Not Found" else "403 Forbidden"
        s.getOutputStream().write("HTTP/1.1 $estado\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
    }

    override fun close() = socket.close()
}
