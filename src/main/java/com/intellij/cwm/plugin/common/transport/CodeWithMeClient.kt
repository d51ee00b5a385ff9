/*
 * Sends session lifecycle calls, API requests and token logins to the server at the session's URL.
 * Each ClientRequest becomes a call to BaseClient.execute, and the JSON body is decoded with the
 * shared Serialization setup. Connect and disconnect first try the current payload; on an
 * IOException they resend with a legacy payload, and other failures are logged and swallowed,
 * while the remaining calls let errors reach the caller. Session-bound calls check the session's
 * concrete type before building any request. Log and precondition messages come from a
 * companion-held table that is unpacked when the companion is initialized and decoded entry by
 * entry on first use.
 */
package com.intellij.cwm.plugin.common.transport

import com.intellij.cwm.plugin.common.transport.requests.CheckRequest
import com.intellij.cwm.plugin.common.transport.requests.ClientRequest
import com.intellij.cwm.plugin.common.transport.requests.ConnectRequest
import com.intellij.cwm.plugin.common.transport.requests.DisconnectRequest
import com.intellij.cwm.plugin.common.transport.requests.DisconnectWithTimeRequest
import com.intellij.cwm.plugin.common.transport.requests.ReconnectRequest
import com.intellij.cwm.plugin.common.transport.requests.SendRequest
import com.intellij.cwm.plugin.common.transport.requests.StatusRequest
import com.intellij.cwm.plugin.common.transport.requests.TokenRequest
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.ApiRequest
import com.jetbrains.codeWithMe.model.ApiResponse
import com.jetbrains.codeWithMe.model.CheckPayload
import com.jetbrains.codeWithMe.model.ClientIdentity
import com.jetbrains.codeWithMe.model.ConnectPayload
import com.jetbrains.codeWithMe.model.DisconnectPayload
import com.jetbrains.codeWithMe.model.LegacyConnectPayload
import com.jetbrains.codeWithMe.model.LegacyDisconnectPayload
import com.jetbrains.codeWithMe.model.Serialization
import com.jetbrains.codeWithMe.model.StatusQuery
import com.jetbrains.codeWithMe.model.StatusResponse
import com.jetbrains.codeWithMe.model.TokenLoginResponse
import com.jetbrains.codeWithMe.model.Transport
import kotlinx.serialization.decodeFromString
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException

class CodeWithMeClient(private val session: ClientSession) : BaseClient(session), ClientApi {

  /**
   * Rebuilt from session.url on every read, so a malformed URL surfaces as URISyntaxException at
   * the first request rather than at construction.
   */
  override val uri: URI
    @Throws(URISyntaxException::class)
    get() = URI(session.url)

  override fun connect(
    transport: Transport,
    connectionClientId: String,
    connectedClientMoniker: String?,
    connectedUserSubject: String?
  ) {
    // The require rejects non-Endpoint sessions with IllegalArgumentException and smart-casts
    // session so sessionId and sessionToken are reachable below. It sits outside the try, so the
    // Throwable handler never swallows it.
    require(session is Endpoint) {
      decodeString(-1328132310 - -10017, -1328132310 - -7819, 86626523536630L.toInt())
    }
    try {
      // Absent monikers or subjects stay null rather than becoming identities.
      val clientMoniker = if (connectedClientMoniker != null) ClientIdentity(connectedClientMoniker) else null
      val userSubject = if (connectedUserSubject != null) ClientIdentity(connectedUserSubject) else null
      executeRequest<SessionMarker>(
        ConnectRequest(
          uri,
          ConnectPayload(session.sessionId, session.sessionToken, transport, connectionClientId, clientMoniker, userSubject)
        )
      )
    } catch (e: IOException) {
      // Only IOException triggers the legacy retry. An exception thrown by the retry itself is not
      // caught by the sibling handler below and propagates to the caller.
      LOG.info(decodeString(-1328132310 - -10018, 1328132310 + 3164, 86626523536630L.toInt()), e)
      // fall back to the older connect request
      val fallback: ClientRequest = ReconnectRequest(
        uri,
        LegacyConnectPayload(transport, connectionClientId)
      )
      val json = Serialization.json()
      // Calls execute directly instead of executeRequest, so a 404 here is not turned into
      // EndpointNotFoundException; the decoded SessionMarker is discarded.
      execute(
        fallback.target.url, fallback.path, fallback.method, fallback.body,
        fallback.headers, { json.decodeFromString<SessionMarker>(it) }, SessionMarker::class, fallback.options
      )
    } catch (t: Throwable) {
      // Any other failure of the primary request is logged at warn level and swallowed, so connect
      // returns normally.
      LOG.warn(decodeString(-1328132310 - -10019, 1328132310 - 2987, 86626523536630L.toInt()), t)
    }
  }

