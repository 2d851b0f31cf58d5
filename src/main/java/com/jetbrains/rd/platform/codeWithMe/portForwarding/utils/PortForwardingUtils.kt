/*
 * Converts socket addresses between the JDK and protocol-model forms and formats a port state as
 * text; each conversion keeps the port as it is and changes only how the host is held.
 */
package com.jetbrains.rd.platform.codeWithMe.portForwarding.utils

import com.jetbrains.codeWithMe.model.RdConnection
import com.jetbrains.codeWithMe.model.RdPortState
import com.jetbrains.codeWithMe.model.RdSocketAddress
import com.jetbrains.rd.util.reactive.IScheduler
import java.net.InetSocketAddress

/**
 * A missing socket address prints as "null:null", followed by the state.
 */
fun RdPortState.readable(): String = "${socketAddress?.host}:${socketAddress?.port} $socketState"

/**
 * Delivers the signals that come to the accepted socket on [scheduler], in order.
 */
fun RdConnection.setScheduler(scheduler: IScheduler) =
  listOf(ready, toServerSocket, destinationSocketInputShutdown, destinationSocketOutputShutdown).forEach { it.scheduler = scheduler }

/**
 * Takes the numeric IP text of the resolved address, not the host name.
 */
fun InetSocketAddress.toRdSocketAddress(): RdSocketAddress = RdSocketAddress(address.hostAddress, port)

fun RdSocketAddress.toSocketAddress(): InetSocketAddress = InetSocketAddress(host, port)
