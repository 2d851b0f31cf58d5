/*
 * Tests how a socket connection reports its state for a channel whose connect may still be
 * pending. The connection must reach ConnectedState, then ClosedStatus when its lifetime ends. A
 * refused connect must give a ConnectionError holding a ConnectException, and that error must stay
 * after termination. A channel that is already closed must be rejected.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

import com.jetbrains.rd.platform.codeWithMe.state.ClientIdUtil
import com.jetbrains.rd.platform.codeWithMe.state.ClosedStatus
import com.jetbrains.rd.platform.codeWithMe.state.ConnectedState
import com.jetbrains.rd.platform.codeWithMe.state.ConnectionError
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.coroutines.nextValue
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SocketConnectionTest {
  private val lifetime = LifetimeDefinition()

  // a channel whose connect is still pending, in blocking mode
  private fun connecting(address: InetSocketAddress): SocketChannel = SocketChannel.open().apply {
    // A non-blocking connect may return before the connection is finished, and switching back to
    // blocking leaves it as it is.
    configureBlocking(false)
    connect(address)
    configureBlocking(true)
  }

  private fun SocketConnection.await(condition: (ClientIdUtil) -> Boolean) = runBlocking {
    // Waits for a state value that matches the condition and fails after ten seconds.
    withTimeout(10_000) { getConnected().nextValue(condition) }
  }

  @Test
  fun `a connection is connected, then closed when its lifetime ends`() {
    ServerSocketChannel.open().use { server ->
      server.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
      val channel = connecting(server.localAddress as InetSocketAddress)
      val connection = SocketConnection(lifetime, "test", channel)

      connection.await { it == ConnectedState }
      server.accept().close()
      lifetime.terminate()

      // Both values are read right after terminate returns, so termination must set ClosedStatus
      // and close the channel synchronously.
      assertEquals(ClosedStatus, connection.getConnected().value)
      assertFalse(channel.isOpen)
    }
  }

  @Test
  fun `a non-blocking channel is connected once its pending connect completes`() {
    ServerSocketChannel.open().use { server ->
      server.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 1)
      val address = server.localAddress as InetSocketAddress
      // a full accept queue drops the next connect's first SYN, so its connect stays pending for a while
      val queued = List(2) { SocketChannel.open(address) }
      // Unlike connecting(), this channel stays non-blocking while its connect is pending.
      val channel = SocketChannel.open().apply { configureBlocking(false); connect(address) }
      val connection = SocketConnection(lifetime, "pending", channel)
      // Accepting and closing the queued connections frees the queue, so the pending connect can
      // complete.
      queued.forEach { server.accept().close(); it.close() }

      connection.await { it == ConnectedState }
      lifetime.terminate()
    }
  }

  @Test
  fun `a refused connect ends in a connection error`() {
    // The port comes from a server that is closed at once, so nothing listens on it and the
    // connect is refused.
    val port = ServerSocketChannel.open().use {
      it.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
      (it.localAddress as InetSocketAddress).port
    }
    val connection = SocketConnection(lifetime, "refused", connecting(InetSocketAddress(InetAddress.getLoopbackAddress(), port)))

    val state = connection.await { it is ConnectionError }

    assertTrue((state as ConnectionError).error is ConnectException)
    lifetime.terminate()
    // After termination the state must still be the error, not ClosedStatus.
    assertEquals(state, connection.getConnected().value)
  }

  @Test
  fun `a closed channel is refused`() {
    val channel = SocketChannel.open().apply { close() }
    // The constructor must throw at once for a closed channel.
    assertThrows<IllegalArgumentException> { SocketConnection(lifetime, "closed", channel) }
  }
}
