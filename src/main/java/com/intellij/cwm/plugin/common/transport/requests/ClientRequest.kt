/*
 * Describes each lobby request as a path under the lobby URI, with its payload encoded as JSON,
 * sent by POST with a JSON content type and a ten-second timeout. These fields match the arguments
 * of BaseClient.execute. Each subclass fixes only the path and the payload type.
 */
package com.intellij.cwm.plugin.common.transport.requests

import com.jetbrains.codeWithMe.model.ApiRequest
import com.jetbrains.codeWithMe.model.CheckPayload
import com.jetbrains.codeWithMe.model.ConnectPayload
import com.jetbrains.codeWithMe.model.DisconnectPayload
import com.jetbrains.codeWithMe.model.LegacyConnectPayload
import com.jetbrains.codeWithMe.model.LegacyDisconnectPayload
import com.jetbrains.codeWithMe.model.Serialization
import com.jetbrains.codeWithMe.model.StatusQuery
import java.net.URI

class RequestTarget(val url: String)

/**
 * Used by BaseClient for both the connect timeout and the read timeout.
 */
class RequestOptions(val timeoutMs: Int = 10_000)

/** A request to the lobby at [uri]: [payload] is sent as JSON to [path] under it. */
abstract class ClientRequest(uri: URI, val path: String, payload: Any, val method: String = "POST") {
  val target = RequestTarget(uri.toString())
  /**
   * Encodes the body when the request is built, so a payload that cannot be encoded fails at
   * construction, not when sent.
   */
  val body: String? = Serialization.json().encodeToString(payload)
  val headers = mapOf("Content-Type" to "application/json")
  val options = RequestOptions()
}

class CheckRequest(uri: URI, payload: CheckPayload) : ClientRequest(uri, "check", payload)

class ConnectRequest(uri: URI, payload: ConnectPayload) : ClientRequest(uri, "connect", payload)

/**
 * Carries the connection time as well, unlike the older disconnect.
 */
class DisconnectWithTimeRequest(uri: URI, payload: DisconnectPayload) : ClientRequest(uri, "disconnectWithTime", payload)

/** The older servers' connect. */
class ReconnectRequest(uri: URI, payload: LegacyConnectPayload) : ClientRequest(uri, "reconnect", payload)

/** The older servers' disconnect. */
class DisconnectRequest(uri: URI, payload: LegacyDisconnectPayload) : ClientRequest(uri, "disconnect", payload)

class SendRequest(uri: URI, request: ApiRequest) : ClientRequest(uri, "send", request)

class StatusRequest(uri: URI, query: StatusQuery) : ClientRequest(uri, "status", query)

/**
 * The payload is the token string itself.
 */
class TokenRequest(uri: URI, oneTimeToken: String) : ClientRequest(uri, "token", oneTimeToken)
