/*
 * Defines the lobby's wire data: the connect, disconnect and check payloads, the request, query
 * and response types, and one shared Json instance. The newer payloads carry the session id and
 * token. The Legacy ones carry only the transport and connection data.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.json.Json

enum class Transport { DIRECT, RELAY }

data class ClientIdentity(val id: String)

data class ConnectPayload(
  val sessionId: String, val sessionToken: String, val transport: Transport, val connectionClientId: String,
  val clientMoniker: ClientIdentity?, val userSubject: ClientIdentity?,
)

data class DisconnectPayload(
  val sessionId: String, val sessionToken: String, val transport: Transport, val connectionTimeMs: Long, val disconnectReason: String,
  val connectionClientId: String, val clientMoniker: ClientIdentity?, val userSubject: ClientIdentity?,
)

data class LegacyConnectPayload(val transport: Transport, val connectionClientId: String)

data class LegacyDisconnectPayload(val transport: Transport, val connectionTimeMs: Long, val disconnectReason: String, val connectionClientId: String)

/**
 * Only the session's credentials, with no transport or client id.
 */
data class CheckPayload(val sessionId: String, val sessionToken: String)

/** A call of the lobby's API [method] on the session that [sessionToken] opens. */
data class ApiRequest(val sessionToken: String, val method: String)

data class ApiResponse(val result: String)

data class StatusQuery(val sessionToken: String)

/** The connection client ids the lobby holds for the session. */
data class StatusResponse(val connections: List<String>)

data class TokenLoginResponse(val sessionId: String, val sessionToken: String)

/**
 * A single Json instance with default settings, shared by every request body.
 */
object Serialization {
  private val json = Json()

  fun json() = json
}