  override fun disconnect(
    transport: Transport,
    connectionTimeMs: Long,
    disconnectReason: String,
    connectionClientId: String,
    disconnectedClientMoniker: String?,
    disconnectedUserSubject: String?
  ) {
    // Same precondition and smart cast as in connect.
    require(session is Endpoint) {
      decodeString(1739103116, -1739111986, 25737999888699L.toInt())
    }
    try {
      val clientMoniker = if (disconnectedClientMoniker != null) ClientIdentity(disconnectedClientMoniker) else null
      val userSubject = if (disconnectedUserSubject != null) ClientIdentity(disconnectedUserSubject) else null
      executeRequest<SessionMarker>(
        DisconnectWithTimeRequest(
          uri,
          DisconnectPayload(
            session.sessionId, session.sessionToken, transport,
            connectionTimeMs, disconnectReason, connectionClientId, clientMoniker, userSubject
          )
        )
      )
    } catch (e: IOException) {
      // Mirrors connect: the legacy payload drops the session id, token and identities but keeps
      // time and reason, and a failure of this retry escapes to the caller.
      LOG.info(decodeString(1739103119, 1739096787, 25737999888699L.toInt()), e)
      // fall back to the older disconnect request
      val fallback: ClientRequest = DisconnectRequest(
        uri,
        LegacyDisconnectPayload(
          transport,
          connectionTimeMs, disconnectReason, connectionClientId
        )
      )
      val json = Serialization.json()
      execute(
        fallback.target.url, fallback.path, fallback.method, fallback.body,
        fallback.headers, { json.decodeFromString<SessionMarker>(it) }, SessionMarker::class, fallback.options
      )
    } catch (t: Throwable) {
      LOG.warn(decodeString(1739103118, -1739101081, 25737999888699L.toInt()), t)
    }
  }

  /**
   * No session-type check here or in sendQuery; every error, including a 404 mapped by
   * executeRequest, reaches the caller.
   */
  override fun sendRequest(request: ApiRequest): ApiResponse {
    return executeRequest<ApiResponse>(SendRequest(uri, request))
  }

  override fun sendQuery(request: StatusQuery): StatusResponse {
    return executeRequest<StatusResponse>(StatusRequest(uri, request))
  }

  /**
   * Validates the session with a CheckRequest; with no fallback or catch, every failure
   * propagates, and the SessionMarker result is ignored.
   */
  override fun reconnect() {
    require(session is Endpoint) {
      decodeString(526770330 - 15694, -526770330 - -22952, 118252807784955L.toInt())
    }
    executeRequest<SessionMarker>(
      CheckRequest(
        uri,
        CheckPayload(
          session.sessionId, session.sessionToken
        )
      )
    )
  }

  override fun loginWithToken(oneTimeToken: String): TokenLoginResponse {
    // Requires a TokenSession rather than an Endpoint, failing before any request is built.
    require(session is TokenSession) {
      decodeString(633792825, 633794643, 28964625662856L.toInt())
    }
    val request = TokenRequest(uri, oneTimeToken)
    val json = Serialization.json()
    // Bypasses executeRequest, so HTTP errors arrive as raw ErrorHttpResponseException with no 404
    // mapping; only the first component of execute's result is returned.
    return execute(
      request.target.url, request.path, request.method, request.body,
      request.headers, { json.decodeFromString<TokenLoginResponse>(it) }, TokenLoginResponse::class, request.options
    ).first
  }

  /**
   * Reified TResp picks both the decoder and the KClass handed to execute at each call site, e.g.
   * executeRequest<StatusResponse> decodes the body as StatusResponse.
   */
  private inline fun <reified TResp : Any> executeRequest(request: ClientRequest): TResp {
    try {
      val json = Serialization.json()
      return execute(
        request.target.url, request.path, request.method, request.body,
        request.headers, { json.decodeFromString<TResp>(it) }, TResp::class, request.options
      ).first
    } catch (e: ErrorHttpResponseException) {
      // a missing endpoint is reported with its own exception type
      if (e.responseCode == 404) {
        // The original exception is kept as the cause; any other response code is rethrown
        // unchanged.
        throw EndpointNotFoundException(e.presentableMessage, e)
      }
      throw e
    }
  }

