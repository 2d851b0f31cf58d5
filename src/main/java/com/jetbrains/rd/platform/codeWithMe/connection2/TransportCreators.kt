package com.jetbrains.rd.platform.codeWithMe.connection2

import com.jetbrains.codeWithMe.connection.TransportType
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * The transport creators of a connection, raced against each other for a transport.
 */
interface TransportCreators {
  fun getCreators(): List<Connection>

  fun addCreator(creator: Connection)

  fun addCreators(creators: List<Connection>)

  fun getCreatorsByType(transportType: TransportType): List<Connection>

  /**
   * Unlike Connection.awaitTransport, the result here is never null.
   */
  suspend fun awaitTransport(lifetime: Lifetime): Client
}
