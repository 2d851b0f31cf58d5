/*
 * Tests the buffered byte channel over a loopback socket pair, and the Boolean filter collector.
 */
package com.jetbrains.rd.platform.codeWithMe.buffered

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class BufferedByteChannelTest {
  @Test
  fun `writes are queued and flushed to the peer in order, and refused after the lifetime ends`() {
    val lifetime = LifetimeDefinition()
    ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)).use { server ->
      val client = SocketChannel.open(server.localAddress)
      val peer = server.accept()
      val channel = BufferedByteChannel(lifetime, "buffered", client, 20.milliseconds)

      // Position 1 leaves three bytes, 1, 2 and 3; write must report 3 and consume all of them.
      val source = ByteBuffer.wrap(byteArrayOf(0, 1, 2, 3)).position(1)
      assertEquals(3, channel.write(source))
      assertEquals(0, source.remaining())
      // Changing the source after the write must not change what the peer receives, so the channel
      // must hold its own copy of the bytes.
      source.rewind().put(1, 9)
      assertEquals(2, channel.write(ByteBuffer.wrap(byteArrayOf(4, 5))))

      val received = ByteBuffer.allocate(5)
      // A socket read may return fewer bytes than asked for, so the loop keeps reading until all
      // five have arrived.
      while (received.hasRemaining()) peer.read(received)
      assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5), received.array())

      peer.write(ByteBuffer.wrap(byteArrayOf(7)))
      val read = ByteBuffer.allocate(1)
      // Reads pass through: the byte the peer wrote is read back from the channel.
      assertEquals(1, channel.read(read))
      assertEquals(7, read.get(0).toInt())

      lifetime.terminate()
      // Once the lifetime has ended, write must throw instead of queueing.
      assertThrows<ClosedChannelException> { channel.write(ByteBuffer.wrap(byteArrayOf(6))) }
      listOf(client, peer).forEach { it.close() }
    }
  }

  @Test
  fun `the filter collector passes on only false values`() = runBlocking {
    val passed = mutableListOf<Boolean>()
    // Of true, false, true, false, only the two false values may reach the callback.
    flowOf(true, false, true, false).collect(BooleanFilterCollector { passed += it })
    assertEquals(listOf(false, false), passed)
  }
}
