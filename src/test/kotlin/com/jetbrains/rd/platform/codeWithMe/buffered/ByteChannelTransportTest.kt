/*
 * Tests the byte-channel frame transport over a loopback socket pair that each test instance sets
 * up. Every frame kind must arrive in send order in both directions, a 100,000-byte data frame
 * included, and closing one peer must close the other side. A direct receive must read one frame
 * and refuse a frame length that is out of bounds.
 */
package com.jetbrains.rd.platform.codeWithMe.buffered

import com.jetbrains.rd.platform.codeWithMe.buffered.protocol.frames.Frame
import com.jetbrains.rd.platform.codeWithMe.buffered.protocol.frames.RemoteTransport
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ByteChannelTransportTest {
  private val lifetime = LifetimeDefinition()
  /**
   * Port 0 lets the system pick a free port; the blocking accept returns the connection the client
   * has just opened.
   */
  private val server = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
  private val client = SocketChannel.open(server.localAddress)
  private val accepted = server.accept()

  @AfterEach
  fun stop() {
    lifetime.terminate()
    listOf(client, accepted, server).forEach { it.close() }
  }

  /**
   * Subscribes before start, so no early frame is missed; each frame is queued for the test
   * thread.
   */
  private fun ByteChannelTransport.received(): LinkedBlockingQueue<Frame> =
    LinkedBlockingQueue<Frame>().also { queue -> adviseFrames(lifetime) { queue.add(it) } }

  /**
   * Returns null after ten seconds without a frame, which makes the callers' cast or equality
   * check fail.
   */
  private fun LinkedBlockingQueue<Frame>.next() = poll(10, TimeUnit.SECONDS)

  private fun assertKinds(queue: LinkedBlockingQueue<Frame>, bytes: ByteArray) {
    assertArrayEquals(bytes, (queue.next() as Frame.Data).bytes)
    assertEquals(Frame.Heartbeat, queue.next())
    assertEquals(RemoteTransport(true), queue.next())
    assertEquals(RemoteTransport(false), queue.next())
  }

  @Test
  fun `two transports exchange every frame kind both ways, a second start fails, and a closed peer ends the reader`() {
    val left = ByteChannelTransport(lifetime, "left", client)
    val right = ByteChannelTransport(lifetime, "right", accepted)
    val leftFrames = left.received()
    val rightFrames = right.received()
    left.start()
    right.start()
    assertThrows<IllegalStateException> { left.start() }

    // Each byte of the large frame is its index wrapped to a byte, so a lost or misordered chunk
    // would not compare equal.
    for ((transport, bytes) in listOf(left to byteArrayOf(1, 2, 3), right to ByteArray(100_000) { it.toByte() })) {
      listOf(Frame.Data(bytes), Frame.Heartbeat, RemoteTransport(true), RemoteTransport(false)).forEach(transport::send)
    }

    assertKinds(rightFrames, byteArrayOf(1, 2, 3))
    assertKinds(leftFrames, ByteArray(100_000) { it.toByte() })

    client.close()
    // Gives the reader time to see the end of the stream and close the accepted socket.
    Thread.sleep(1500)
    assertFalse(accepted.isOpen)
  }

  @Test
  fun `receive reads one frame when no reader runs, and a frame length out of bounds is an error`() = runBlocking<Unit> {
    val transport = ByteChannelTransport(lifetime, "receiver", accepted)
    ByteChannelTransport(lifetime, "sender", client).send(RemoteTransport(true))

    // With no reader started, receive reads the frame straight from the socket.
    assertEquals(RemoteTransport(true), transport.receive())

    // ByteBuffer writes the int big-endian, and flip limits the buffer to those four bytes, so
    // exactly the length is sent.
    client.write(ByteBuffer.allocate(4).putInt(-1).flip())
    // A negative length must be refused, and so must 300,000,001 below.
    assertThrows<IllegalStateException> { transport.receive() }
    client.write(ByteBuffer.allocate(4).putInt(300_000_001).flip())
    assertThrows<IllegalStateException> { transport.receive() }
  }
}
