/*
 * Declares how to reach a host's clients. An entry leads to its connection, the connection leads
 * to its session, and the session gives the connection state and a client handle, which yields the
 * connection session.
 */
package com.jetbrains.rd.platform.codeWithMe.wire

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionSession
import com.jetbrains.rd.platform.codeWithMe.state.ClientIdUtil
import com.jetbrains.rd.util.reactive.IPropertyView

/**
 * The clients of the host, each with its wire connection.
 */
interface ClientRegistry {
  /**
   * Null when the client id has no entry.
   */
  fun findEntry(clientId: ClientId): Entry?

  fun allEntries(): List<Entry>

  fun getClientHandle(clientId: ClientId): ClientHandle?

  interface Entry {
    fun connection(): Connection
  }

  interface Connection {
    fun session(): Session
  }

  interface Session {
    val connected: IPropertyView<Boolean>

    fun connectedState(): IPropertyView<ClientIdUtil>

    fun client(): ClientHandle?
  }

  interface ClientHandle {
    fun connectionSession(): ConnectionSession
  }
}
