// Stand-in for the host IDE: a plain replacement with only what this project calls.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    val localId = ClientId("local")

    /** The session owner's client: this machine's own on the host, the host's on a guest. */
    var ownerId = localId

    private val currentId = ThreadLocal.withInitial { localId }

    /** The client on whose behalf code runs. */
    val current: ClientId get() = currentId.get()

    fun <T> withClientId(clientId: ClientId, action: () -> T): T {
      val previous = current
      currentId.set(clientId)
      try {
        return action()
      }
      finally {
        currentId.set(previous)
      }
    }
  }
}
