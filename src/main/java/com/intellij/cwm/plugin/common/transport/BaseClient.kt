/*
 * Sends one HTTP request to the lobby and decodes the answer. execute builds the address from url
 * and path, then sets the method, timeouts and headers. It writes the body only when there is one,
 * then reads the status. A status of 400 or more throws, and any other status has its body text
 * decoded and returned with the status.
 */
package com.intellij.cwm.plugin.common.transport

import com.intellij.cwm.plugin.common.transport.requests.RequestOptions
import com.intellij.openapi.diagnostic.logger
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import java.net.HttpURLConnection
import java.net.URI
import kotlin.reflect.KClass

/** Sends requests to the lobby of [session]. */
open class BaseClient(session: ClientSession) {
  protected val LOG = logger<BaseClient>()

  /** Sends the request; answers the decoded response and its status, or throws [ErrorHttpResponseException] for an error status. */
  fun <T : Any> execute(
    url: String, path: String, method: String, body: String?, headers: Map<String, String>,
    decode: (String) -> T, type: KClass<T>, options: RequestOptions,
  ): Pair<T, Int> {
    // Trims trailing slashes so exactly one slash joins the parts: "host/" plus "connect" gives
    // "host/connect".
    val connection = URI("${url.trimEnd('/')}/$path").toURL().openConnection() as HttpURLConnection
    connection.requestMethod = method
    // The same value bounds both connecting and reading, 10 000 ms by default.
    connection.connectTimeout = options.timeoutMs
    connection.readTimeout = options.timeoutMs
    headers.forEach(connection::setRequestProperty)
    if (body != null) {
      connection.doOutput = true
      // Kotlin's toByteArray encodes the body as UTF-8.
      connection.outputStream.use { it.write(body.toByteArray()) }
    }
    // Reading the status code sends the request if it has not gone out yet.
    val code = connection.responseCode
    if (code >= 400) throw ErrorHttpResponseException(code, "$path: $code ${connection.responseMessage} (expected ${type.simpleName})")
    return decode(connection.inputStream.use { it.reader().readText() }) to code
  }
}
