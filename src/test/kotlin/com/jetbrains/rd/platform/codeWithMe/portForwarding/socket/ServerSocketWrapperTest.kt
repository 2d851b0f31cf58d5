/*
 * Tests ServerSocketWrapper, which listens on a loopback port for an RdForwardedPort and shows
 * each accepted socket as a connection in the rd model. The test plays the remote side by firing
 * the connection's signals and advising on its sinks. Bytes from the local client arrive on
 * toDestinationSocket, bytes fired on toServerSocket reach the client, and shutdown signals in
 * both directions end the connection. Other cases cover the port strategy for a busy port and
 * moving the listener to a new port.
 */
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

import com.jetbrains.codeWithMe.model.DebugTrafficInfo
import com.jetbrains.codeWithMe.model.PortStrategy
import com.jetbrains.codeWithMe.model.RdForwardedPort
import com.jetbrains.codeWithMe.model.RdSocketAddress
import com.jetbrains.codeWithMe.model.SocketState
import com.jetbrains.rd.platform.codeWithMe.waitFor
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.valueOrThrow
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ServerSocketWrapperTest {
  private val lifetime = LifetimeDefinition()
  private val loopback = InetAddress.getLoopbackAddress()

  @AfterEach
  fun stop() = lifetime.terminate()

  /**
   * A free port, found by binding a server socket to port 0 and closing it.
   */
  private fun freePort() = ServerSocket(0, 1, loopback).use { it.localPort }


  /**
   * ERROR_WHEN_BUSY is the default strategy, and the forwarded address is the same loopback port.
   */
  private fun forward(port: Int, strategy: PortStrategy = PortStrategy.ERROR_WHEN_BUSY) =
    ServerSocketWrapper(lifetime, RdForwardedPort(port, strategy, RdSocketAddress("127.0.0.1", port)), "test-port")

  @Test
  fun `traffic of an accepted connection flows both ways until it ends`() {
    val wrapper = forward(freePort()).apply { start() }
    // start() has already published a state, so valueOrThrow has a value.
    val state = wrapper.rdPort.rdPortState.valueOrThrow
    assertEquals(SocketState.LISTENING, state.socketState)

    Socket(loopback, state.socketAddress!!.port).use { client ->
      waitFor { wrapper.rdPort.connections.isNotEmpty() }
      val connection = wrapper.rdPort.connections.single()
      val toDestination = LinkedBlockingQueue<DebugTrafficInfo>()
      val clientInputEnded = LinkedBlockingQueue<Unit>()
      connection.toDestinationSocket.advise(lifetime) { toDestination.add(it) }
      connection.acceptedConnectionSocketInputShutdown.advise(lifetime) { clientInputEnded.add(it) }
      // The handlers are advised before ready is fired, so the test has its handlers in place
      // before traffic moves.
      connection.ready.fire(Unit)

      client.getOutputStream().write("ping".toByteArray())
      val info = toDestination.poll(10, TimeUnit.SECONDS)!!
      // The first chunk of traffic carries counter 0.
      assertEquals(0, info.counter)
      assertArrayEquals("ping".toByteArray(), info.bytes)

      connection.toServerSocket.fire(DebugTrafficInfo(0, "pong".toByteArray()))
      // readNBytes blocks until all four bytes have arrived.
      assertArrayEquals("pong".toByteArray(), client.getInputStream().readNBytes(4))

      connection.destinationSocketInputShutdown.fire(Unit)
      // Shutting down the destination's input shows up at the client as end of stream.
      assertEquals(-1, client.getInputStream().read())
      client.shutdownOutput()
      // Once the client shuts its output, the wrapper reports it on
      // acceptedConnectionSocketInputShutdown.
      clientInputEnded.poll(10, TimeUnit.SECONDS)!!
      // With both directions shut, the wrapper removes the connection.
      connection.destinationSocketOutputShutdown.fire(Unit)

      waitFor { wrapper.rdPort.connections.isEmpty() }
      // the connection's scheduler thread ends with the connection, not with the port
      waitFor { Thread.getAllStackTraces().keys.none { it.name == wrapper.rdPort.portNumber.toString() } }
    }
  }

  @Test
  fun `a busy port fails or is reassigned by the port strategy`() {
    ServerSocket(0, 1, loopback).use { busy ->
      assertThrows<IOException> { forward(busy.localPort).start() }

      val wrapper = forward(busy.localPort, PortStrategy.REASSIGN_WHEN_BUSY).apply { start() }
      val address = wrapper.rdPort.rdPortState.valueOrThrow.socketAddress!!
      // REASSIGN_WHEN_BUSY picks another port, and a connect to it succeeds.
      assertNotEquals(busy.localPort, address.port)
      Socket(loopback, address.port).close()
    }
  }

  @Test
  fun `the listener moves to a new port`() {
    val wrapper = forward(freePort()).apply { start() }
    val newPort = freePort()

    wrapper.changeListeningSocket(newPort)

    // The move happens asynchronously, so the published port is polled until it changes.
    waitFor { wrapper.rdPort.rdPortState.valueOrThrow.socketAddress?.port == newPort }
    Socket(loopback, newPort).use { waitFor { wrapper.rdPort.connections.isNotEmpty() } }
    // Every connection accepted on the new listener records a positive port.
    assertTrue(wrapper.rdPort.connections.all { it.port > 0 })
  }
}
