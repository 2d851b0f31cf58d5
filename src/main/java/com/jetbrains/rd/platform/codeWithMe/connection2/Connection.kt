package com.jetbrains.rd.platform.codeWithMe.connection2

import com.jetbrains.codeWithMe.connection.TransportType
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Creates a transport of one type; null when it has none to give.
 */
interface Connection {
  val name: String
  val transportType: TransportType

  /**
   * Null means this creator has no transport to give, while the other creators may still give one.
   */
  suspend fun awaitTransport(lifetime: Lifetime): Client?
}
