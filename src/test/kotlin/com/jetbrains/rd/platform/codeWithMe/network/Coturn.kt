/*
 * Starts a TURN server process on a free loopback UDP port and blocks in init until it answers a
 * binding request, so tests can use it right away; close stops the process and waits for it to
 * exit.
 */
package com.jetbrains.rd.platform.codeWithMe.network

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException

/**
 * Debian's coturn, a real STUN and TURN server, on a free loopback port without authentication.
 */
class Coturn(vararg extraArguments: String) : AutoCloseable {
  /**
   * A free UDP port, found by binding a socket to port 0 and closing it again.
   */
  val port: Int = DatagramSocket(0, InetAddress.getLoopbackAddress()).use { it.localPort }
  val address = InetSocketAddress(InetAddress.getLoopbackAddress(), port)

  /**
   * Server output is merged and discarded, so nothing is kept of its log.
   */
  private val process = ProcessBuilder(
    "turnserver", "-n", "--no-auth", "--listening-ip=127.0.0.1", "--relay-ip=127.0.0.1", "--listening-port=$port",
    "--no-tls", "--no-dtls", "--no-tcp", "--no-cli", "--relay-threads=1", "--allow-loopback-peers", "--log-file=stdout",
    *extraArguments,
  ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()

  init {
    // a binding request (type 1, no attributes) is answered once the server listens
    DatagramSocket(0, InetAddress.getLoopbackAddress()).use { socket ->
      socket.soTimeout = 200
      // Only the type byte is set; every other byte stays zero.
      val request = ByteArray(20).also { it[1] = 1 }
      // Up to 50 tries at 200 ms each, about 10 s in total, before giving up.
      repeat(50) {
        socket.send(DatagramPacket(request, request.size, InetAddress.getLoopbackAddress(), port))
        try {
          socket.receive(DatagramPacket(ByteArray(512), 512))
          // Any reply ends the wait; its content is not checked.
          return@use
        }
        catch (_: SocketTimeoutException) {
        }
      }
      // The process is stopped before the error, so a failed start leaves no server running.
      close()
      error("turnserver did not answer on port $port")
    }
  }

  override fun close() {
    process.destroy()
    process.waitFor()
  }
}
