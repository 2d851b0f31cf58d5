// Example: does the host's part for one forwarded loopback port and prints the traffic that arrives for its destination.
package com.jetbrains.rd.platform.codeWithMe.example

import com.jetbrains.codeWithMe.model.DebugTrafficInfo
import com.jetbrains.codeWithMe.model.PortStrategy
import com.jetbrains.codeWithMe.model.RdForwardedPort
import com.jetbrains.codeWithMe.model.RdSocketAddress
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketWrapper
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

fun main() {
  val lifetime = LifetimeDefinition()
  val loopback = InetAddress.getLoopbackAddress()
  // Binds port 0 so the OS picks a free loopback port, then closes the socket so the wrapper can
  // listen on that number.
  val port = ServerSocket(0, 1, loopback).use { it.localPort }
  val forwardedPort = RdForwardedPort(port, PortStrategy.REASSIGN_WHEN_BUSY, RdSocketAddress(loopback.hostAddress, port))
  val wrapper = ServerSocketWrapper(lifetime, forwardedPort, "example")
  wrapper.start()

  Socket(loopback, port).use { client ->
    while (forwardedPort.connections.isEmpty()) Thread.sleep(10)
    // single throws if more than one connection was recorded.
    val connection = forwardedPort.connections.single()
    val arrived = CompletableFuture<DebugTrafficInfo>()
    // Subscribes before ready fires, so a chunk sent as soon as the connection is ready is still
    // caught.
    connection.toDestinationSocket.advise(lifetime) { arrived.complete(it) }
    connection.ready.fire(Unit)

    client.getOutputStream().write("Hello through the forwarded port\n".toByteArray())
    // Waits at most ten seconds; on a timeout, TimeoutException ends the example.
    val info = arrived.get(10, TimeUnit.SECONDS)
    print("DebugTrafficInfo #${info.counter}, ${info.bytes.size} bytes: ${String(info.bytes)}")
  }
  // Terminating the lifetime ends everything bound to it here, including the advise subscription
  // and the wrapper.
  lifetime.terminate()
}
