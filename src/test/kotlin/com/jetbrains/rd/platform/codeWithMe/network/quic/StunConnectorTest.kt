/*
 * Tests StunConnector.getStunnedAddress on loopback. Against a real STUN server, it must return
 * the wrapped socket's own address. Against a port with no server, it must return null once the
 * given timeout passes.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.jetbrains.rd.platform.codeWithMe.network.Coturn
import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.DatagramSocket
import java.net.InetAddress
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class StunConnectorTest {
  private val lifetime = LifetimeDefinition()
  private val socket = DatagramSocketWrapper(lifetime, DatagramSocket(0, InetAddress.getLoopbackAddress()))

  @AfterEach
  fun stop() = lifetime.terminate()

  @Test
  fun `the STUN server reports the socket's own address`() = runBlocking {
    Coturn().use { coturn ->
      val servers = listOf(StunTurnUrl(StunTurnUrl.Protocol.STUN, "127.0.0.1", coturn.port))

      // With no address translation on loopback, the address the server reports is exactly the
      // socket's local address.
      assertEquals(socket.localAddress, StunConnector.getStunnedAddress(lifetime, servers, socket))
    }
  }

  @Test
  fun `no answer within the timeout gives null`() = runBlocking {
    // Bound and closed at once, so nothing listens on this port.
    val silentPort = DatagramSocket(0, InetAddress.getLoopbackAddress()).use { it.localPort }
    val servers = listOf(StunTurnUrl(StunTurnUrl.Protocol.STUN, "127.0.0.1", silentPort))

    // A 500 ms timeout keeps the null case short.
    assertNull(StunConnector.getStunnedAddress(lifetime, servers, socket, Duration.ofMillis(500)))
  }
}
