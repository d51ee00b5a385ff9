// Stand-in for the lobby server: a small working replacement, an HTTP server on 127.0.0.1 at a port of its own choosing.
// It holds sessions with their tokens, one-time login tokens and connections, and answers from that state;
// [legacy] makes it an older server, without the new connect and disconnect endpoints.
package lobby

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class LobbyServer(private val legacy: Boolean = false) : AutoCloseable {
  class Session(val id: String, val token: String) {
    val connections: MutableSet<String> = ConcurrentHashMap.newKeySet()
  }

  private val sessions = ConcurrentHashMap<String, Session>()
  private val oneTimeTokens = ConcurrentHashMap<String, Session>()
  private val gson = Gson()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    createContext("/sessions/", ::handle)
    start()
  }

  fun createSession(): Session = Session(UUID.randomUUID().toString(), UUID.randomUUID().toString()).also { sessions[it.id] = it }

  fun sessionUrl(session: Session) = "http://127.0.0.1:${server.address.port}/sessions/${session.id}"

  private fun handle(exchange: HttpExchange) {
    val path = exchange.requestURI.path.split('/')
    val session = sessions[path[2]]
    val body = JsonParser.parseString(exchange.requestBody.use { it.reader().readText() })
    val (code, answer) = if (session == null || path.size != 4) 404 to "unknown session" else answer(session, path[3], body)
    val bytes = gson.toJson(answer).toByteArray()
    exchange.sendResponseHeaders(code, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  private fun answer(session: Session, operation: String, body: JsonElement): Pair<Int, Any> {
    if (operation == "token") {
      return if (oneTimeTokens.remove(body.asString, session)) 200 to mapOf("sessionId" to session.id, "sessionToken" to session.token)
      else 403 to "wrong token"
    }
    val legacyOperations = listOf("reconnect", "disconnect")
    val operations = legacyOperations + listOf("check", "send", "status") + if (legacy) listOf() else listOf("connect", "disconnectWithTime")
    val request = body.asJsonObject
    return when {
      operation !in operations -> 404 to "no such endpoint"
      operation !in legacyOperations && request["sessionToken"]?.asString != session.token -> 403 to "wrong token"
      operation == "status" -> 200 to mapOf("connections" to session.connections.sorted())
      operation == "send" && request["method"].asString == "issueToken" ->
        200 to mapOf("result" to UUID.randomUUID().toString().also { oneTimeTokens[it] = session })
      operation == "send" -> 400 to "unknown method"
      else -> {
        val client = request["connectionClientId"]?.asString
        if (operation == "connect" || operation == "reconnect") session.connections.add(client!!)
        if (operation == "disconnect" || operation == "disconnectWithTime") session.connections.remove(client)
        200 to mapOf("sessionId" to session.id)
      }
    }
  }

  override fun close() = server.stop(0)
}
