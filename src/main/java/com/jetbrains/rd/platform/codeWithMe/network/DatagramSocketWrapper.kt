/*
 * Shares one DatagramSocket among many listeners: handlers advised for a sender address get that
 * sender's payloads, and the rest go to catch-all handlers. Each registration is tied to the
 * caller's lifetime and drops out when that lifetime ends. Ending the wrapper's own lifetime
 * closes the socket, which unblocks the receive loop so its thread can be joined.
 */
package com.jetbrains.rd.platform.codeWithMe.network

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * [IDatagramSocketWrapper] over a [DatagramSocket]: one thread receives the datagrams until [lifetime] ends
 * and hands each to the handlers of its sender's address, or else to the handlers of the remaining packets.
 */
class DatagramSocketWrapper(private val lifetime: Lifetime, private val socket: DatagramSocket) : IDatagramSocketWrapper {
  /**
   * A list is created the first time an address is advised and then stays in the map, only
   * emptied; copy-on-write lists let the receiver thread iterate while handlers come and go.
   */
  private val specificHandlers = ConcurrentHashMap<InetSocketAddress, CopyOnWriteArrayList<(ByteArray) -> Unit>>()
  private val remainingHandlers = CopyOnWriteArrayList<(InetSocketAddress, ByteArray) -> Unit>()

  override val localAddress: InetSocketAddress?
    get() = socket.localSocketAddress as InetSocketAddress?

  init {
    // The thread starts in the constructor, so a datagram that arrives before any handler is
    // advised reaches no one and is dropped.
    val receiver = thread(isDaemon = true, name = "Datagram receiver $localAddress") { receive() }
    lifetime.onTermination {
      // Closing first makes the blocked socket.receive throw, which ends the loop so that the join
      // can return.
      socket.close()
      ThreadUtil.gracefullyJoinThread(receiver)
    }
  }

  override fun send(bytes: ByteArray, address: InetSocketAddress) = socket.send(DatagramPacket(bytes, bytes.size, address))

  override fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit) {
    val handlers = specificHandlers.computeIfAbsent(address) { CopyOnWriteArrayList() }
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }

  override fun adviseOnRemainingPackets(lifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit) {
    remainingHandlers.add(handler)
    lifetime.onTermination { remainingHandlers.remove(handler) }
  }

  private fun receive() {
    val packet = DatagramPacket(ByteArray(MAX_DATAGRAM_SIZE), MAX_DATAGRAM_SIZE)
    while (lifetime.isAlive) {
      try {
        // Reset before each call, because receive shrinks the packet length to the size of the
        // previous datagram.
        packet.setLength(MAX_DATAGRAM_SIZE)
        socket.receive(packet)
      }
      catch (e: Exception) {
        // After termination the exception from the closed socket is expected and is not logged.
        if (lifetime.isAlive) logger.warn("Datagram socket $localAddress stopped receiving", e)
        break
      }
      val sender = packet.socketAddress as InetSocketAddress
      // Copies the payload, because the same buffer is reused for the next datagram; a 5-byte
      // datagram yields a 5-byte array.
      val bytes = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
      val handlers = specificHandlers[sender]
      // A sender whose list became empty, for example after all its lifetimes ended, falls back to
      // the remaining-packet handlers.
      if (!handlers.isNullOrEmpty()) {
        handlers.forEach { it(bytes) }
      }
      else {
        remainingHandlers.forEach { it(sender, bytes) }
      }
    }
  }

  companion object {
    /**
     * Receive buffer size; DatagramSocket.receive truncates any datagram longer than this.
     */
    private const val MAX_DATAGRAM_SIZE = 65536
    private val logger = Logger.getInstance(DatagramSocketWrapper::class.java)
  }
}
