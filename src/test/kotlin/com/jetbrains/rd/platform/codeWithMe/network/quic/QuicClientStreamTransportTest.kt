/*
 * Tests QuicClientStreamTransport over loopback against a peer that drives the quiche library
 * directly through its native bindings. The peer runs a manual loop: it lets quiche handle timers,
 * sends every pending packet, waits briefly for one datagram, feeds it in and collects bytes from
 * readable streams. Tests call pumpUntil, so the peer side only moves while a test waits for some
 * condition on the transport. One test exchanges data and closes on the peer's fin; the other
 * sends to a port with no listener and expects a QuicTimeoutException.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.jetbrains.quiche.stubs.quiche_recv_info
import com.jetbrains.quiche.stubs.quiche_send_info
import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.state.ClosedStatus
import com.jetbrains.rd.platform.codeWithMe.state.ConnectedState
import com.jetbrains.rd.platform.codeWithMe.state.ConnectionError
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.coroutines.nextValue
import com.sun.jna.Memory
import com.sun.jna.ptr.LongByReference
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class QuicClientStreamTransportTest {
  private val lifetime = LifetimeDefinition()
  private val loopback = InetAddress.getLoopbackAddress()
  /**
   * The socket under test; the peer sends its packets to this address.
   */
  private val socket = DatagramSocketWrapper(lifetime, DatagramSocket(0, loopback))
  private val library = Quiche.library

  @AfterEach
  fun stop() = lifetime.terminate()

  // drives the library directly, the way a server does
  private inner class Peer : AutoCloseable {
    // The 20 ms receive timeout keeps each pump round short, so pumpUntil re-checks its condition
    // often.
    private val peerSocket = DatagramSocket(0, loopback).apply { soTimeout = 20 }
    val address = peerSocket.localSocketAddress as InetSocketAddress
    // The peer's own address and the transport's, both in the native form quiche takes.
    private val local = address.quicheSockAddr
    private val remote = socket.localAddress!!.quicheSockAddr
    // One 64 KiB buffer serves both outgoing packets and stream reads.
    private val buffer = ByteBuffer.allocate(65536)
    // Created once per Peer and freed in close().
    val connection = library.quiche_connect(
      "client", ByteArray(16), QuicheCommon.toNativeSize(16), local.quicheSockAddr, local.nativeSize,
      remote.quicheSockAddr, remote.nativeSize, QuicheConfig().apply { setCommonSensibleOptions(Duration.ofSeconds(5)) }.pointer)
    val received = ByteArrayOutputStream()

    private fun pump() {
      // Called every round whether or not a timer is due, so no deadline has to be tracked here.
      library.quiche_conn_on_timeout(connection)
      while (true) {
        // Each non-negative size is one packet, sent on to the transport; a negative size ends the
        // loop.
        val size = library.quiche_conn_send(connection, buffer, QuicheCommon.toNativeSize(buffer.capacity()), quiche_send_info(Memory(512))).toLong()
        if (size < 0) break
        peerSocket.send(DatagramPacket(buffer.array(), size.toInt(), socket.localAddress))
      }
      val packet = DatagramPacket(ByteArray(65536), 65536)
      try {
        peerSocket.receive(packet)
      }
      catch (_: SocketTimeoutException) {
        // No datagram within 20 ms ends this round.
        return
      }
      // The receive info names the transport as the sender and the peer as the receiver.
      val info = quiche_recv_info(remote.quicheSockAddr, remote.size(), local.quicheSockAddr, local.size())
      library.quiche_conn_recv(connection, ByteBuffer.wrap(packet.data), QuicheCommon.toNativeSize(packet.length), info)
      val streams = library.quiche_conn_readable(connection)
      val streamId = LongByReference()
      // Each readable stream is drained once per round into received; the fin flag lands in a
      // throwaway one-byte buffer.
      while (QuicheCommon.toBoolean(library.quiche_stream_iter_next(streams, streamId))) {
        val size = library.quiche_conn_stream_recv(connection, streamId.value, buffer, QuicheCommon.toNativeSize(buffer.capacity()), ByteBuffer.allocate(1))
        received.write(buffer.array(), 0, size.toInt())
      }
      // The stream iterator is native memory and is freed after every round.
      library.quiche_stream_iter_free(streams)
    }

    fun pumpUntil(condition: () -> Boolean) {
      // Each call gets 10 seconds; after that check throws IllegalStateException "peer timed out".
      val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
      while (!condition()) {
        check(System.nanoTime() < deadline) { "peer timed out" }
        pump()
      }
    }

    fun isClosed() = QuicheCommon.toBoolean(library.quiche_conn_is_closed(connection))

    override fun close() {
      // The native connection is freed before the socket is closed.
      library.quiche_conn_free(connection)
      peerSocket.close()
    }
  }

  @Test
  fun `the transport connects, carries stream bytes both ways and closes on the peer's fin`() {
    Peer().use { peer ->
      val transport = QuicClientStreamTransport(lifetime, socket, peer.address, "peer", Duration.ofSeconds(5))
      // The handshake only moves while the peer pumps, so the wait for ConnectedState is done
      // through the peer.
      peer.pumpUntil { transport.connected.value == ConnectedState }

      transport.toSendQueue.add("hello".toByteArray())
      // The queued bytes are sent once the wakeup entry arrives.
      transport.wakeupQueue.add(true)
      peer.pumpUntil { peer.received.toString() == "hello" }

      val reply = "world".toByteArray()
      // The reply goes out with fin set, so data and end of stream arrive together; the transport
      // is then expected to close, and the peer's connection to close with it.
      library.quiche_conn_stream_send(peer.connection, 4L, reply, QuicheCommon.toNativeSize(reply.size), QuicheCommon.toByte(true))
      peer.pumpUntil { transport.connected.value == ClosedStatus && peer.isClosed() }

      // The reply stays in receivedQueue after the transport has closed.
      assertEquals("world", String(transport.receivedQueue.poll(5, TimeUnit.SECONDS)))
    }
  }

  @Test
  fun `a silent peer ends in a timeout error`() = runBlocking {
    // Bound and closed at once, so nothing answers on this address.
    val silent = DatagramSocket(0, loopback).use { it.localSocketAddress as InetSocketAddress }
    // A 300 ms timeout keeps the wait for the error short.
    val transport = QuicClientStreamTransport(lifetime, socket, silent, "silent", Duration.ofMillis(300))

    // nextValue suspends until the first ConnectionError state; the outer 10 s cap stops the test
    // from hanging.
    val state = withTimeout(10_000) { transport.connected.nextValue { it is ConnectionError } }

    assertTrue((state as ConnectionError).error is QuicTimeoutException)
  }
}
