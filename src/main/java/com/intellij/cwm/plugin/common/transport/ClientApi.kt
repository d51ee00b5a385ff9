/*
 * Lists the lobby operations a client calls: connecting and disconnecting a connection over a
 * transport, raw API requests, status queries, reconnecting and logging in with a one-time token.
 * Connect and disconnect name the connection by its client id, with an optional moniker and user
 * subject. Disconnect also reports the connection time and the reason it ended.
 */
package com.intellij.cwm.plugin.common.transport

import com.jetbrains.codeWithMe.model.ApiRequest
import com.jetbrains.codeWithMe.model.ApiResponse
import com.jetbrains.codeWithMe.model.StatusQuery
import com.jetbrains.codeWithMe.model.StatusResponse
import com.jetbrains.codeWithMe.model.TokenLoginResponse
import com.jetbrains.codeWithMe.model.Transport
import java.net.URI

interface ClientApi {
  val uri: URI

  fun connect(transport: Transport, connectionClientId: String, connectedClientMoniker: String?, connectedUserSubject: String?)

  fun disconnect(
    transport: Transport, connectionTimeMs: Long, disconnectReason: String, connectionClientId: String,
    disconnectedClientMoniker: String?, disconnectedUserSubject: String?,
  )

  fun sendRequest(request: ApiRequest): ApiResponse

  fun sendQuery(request: StatusQuery): StatusResponse

  fun reconnect()

  fun loginWithToken(oneTimeToken: String): TokenLoginResponse
}
