/*
 * Tests TurnClient's keep-alive in two ways: the client's own loop against a real TURN server, and
 * KeepAliveLoop run directly inside a bounded coroutine for several rounds. LoggedErrors collects
 * what TurnClient's logger reports as errors, and each test asserts that it is empty or holds only
 * TurnError failures. The server is started with --max-allocate-lifetime=2, so allocations expire
 * within the time a test waits.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.jetbrains.rd.platform.codeWithMe.LoggedErrors
import com.jetbrains.rd.platform.codeWithMe.network.Coturn
import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.waitFor
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.logging.LogRecord
import kotlin.random.Random
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.ice4j.Transport
import org.ice4j.TransportAddress
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class KeepAliveLoopTest {
  private val lifetime = LifetimeDefinition()
  private val loopback = InetAddress.getLoopbackAddress()
  private val socket = DatagramSocketWrapper(lifetime, DatagramSocket(0, loopback))
  /**
   * Collects error records from TurnClient's logger; stop() closes it.
   */
  private val errors = LoggedErrors(TurnClient::class.java.name)

  @AfterEach
  fun stop() {
    lifetime.terminate()
    errors.close()
  }


  @Test
  fun `the loop refreshes the allocation and renews the channel binding`() {
    Coturn("--max-allocate-lifetime=2").use { coturn ->
      DatagramSocket(0, loopback).use { peer ->
        val client = TurnClient(lifetime, socket, coturn.address, refreshDelay = 200.milliseconds, channelLifetime = 2.seconds)
        val allocation = client.allocate()
        client.channelBind(0x4000.toChar(), TransportAddress(peer.localSocketAddress as InetSocketAddress, Transport.UDP))
        // The expiry and the binding object are taken before any refresh; a renewal shows up as a
        // later expiry and a different object for the same channel.
        val firstExpiry = allocation.expiresAtMillis
        val firstBinding = client.socket.peersByChannel.getValue(0x4000.toChar())

        // The binding is compared by identity, because a renewed binding is a new object.
        waitFor { allocation.expiresAtMillis > firstExpiry && client.socket.peersByChannel[0x4000.toChar()] !== firstBinding }

        // The client's loop is still running after the renewals, and nothing was logged as an
        // error.
        assertTrue(client.isKeepAliveThreadRunning.get())
        assertEquals(emptyList<LogRecord>(), errors.records)
      }
    }
  }

  @Test
  fun `a round without an allocation does nothing`() = runBlocking {
    DatagramSocket(0, loopback).use { server ->
      server.soTimeout = 100
      // allocate() is never called, so the client has no allocation.
      val client = TurnClient(lifetime, socket, server.localSocketAddress as InetSocketAddress)

      // Stopped after 500 ms, which is about ten rounds at 50 ms.
      withTimeoutOrNull(500) { KeepAliveLoop(client, lifetime, 50.milliseconds).run() }

      // The server never got a packet, and the client still has no allocation.
      assertThrows<SocketTimeoutException> { server.receive(DatagramPacket(ByteArray(512), 512)) }
      assertNull(client.activeAllocationOrNull)
      assertEquals(emptyList<LogRecord>(), errors.records)
    }
  }

  @Test
  fun `a refused refresh is logged and the loop goes on`() = runBlocking {
    Coturn("--max-allocate-lifetime=2").use { coturn ->
      // the client's own loop waits, the test runs one instead
      val client = TurnClient(lifetime, socket, coturn.address, refreshDelay = 1.hours)
      // The allocation is made while the server still keeps it.
      client.allocate()
      // the allocation is deleted behind the client's back; the server ends it at its next second
      val deleted = LinkedBlockingQueue<Message>()
      // Collects the server's answers to the request sent next.
      socket.adviseOnSpecificAddressPackets(lifetime, coturn.address) { deleted.add(Message.decode(it, 0, it.size)) }
      // A refresh with lifetime 0 asks the server to delete the allocation; it carries a random
      // 12-byte transaction id and is encoded without a key.
      socket.send(MessageFactory.createRefreshRequest(0).apply { transactionID = Random.nextBytes(12) }.encode(null), coturn.address)
      // A REFRESH_RESPONSE confirms that the server accepted the deletion.
      assertEquals(Message.REFRESH_RESPONSE, deleted.poll(5, TimeUnit.SECONDS)!!.messageType)
      // Gives the server time to drop the allocation.
      delay(2000)

      // 1.5 s at 200 ms per round gives the loop several refreshes to try.
      withTimeoutOrNull(1500) { KeepAliveLoop(client, lifetime, 200.milliseconds).run() }

      // At least two refusals are logged, so the loop went on after the first one, and each logged
      // error is a TurnError.
      assertTrue(errors.records.size >= 2)
      assertTrue(errors.records.all { it.thrown is TurnError })
    }
  }
}
