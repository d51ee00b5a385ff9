package com.intellij.cwm.plugin.common.transport

import java.io.IOException

/** A session of the lobby at [url]. */
interface ClientSession {
  val url: String
}

/** A session the client has joined, with its credentials. */
class Endpoint(override val url: String, val sessionId: String, val sessionToken: String) : ClientSession

/** A session the client logs in to with a one-time token. */
class TokenSession(override val url: String) : ClientSession

/** What the lobby answers a connect, disconnect or check with. */
data class SessionMarker(val sessionId: String)

/**
 * An IOException, so callers that catch I/O failures catch this too. The cause is kept.
 */
class EndpointNotFoundException(message: String, cause: Throwable) : IOException(message, cause)
