// Stand-in for the host IDE platform's client id: the id of the client the current thread works for.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    private val currentId = ThreadLocal<ClientId?>()

    val localId = ClientId("Host")

    val current: ClientId
      get() = currentId.get() ?: localId

    fun <T> withClientId(clientId: ClientId, action: () -> T): T {
      val previous = currentId.get()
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
