package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.ice4j.TransportAddress
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.ErrorCodeAttribute
import org.ice4j.attribute.LifetimeAttribute
import org.ice4j.attribute.XorRelayedAddressAttribute
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.message.Request

/**
 * A client of one TURN server over a datagram socket: it allocates a relayed address, binds channels to peers,
 * and keeps both alive with its [KeepAliveLoop] until [lifetime] ends.
 */
class TurnClient(
  private val lifetime: Lifetime,
  datagramSocket: IDatagramSocketWrapper,
  private val server: InetSocketAddress,
  private val refreshDelay: Duration = 30.seconds,
  private val channelLifetime: Duration = 10.minutes,
) {
  val socket = TurnSocket(datagramSocket)
  val isKeepAliveThreadRunning = AtomicBoolean(false)

  @Volatile
  var activeAllocationOrNull: Allocation? = null
    private set

  /**
   * Keyed by ByteBuffer because arrays compare by identity, while two wraps of the same 12 bytes
   * are equal.
   */
  private val pendingRequests = ConcurrentHashMap<ByteBuffer, CompletableFuture<Message>>()

  init {
    // Only packets from the server get here, and channel data is skipped.
    datagramSocket.adviseOnSpecificAddressPackets(lifetime, server) { bytes ->
      // channel data starts with the bits 01, STUN messages with 00
      if (bytes[0].toInt() and 0xc0 == 0) {
        val message = Message.decode(bytes, 0, bytes.size)
        // A response with no waiting request is dropped, such as one that arrives after its
        // timeout.
        pendingRequests.remove(ByteBuffer.wrap(message.transactionID))?.complete(message)
      }
    }
  }

  /**
   * Allocates a relayed address and starts the keep-alive loop once.
   */
  fun allocate(): Allocation {
    // Throws TurnError on an error response and TimeoutException after five seconds without a
    // reply.
    val response = request(MessageFactory.createAllocateRequest(UDP_PROTOCOL, false))
    // The relayed address is XOR-encoded, so decoding it needs the response's transaction id.
    val relayedAddress = (response.getAttribute(Attribute.XOR_RELAYED_ADDRESS) as XorRelayedAddressAttribute).getAddress(response.transactionID)
    val allocation = Allocation(relayedAddress, lifetime)
    allocation.grant(grantedLifetime(response))
    activeAllocationOrNull = allocation
    // A second allocate replaces the published allocation but never starts a second loop.
    if (isKeepAliveThreadRunning.compareAndSet(false, true)) {
      lifetime.coroutineScope.launch(Dispatchers.IO) { KeepAliveLoop(this@TurnClient, lifetime, refreshDelay).run() }
    }
    return allocation
  }

  /**
   * Refreshes the allocation and takes the lifetime the server grants.
   */
  fun refreshAllocation() {
    // Before the first allocate there is nothing to refresh.
    val allocation = activeAllocationOrNull ?: return
    // If the refresh fails, it throws and the old expiry stays.
    allocation.grant(grantedLifetime(request(MessageFactory.createRefreshRequest())))
  }

  /**
   * The peer is recorded only after the server accepts the binding. Binding the same channel again
   * replaces its peer and restarts its refresh time.
   */
  fun channelBind(channelNumber: Char, peer: TransportAddress) {
    val transactionId = newTransactionId()
    request(MessageFactory.createChannelBindRequest(channelNumber, peer, transactionId))
    socket.peersByChannel[channelNumber] = BoundPeer(channelNumber, peer, channelLifetime)
  }

  private fun grantedLifetime(response: Message) = (response.getAttribute(Attribute.LIFETIME) as LifetimeAttribute).lifetime

  /**
   * Blocks the caller until a reply or timeout. The future is registered before sending, so a fast
   * reply is not lost.
   */
  private fun request(request: Request): Message {
    if (request.transactionID == null) request.transactionID = newTransactionId()
    val response = CompletableFuture<Message>()
    val key = ByteBuffer.wrap(request.transactionID)
    pendingRequests[key] = response
    try {
      socket.datagramSocket.send(request.encode(null), server)
      val message = response.get(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
      if (Message.isErrorResponseType(message.messageType)) {
        // An error response without ERROR-CODE gives code 0 and a null reason.
        val error = message.getAttribute(Attribute.ERROR_CODE) as ErrorCodeAttribute?
        throw TurnError(error?.errorCode?.code ?: 0, error?.reasonPhrase)
      }
      return message
    }
    finally {
      // Removed in every case, so a timed-out id does not stay in the map.
      pendingRequests.remove(key)
    }
  }

  /**
   * STUN transaction ids are 12 bytes long.
   */
  private fun newTransactionId() = ByteArray(12).also { random.nextBytes(it) }

  /**
   * The socket of the client, with the peers bound to its channels.
   */
  class TurnSocket(val datagramSocket: IDatagramSocketWrapper) {
    val peersByChannel: MutableMap<Char, BoundPeer> = ConcurrentHashMap()
  }

  /**
   * A relayed address; it needs a refresh once most of the lifetime the server granted is spent.
   */
  class Allocation(val relayedAddress: TransportAddress, val lifetime: Lifetime) {
    @Volatile
    var expiresAtMillis = 0L
      private set

    /**
     * Zero until the first grant, so a new allocation reads as due for refresh.
     */
    @Volatile
    private var refreshAtMillis = 0L

    val isRefreshRequired: Boolean
      get() = System.currentTimeMillis() >= refreshAtMillis

    /**
     * The Long multiply keeps large lifetimes from overflowing Int. For example, 600 s granted
     * expires after 600000 ms and is due for refresh after 300000 ms.
     */
    internal fun grant(seconds: Int) {
      val now = System.currentTimeMillis()
      expiresAtMillis = now + seconds * 1000L
      refreshAtMillis = now + seconds * 500L
    }
  }

  /**
   * A peer bound to a channel; the binding needs a refresh once half of its lifetime is spent.
   */
  class BoundPeer(val channelNumber: Char, val peerAddress: InetSocketAddress, bindingLifetime: Duration) {
    /**
     * Fixed at construction: a 10-minute binding is due for refresh after 5 minutes.
     */
    private val refreshAtMillis = System.currentTimeMillis() + bindingLifetime.inWholeMilliseconds / 2

    val isRefreshRequired: Boolean
      get() = System.currentTimeMillis() >= refreshAtMillis
  }

  companion object {
    private const val REQUEST_TIMEOUT_SECONDS = 5L
    /**
     * 17 is the IP protocol number of UDP.
     */
    private const val UDP_PROTOCOL: Byte = 17
    private val random = SecureRandom()

    val logger: Logger = Logger.getInstance(TurnClient::class.java)
  }
}