  /**
   * init fills stringTable once and decodeString fills stringCache at the same indices, so both
   * arrays must keep the same length.
   */
  companion object {
    // Per-position keys used to unpack the string table
    private val CHUNK_KEYS = intArrayOf(108, 28, 85, 84, 65, 31, 23)

    // Substitution table indexed by the first character of an encoded string
    private val KEY_TABLE = intArrayOf(
      16, 168, 33, 71, 43, 226, 204, 253, 87, 94,
      174, 177, 129, 63, 251, 72, 126, 31, 39, 28,
      27, 53, 96, 153, 200, 146, 130, 15, 212, 120,
      21, 119, 157, 237, 254, 90, 189, 173, 184, 132,
      162, 80, 50, 225, 73, 118, 65, 198, 163, 36,
      84, 139, 32, 64, 209, 190, 243, 221, 202, 197,
      41, 108, 203, 167, 23, 154, 77, 186, 138, 127,
      201, 68, 207, 246, 156, 241, 170, 97, 227, 42,
      115, 178, 46, 143, 98, 9, 135, 183, 121, 210,
      169, 61, 111, 88, 180, 171, 75, 236, 14, 128,
      150, 136, 148, 160, 81, 12, 22, 6, 242, 82,
      214, 234, 144, 125, 69, 34, 182, 85, 19, 233,
      107, 230, 113, 0, 110, 232, 66, 51, 91, 1,
      13, 158, 62, 106, 40, 248, 165, 26, 255, 222,
      5, 95, 103, 67, 217, 133, 213, 196, 192, 249,
      70, 224, 60, 92, 250, 188, 89, 49, 134, 44,
      231, 116, 228, 8, 131, 147, 30, 102, 48, 159,
      112, 57, 56, 194, 172, 240, 235, 59, 4, 100,
      223, 152, 179, 151, 185, 114, 105, 99, 54, 11,
      181, 137, 58, 78, 191, 10, 229, 245, 93, 20,
      220, 164, 208, 38, 175, 45, 193, 211, 218, 86,
      2, 239, 3, 244, 195, 76, 142, 29, 247, 252,
      83, 238, 101, 35, 117, 37, 123, 166, 216, 17,
      219, 18, 140, 149, 55, 161, 74, 205, 25, 24,
      122, 187, 155, 124, 79, 109, 199, 206, 215, 104,
      145, 176, 52, 7, 141, 47
    )

    private val stringTable: Array<String?>
    private val stringCache: Array<String?>

    // Unpacks the two length-prefixed segments of encoded strings into the table
    init {
      // The two segments together must yield at most 17 chunks, or the store below throws
      // ArrayIndexOutOfBoundsException.
      val table = arrayOfNulls<String>(17)
      var count = 0
      var packed = "d\u0014]\u005cI\u0017\u001fd\u0014]\u005cI\u0017\u0001d\u0001d!s\u00b1r\u008c\u00e2E_\u0089\u0000)\u0090\u00e2\u00bc*\u00e5p\u0088\u009e1jK\u00c4\u0001-FLUv\u00ca\u000btE\u00ce?\u0018\u00f9\u001f\u0085Od\u00ea\u00ad\u00bd\u00a6Lm\u001a\u0004\u00a1\u00cf\u00ee<\u00e0\u00f7\u00d2\u00bd\u0096\u00d9\u00f0\u0022)u\u0080\u001e\u000cS\u00ca\u00f6h\u00f3\u00f1\u00ce-\u00fe\u0097N\u008e\u00fdR\u001flhv\u00a6\u00f0\u000b\u00e0\u00e3<\u00ed\u00ad\u0083\u00a1\u009ad\u00ef\u008f\u001f\u0001\u00f2\u009e)\u0098\u00b4D\u0004\u00bc\u00031K~q\u00cd\u00a7\u00fc,\u00b9\u000e\u00cce\u00ad\u0094\u000f>5\u00c4\u00cer\u00aa\u0001d\u0001d\u0001d\u001f\u00a3h\u0096\u001e\u0002\u0096\u0090f\u0019\u00e7_41i\u009b\u00fd\u0017q\u00c94/\u00c2\u00f7\u00c7\u00e2?\u009b\u00dejH\u0024-=\u00a5\u001c\u00c3a\u00e3\u00b1\u00f1\u00a0\u0022\u000f\u0008\u00da\u00cd\u001e\u001cl\u0099xb\u0014\u0003{\u0091\u00d1l\u0001\u0001c\u00c4\u0012\u00bcIoQ#\u00e8\u0012\u00c3i!/\u00102\u00e6\u0022p\u00d8\u00b0l]\u001c\u00fc\u0011\u00ab\u00a1\u00d3\u001f\u0022\u00fbF\u00f6\u008d\u0006\u0097K\u0009\u00ca\u0013\u009b\u0013k\u0017?*X\u00a1;\u00cbY\u0001d\u0001d"
      var packedLength = packed.length
      // Only the first chunk's length is given here; each later length is read from the character
      // that follows the previous chunk.
      var chunkLength = 13
      var position = -1
      var key = 37
      var lastSegment = false
      // Trace: position starts at -1 and is bumped to 0, the chunk covers characters 0 to 12, and
      // position moves to 13. If 13 is still inside the string, the character there gives the next
      // length and the next chunk starts at 14.
      while (true) {
        position++
        table[count++] = unpackChunk(packed.substring(position, position + chunkLength), key)
        position += chunkLength
        if (position < packedLength) {
          chunkLength = packed[position].code
          continue
        }
        // At the end of the first segment the loop swaps in the second segment with its own first
        // length and key; lastSegment stops the loop once that one is consumed.
        if (lastSegment) {
          break
        }
        packed = "#S\u001a\u001b\u000ePX#S\u001a\u001b\u000ePX#S\u001a\u001b\u000ePX#S\u001a\u001b\u000ePX#S\u001a\u001b\u000ePX#S\u001a\u001b\u000ePX#S\u001a\u001b\u000ePX#S\u001a\u001b\u000e)\u00f1\u009f\u0082\u00b0\u00e1\u00df\u0007\u00f8\u00fe\u00b8\u0095}4&f\u001a\u0092\u00be\u00ae'U\u00a2\u0012Kk\u00ed\u00b8\u0016\u00c2`\u0084W\u0082\u001a\u009b\u000c\u00e8\u00f1F\u00199"
        packedLength = packed.length
        chunkLength = 54
        position = -1
        key = 98
        lastSegment = true
      }
      stringTable = table
      // The cache starts empty and is filled on demand by decodeString.
      stringCache = arrayOfNulls(17)
    }

    /**
     * XORs each character with the given key combined with CHUNK_KEYS, which cycle every seven
     * positions. The do-while reads index 0 before any check, so the chunk must be non-empty.
     */
    private fun unpackChunk(chunk: String, key: Int): String {
      val chars = chunk.toCharArray()
      var index = 0
      do {
        chars[index] = (chars[index].code xor (key xor CHUNK_KEYS[index % 7])).toChar()
        index++
      } while (index < chars.size)
      return String(chars).intern()
    }

    // Decodes a table entry on first use and caches the result
    private fun decodeString(index: Int, seed: Int, key: Int): String {
      // The slot folds index, key and a constant and keeps 16 bits; callers must pass combinations
      // landing in 0..16, since both arrays hold 17 entries.
      val slot = (index xor key xor 0xffffaabe.toInt()) and 0xffff
      if (stringCache[slot] == null) {
        val chars = stringTable[slot]!!.toCharArray()
        // The first encoded character selects a shift from KEY_TABLE, which is subtracted from
        // both starting keys.
        val shift = KEY_TABLE[chars[0].code and 0xff]
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        // Wraps a negative difference back into a byte: low byte 10 with shift 30 gives -20, then
        // 236.
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd-position key starts from the second byte of seed xor key, wrapped the same way.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key rotates right by three within eight bits, then mixes in the decoded
            // character, so each output depends on earlier outputs of the same parity; a key of 1
            // rotates to 32 before that XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        stringCache[slot] = String(chars).intern()
      }
      // Returns the cached string, so repeated calls for one slot decode only once.
      return stringCache[slot]!!
    }
  }
}
