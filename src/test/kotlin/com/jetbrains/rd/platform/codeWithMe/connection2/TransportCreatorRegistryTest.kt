/*
 * Checks that TransportCreatorRegistry races its Connection creators and returns the Client whose
 * transport reports ready. Each fake creator opens a real loopback socket pair, and its peer end
 * sends a chosen RemoteTransport frame or nothing, so the registry reads real frames through
 * Client.awaitFrame. The tests cover several outcomes: the ready client wins and is bound to a
 * codec and given a priority, the losers' connection lifetimes end, an empty or all-failing
 * registry throws CreatorException, the connect timeout throws IllegalStateException, and lookup
 * by transport type works. Each test shares one lifetime and the global TimeoutSettings, and
 * stop() resets both.
 */
package com.jetbrains.rd.platform.codeWithMe.connection2

import com.jetbrains.codeWithMe.connection.TransportType
import com.jetbrains.rd.platform.codeWithMe.buffered.ByteChannelTransport
import com.jetbrains.rd.platform.codeWithMe.buffered.protocol.frames.Frame
import com.jetbrains.rd.platform.codeWithMe.buffered.protocol.frames.FrameCodec
import com.jetbrains.rd.platform.codeWithMe.buffered.protocol.frames.RemoteTransport
import com.jetbrains.rd.platform.codeWithMe.connection.transport.errors.CreatorException
import com.jetbrains.rd.platform.codeWithMe.settings.timeouts.ConnectionTimeouts.TimeoutSettings
import com.jetbrains.rd.platform.codeWithMe.waitFor
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class TransportCreatorRegistryTest {
  /**
   * Parent of every channel, transport and nested connection lifetime the creators make;
   * terminating it in stop() closes all of them.
   */
  private val lifetime = LifetimeDefinition()

  @AfterEach
  fun stop() {
    lifetime.terminate()
    // TimeoutSettings values are global, so a test that lowers one would carry it into later tests
    // unless it is put back here to 60 s and 10 s.
    TimeoutSettings.connectTimeout.value = 60.seconds
    TimeoutSettings.transportReadyTimeout.value = 10.seconds
  }

  /**
   * Client over one end of the socket pair: frames come from the ByteChannelTransport, while the
   * codec and priority the registry hands in are kept in fields for the assertions.
   */
  private class SocketClient(override val name: String, private val transport: ByteChannelTransport, lifetime: Lifetime) : Client {
    override val transportId = "$name-id"
    /**
     * Stays null until the registry binds a codec through frame; its transportId shows which
     * client got bound.
     */
    var codec: FrameCodec? = null
    /**
     * -1 means the registry never set a priority; the winner is expected to get creatorCount - 1.
     */
    var priority = -1
    /**
     * Nested under the creator's lifetime; the race test checks that the registry ends it for the
     * client that lost.
     */
    val connection = lifetime.createNested()

    override val frame = object : Client.FrameLayer {
      override fun bind(codec: FrameCodec) {
        this@SocketClient.codec = codec
      }
    }

    /**
     * Each call returns the next frame the peer wrote; with a silent peer it suspends.
     */
    override suspend fun awaitFrame(): Frame? = transport.receive()

    override fun updatePriority(priority: Int) {
      this.priority = priority
    }

    override fun connectionLifetime() = connection
  }

  // opens a loopback socket whose peer answers with the given frame, or with nothing
  private inner class SocketCreator(override val name: String, private val answer: Frame?,
                                    override val transportType: TransportType = TransportType.SOCKET) : Connection {
    /**
     * Set as awaitTransport returns, so the test can compare the registry's result with the client
     * this creator built.
     */
    var client: SocketClient? = null

    /**
     * The server is bound to port 0 on loopback to get a free port, and the client connects before
     * accept is called; in the other order accept would block this coroutine with no connection
     * pending.
     */
    override suspend fun awaitTransport(lifetime: Lifetime): Client {
      val server = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
      val channel = SocketChannel.open(server.localAddress)
      val peer = server.accept()
      // The three channels stay open until the lifetime given by the registry terminates, which is
      // how a losing transport gets closed.
      lifetime.onTermination { listOf(channel, peer, server).forEach { it.close() } }
      // The peer writes its frame before the client exists; the bytes wait in the socket until
      // awaitFrame reads them. A null answer leaves the peer silent.
      answer?.let { ByteChannelTransport(lifetime, "$name-peer", peer).send(it) }
      return SocketClient(name, ByteChannelTransport(lifetime, name, channel), lifetime).also { client = it }
    }
  }

  /**
   * A creator that never yields a client: awaitTransport throws IOException at once. Its QUIC type
   * lets the filter test find it.
   */
  private class FailingCreator : Connection {
    override val name = "failing"
    override val transportType = TransportType.QUIC
    override suspend fun awaitTransport(lifetime: Lifetime): Client = throw IOException("no route")
  }

  @Test
  fun `the ready transport wins and is bound`() = runBlocking {
    // Lowered for this test only; stop() restores 10 s.
    TimeoutSettings.transportReadyTimeout.value = 500.milliseconds
    val ready = SocketCreator("ready", RemoteTransport(true))
    val notReady = SocketCreator("not-ready", RemoteTransport(false))
    val silent = SocketCreator("silent", null)
    // The ready creator is added last, so its win does not come from list order.
    val registry = TransportCreatorRegistry(lifetime).apply { addCreators(listOf(notReady, silent, ready)) }

    val winner = registry.awaitTransport(lifetime)

    assertSame(ready.client, winner)
    assertEquals("ready-id", ready.client!!.codec!!.transportId)
    // With three creators the winner's priority is 3 - 1 = 2.
    assertEquals(registry.creatorCount - 1, ready.client!!.priority)
  }

  @Test
  fun `a transport that loses the race is ended`() = runBlocking {
    // Both peers report ready, so either may win; the check below accepts whichever loses.
    val first = SocketCreator("first", RemoteTransport(true))
    val second = SocketCreator("second", RemoteTransport(true))
    val registry = TransportCreatorRegistry(lifetime).apply { addCreators(listOf(first, second)) }

    val winner = registry.awaitTransport(lifetime)

    // waitFor polls until the client that did not win has its connection lifetime ended.
    waitFor { listOf(first, second).any { it.client !== winner && it.client?.connection?.isNotAlive == true } }
  }

  @Test
  fun `creators that all drop out, or none at all, give a CreatorException`() = runBlocking<Unit> {
    // No creators are added yet, and even an empty race must fail with CreatorException rather
    // than wait.
    val registry = TransportCreatorRegistry(lifetime)
    assertThrows<CreatorException> { registry.awaitTransport(lifetime) }

    // One peer says not ready, one sends a heartbeat instead of a RemoteTransport frame, and one
    // creator throws; with none ready, the call throws CreatorException.
    registry.addCreators(listOf(SocketCreator("not-ready", RemoteTransport(false)), SocketCreator("data", Frame.Heartbeat), FailingCreator()))
    assertThrows<CreatorException> { registry.awaitTransport(lifetime) }
  }

  @Test
  fun `past the connect timeout the call fails`() = runBlocking<Unit> {
    // A 300 ms connect timeout with only a silent peer makes the call fail with
    // IllegalStateException instead of CreatorException.
    TimeoutSettings.connectTimeout.value = 300.milliseconds
    val registry = TransportCreatorRegistry(lifetime).apply { addCreator(SocketCreator("silent", null)) }
    assertThrows<IllegalStateException> { registry.awaitTransport(lifetime) }
  }

  @Test
  fun `creators are filtered by transport type`() {
    // awaitTransport is never called here, so no sockets are opened.
    val socket = SocketCreator("socket", null)
    val turn = SocketCreator("turn", null, TransportType.TURN)
    val registry = TransportCreatorRegistry(lifetime).apply {
      addCreator(socket)
      addCreators(listOf(turn, FailingCreator()))
    }

    // Creators from addCreator and addCreators are both found, and each lookup returns only the
    // creators of its type.
    assertEquals(listOf(turn), registry.getCreatorsByType(TransportType.TURN))
    assertEquals(listOf(socket), registry.getCreatorsByType(TransportType.SOCKET))
    assertTrue(registry.getCreatorsByType(TransportType.QUIC).single() is FailingCreator)
  }
}
