/*
 * Checks DatagramSocketWrapper's routing. A datagram from an address with its own handler goes
 * only to that handler, and a datagram from any other sender goes to the remaining-packets handler
 * together with the sender's address. Handlers put what they get into queues, so the test can wait
 * for each result with a timeout.
 */
package com.jetbrains.rd.platform.codeWithMe.network

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class DatagramSocketWrapperTest {
  @Test
  fun `a datagram goes to the handler of its sender, else to the remaining handler`() {
    val lifetime = LifetimeDefinition()
    val loopback = InetAddress.getLoopbackAddress()
    val wrapper = DatagramSocketWrapper(lifetime, DatagramSocket(0, loopback))
    val advised = DatagramSocket(0, loopback)
    val other = DatagramSocket(0, loopback)
    val specific = LinkedBlockingQueue<ByteArray>()
    val remaining = LinkedBlockingQueue<Pair<InetSocketAddress, ByteArray>>()
    // Handler for datagrams from the advised socket's address only.
    wrapper.adviseOnSpecificAddressPackets(lifetime, advised.localSocketAddress as InetSocketAddress) { specific.add(it) }
    // Catch-all handler, which also receives the sender's address.
    wrapper.adviseOnRemainingPackets(lifetime) { address, bytes -> remaining.add(address to bytes) }

    advised.send(DatagramPacket(byteArrayOf(1, 2), 2, wrapper.localAddress))
    other.send(DatagramPacket(byteArrayOf(3), 1, wrapper.localAddress))

    assertArrayEquals(byteArrayOf(1, 2), specific.poll(5, TimeUnit.SECONDS))
    // The datagram from the unadvised socket arrives here with that socket's own address.
    val (address, bytes) = remaining.poll(5, TimeUnit.SECONDS)!!
    assertEquals(other.localSocketAddress, address)
    assertArrayEquals(byteArrayOf(3), bytes)
    // The second datagram must not also have reached the specific handler.
    assertNull(specific.poll(100, TimeUnit.MILLISECONDS))

    // Terminating the lifetime ends the wrapper; the two sending sockets are closed by hand.
    lifetime.terminate()
    listOf(advised, other).forEach { it.close() }
  }
}
