/*
 * Stand-in for the game's own server, which is not rebuilt here: a plain JDK HTTP server on
 * 127.0.0.1 (a free port). It keeps the score lines posted to game_rate and answers the rates
 * built from them in the form NetServices.GameRatesDawnloader reads, and it serves the files of
 * the folder that it is given under ad_settings/ (ad_settings.txt, the promoted games' pictures).
 */
package gameserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import ru.elvetec.gamelib.NetServices

class GameServer(private val folder: File) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The latest line posted by each device: device id to (login, package, total score). */
    val scores = LinkedHashMap<String, Triple<String, String, Int>>()

    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port/"

    init {
        server.createContext("/game_rate") { exchange ->
            val line = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            answer(exchange, 200, rates(line).toByteArray(Charsets.UTF_8))
        }
        server.createContext("/ad_settings/") { exchange ->
            val name = exchange.requestURI.path.removePrefix("/ad_settings/")
            val file = File(folder, name)
            if ('/' !in name && file.isFile) answer(exchange, 200, file.readBytes())
            else answer(exchange, 404, ByteArray(0))
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /**
     * Keeps "device id|login|package|total score" and answers "rates|" followed by
     * "position|name|score|" for the best ten of that package and, last, the poster's own row,
     * ended by NetServices.END_OF_STRING.
     */
    @Synchronized
    fun rates(line: String): String {
        val fields = line.split("|")
        if (fields.size < 4) return "error"
        val (device, login, pack) = fields
        scores[device] = Triple(login, pack, fields[3].toIntOrNull() ?: 0)
        val table = scores.entries.filter { it.value.second == pack }.sortedByDescending { it.value.third }
        val answer = StringBuilder("rates|")
        table.take(10).forEachIndexed { i, e -> answer.append("${i + 1}|${e.value.first}|${e.value.third}|") }
        val own = table.indexOfFirst { it.key == device }
        answer.append("${own + 1}|$login|${table[own].value.third}|")
        return answer.append(NetServices.END_OF_STRING).toString()
    }

    private fun answer(exchange: HttpExchange, code: Int, bytes: ByteArray) {
        println("game server stand-in: ${exchange.requestMethod} ${exchange.requestURI.path} $code")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
