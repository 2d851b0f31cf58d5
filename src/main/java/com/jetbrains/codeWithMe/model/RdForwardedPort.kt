package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.OptProperty
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A forwarded port: where it listens and its accepted connections.
 */
class RdForwardedPort(val portNumber: Int, val portStrategy: PortStrategy?, val desiredSocketAddress: RdSocketAddress?) {
  val rdPortState = OptProperty<RdPortState>()
  /**
   * Copy-on-write, so readers can iterate while connections are added concurrently.
   */
  val connections: MutableList<RdConnection> = CopyOnWriteArrayList()
}
