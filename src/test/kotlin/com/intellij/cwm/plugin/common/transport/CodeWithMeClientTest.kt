/*
 * Runs CodeWithMeClient against an in-process LobbyServer, either current or legacy. It checks
 * connect, disconnect, status query, reconnect, one-time token login and API errors. Each test
 * gets fresh servers from client(), which records them so that close() shuts them all after the
 * test. Endpoint carries a session id and token for host-side calls, and TokenSession carries only
 * a server URL for guest login; the last test checks that each call rejects the wrong kind with
 * IllegalArgumentException.
 */
package com.intellij.cwm.plugin.common.transport

import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.ApiRequest
import com.jetbrains.codeWithMe.model.StatusQuery
import com.jetbrains.codeWithMe.model.Transport
import lobby.LobbyServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CodeWithMeClientTest {
  /**
   * Every server started by client() is kept here, so the AfterEach hook can close all of them.
   */
  private val servers = mutableListOf<LobbyServer>()

  @AfterEach
  fun close() = servers.forEach { it.close() }

  /**
   * Starts a new server and session. A null token means the session's real token is used; any
   * other value is sent instead, to test refusal.
   */
  private fun client(legacy: Boolean = false, token: String? = null): Pair<CodeWithMeClient, LobbyServer.Session> {
    val server = LobbyServer(legacy).also { servers.add(it) }
    val session = server.createSession()
    return CodeWithMeClient(Endpoint(server.sessionUrl(session), session.id, token ?: session.token)) to session
  }

  /**
   * Connects two guests over different transports, one with a moniker and one with a subject, then
   * disconnects the first. The session's connection set is checked after each stage.
   */
  private fun assertConnectsAndDisconnects(client: CodeWithMeClient, session: LobbyServer.Session) {
    client.connect(Transport.DIRECT, "guest-1", "moniker", null)
    client.connect(Transport.RELAY, "guest-2", null, "subject")
    assertEquals(setOf("guest-1", "guest-2"), session.connections)
    client.disconnect(Transport.DIRECT, 1000, "left", "guest-1", null, null)
    assertEquals(setOf("guest-2"), session.connections)
  }

  @Test
  fun `connect and disconnect are recorded, through the legacy requests on an older server`() {
    val (client, session) = client()
    assertConnectsAndDisconnects(client, session)
    // The status query must agree with the server: only guest-2 is left after the disconnect.
    assertEquals(listOf("guest-2"), client.sendQuery(StatusQuery(session.token)).connections)
    val (legacyClient, legacySession) = client(legacy = true)
    assertConnectsAndDisconnects(legacyClient, legacySession)
  }

  @Test
  fun `a wrong token is refused`() {
    val (client, session) = client(token = "wrong")
    // With a wrong token the connect does not throw, yet the server records nothing; reconnect, by
    // contrast, surfaces the 403.
    client.connect(Transport.DIRECT, "guest-1", null, null)
    assertEquals(setOf<String>(), session.connections)
    assertEquals(403, assertThrows<ErrorHttpResponseException> { client.reconnect() }.responseCode)
  }

  @Test
  fun `reconnect checks the session, and a missing one is an EndpointNotFoundException`() {
    val (client, session) = client()
    client.reconnect()
    // Replaces the last path segment of the session URL, so the server has no such session;
    // reconnect must map that to EndpointNotFoundException.
    val gone = CodeWithMeClient(Endpoint(client.uri.toString().replaceAfterLast('/', "gone"), session.id, session.token))
    assertThrows<EndpointNotFoundException> { gone.reconnect() }
  }

  @Test
  fun `a one-time token issued through the API logs in once`() {
    val (client, session) = client()
    // The host asks the server over its API for a token. A guest that holds only the server URL
    // then trades that token for the session id and session token.
    val oneTimeToken = client.sendRequest(ApiRequest(session.token, "issueToken")).result
    val guest = CodeWithMeClient(TokenSession(client.uri.toString()))
    val login = guest.loginWithToken(oneTimeToken)
    assertEquals(session.id to session.token, login.sessionId to login.sessionToken)
    // A second login with the same token gets 403, and an unknown API method gets 400.
    assertEquals(403, assertThrows<ErrorHttpResponseException> { guest.loginWithToken(oneTimeToken) }.responseCode)
    assertEquals(400, assertThrows<ErrorHttpResponseException> { client.sendRequest(ApiRequest(session.token, "unknown")) }.responseCode)
  }

  @Test
  fun `each request needs its kind of session`() {
    val (client, _) = client()
    val guest = CodeWithMeClient(TokenSession(client.uri.toString()))
    assertThrows<IllegalArgumentException> { guest.connect(Transport.DIRECT, "guest-1", null, null) }
    assertThrows<IllegalArgumentException> { guest.disconnect(Transport.DIRECT, 0, "left", "guest-1", null, null) }
    assertThrows<IllegalArgumentException> { guest.reconnect() }
    assertThrows<IllegalArgumentException> { client.loginWithToken("token") }
  }
}
