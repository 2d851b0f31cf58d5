package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.Signal

/**
 * A connection accepted on a forwarded port and the traffic between it and its destination.
 */
class RdConnection(val id: String, val port: Int) {
  /**
   * Signals keep no value, so a handler advised after a fire never sees it.
   */
  val ready = Signal<Unit>()
  /**
   * Each traffic direction has its own signal.
   */
  val toDestinationSocket = Signal<DebugTrafficInfo>()
  val toServerSocket = Signal<DebugTrafficInfo>()
  val destinationSocketInputShutdown = Signal<Unit>()
  val destinationSocketOutputShutdown = Signal<Unit>()
  val acceptedConnectionSocketInputShutdown = Signal<Unit>()
  val acceptedConnectionSocketOutputShutdown = Signal<Unit>()
}
