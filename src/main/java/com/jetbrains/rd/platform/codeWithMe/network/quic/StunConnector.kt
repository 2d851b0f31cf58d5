/*
 * Finds the public address and port that STUN servers see for a datagram socket, and keeps that
 * mapping open. For each server, maintainStunServerConnection starts a daemon thread that resolves
 * the server, subscribes to packets from it through addStunPacketsHandler, and resends a Binding
 * Request every pingDelay until its lifetime ends. getStunnedAddress runs one such connection per
 * server under a nested lifetime, returns the first reported address (or null on timeout or
 * failure), and then ends that lifetime. Log texts and thread names come from decryptString, which
 * reads a table built by unpackStrings when the object initializes; timestamps come from the
 * reflective timeSource.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.util.text.Formats
import com.jetbrains.codeWithMe.model.ModelAccess
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import de.javawi.jstun.attribute.ChangeRequest
import de.javawi.jstun.attribute.MappedAddress
import de.javawi.jstun.attribute.MessageAttributeInterface
import de.javawi.jstun.header.MessageHeader
import de.javawi.jstun.header.MessageHeaderInterface
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.time.withTimeout

/**
 * Properties initialize top to bottom on first access, so stringKeyTable, packedStrings and
 * decodedStrings are all ready before any public method runs.
 */
object StunConnector {
  // Key chosen by the first character of an encoded string
  private val stringKeyTable = intArrayOf(
    124, 89, 169, 102, 214, 184, 207, 144, 64, 185,
    220, 58, 30, 196, 98, 110, 95, 178, 142, 242,
    119, 45, 94, 4, 86, 125, 83, 231, 1, 81,
    26, 31, 224, 37, 109, 179, 171, 229, 93, 17,
    241, 210, 103, 21, 42, 114, 167, 219, 27, 7,
    156, 209, 121, 173, 201, 128, 14, 160, 101, 145,
    199, 111, 131, 112, 203, 67, 29, 85, 23, 28,
    78, 205, 6, 238, 212, 244, 88, 195, 255, 252,
    226, 152, 132, 222, 100, 65, 158, 153, 123, 217,
    47, 82, 138, 96, 181, 221, 239, 72, 70, 197,
    159, 172, 155, 190, 84, 79, 87, 115, 161, 215,
    250, 40, 165, 11, 140, 216, 139, 10, 74, 92,
    134, 38, 243, 200, 254, 151, 59, 192, 25, 236,
    35, 223, 143, 104, 63, 20, 218, 225, 66, 48,
    126, 177, 107, 24, 127, 77, 129, 146, 232, 253,
    3, 57, 183, 61, 251, 163, 174, 136, 43, 246,
    97, 154, 106, 228, 191, 245, 56, 9, 180, 186,
    12, 248, 240, 202, 22, 8, 182, 73, 230, 237,
    62, 2, 133, 233, 44, 13, 164, 50, 117, 19,
    91, 113, 188, 198, 75, 208, 54, 149, 247, 32,
    68, 189, 80, 49, 120, 176, 234, 147, 227, 15,
    168, 135, 249, 108, 116, 193, 0, 213, 150, 53,
    16, 46, 55, 187, 211, 204, 122, 148, 99, 118,
    18, 51, 235, 170, 137, 141, 157, 34, 175, 71,
    33, 130, 5, 194, 162, 41, 105, 36, 76, 39,
    166, 69, 60, 52, 90, 206,
  )
  /**
   * Filled once at initialization; decryptString reads slots of this 36-entry table by index.
   */
  private val packedStrings: Array<String?> = unpackStrings()
  /**
   * Cache parallel to packedStrings with the same 36 slots, filled lazily so that each slot is
   * decoded at most once.
   */
  private val decodedStrings = arrayOfNulls<String>(36)
  private val logger = Logger.getInstance(StunConnector::class.java)

  /**
   * Tries to reach dynamically assigned IP and port of the passed [socket] via STUN
   * and then maintains connection via pings in a separate daemon thread
   */
  fun maintainStunServerConnection(
    lifetime: Lifetime,
    socket: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    pingDelay: Duration = Duration.ofSeconds(1),
  ): CompletableFuture<InetSocketAddress> {
    // Completed by the packet handler with the first mapped address. Later calls to complete
    // return false and change nothing.
    val future = CompletableFuture<InetSocketAddress>()
    // The local address is part of the name so that threads for different servers can be told
    // apart, and the name is reused as a log prefix.
    val threadName = decryptString(904153974, -904135951, -904142944) + socket.localAddress
    // A daemon thread, so a ping loop left running does not keep the JVM alive.
    val thread = thread(isDaemon = true, name = threadName) {
      try {
        logger.info(decryptString(-572612554, -572604860, 572601582) + stunTurnUrl)
        // Name resolution happens inside the thread. A lookup failure reaches the Throwable catch
        // and completes the future exceptionally.
        val stunAddress = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)

        // The lifetime may end while the name resolves. Returning here registers no handler and
        // leaves the future uncompleted.
        if (lifetime.isNotAlive) {
          logger.debug(threadName + decryptString(-572612553, 572589570, 572601582))
          return@thread
        }

        // The handler is registered before the first send so the reply to the first request cannot
        // be missed. It lives as long as the same lifetime.
        addStunPacketsHandler(lifetime, socket, stunTurnUrl) { address ->
          future.complete(address)
        }

        // Built once, and the same bytes are resent on every loop pass.
        val stunPacket = MessageHeader(MessageHeaderInterface.MessageHeaderType.BindingRequest).apply {
          addMessageAttribute(ChangeRequest())
        }
        val stunBytes = stunPacket.bytes

        // Thread.interrupted also clears the flag. An interrupt that arrives during sleep surfaces
        // as InterruptedException instead.
        while (lifetime.isAlive && !Thread.interrupted()) {
          if (logger.isTraceEnabled) {
            logger.trace(decryptString(-572612560, 572602278, 572601582) + stunTurnUrl.protocol.name +
                         decryptString(-572612559, -572600109, 572601582) + socket.localAddress +
                         decryptString(-572612558, 572612342, 572601582) + stunAddress)
          }
          // A failed send is only logged and the loop continues, so a transient error does not
          // stop the pings.
          try {
            socket.send(stunBytes!!, stunAddress) // keep the connection
          }
          catch (t: Throwable) {
            logger.debug(decryptString(-572612557, -572590705, 572601582) + stunTurnUrl.protocol.name +
                         decryptString(-572612564, -572591614, 572601582) + socket.localAddress +
                         decryptString(-572612563, 572591702, 572601582) + stunAddress +
                         decryptString(-572612562, 572606714, 572601582) + t.message, t)
          }
          // With the default delay of one second, a live lifetime gives about one request per
          // second. The loop sees a terminated lifetime within one delay.
          Thread.sleep(pingDelay.toMillis())
        }
      }
      catch (e: InterruptedException) {
        // Interruption is an expected way to stop, so it is logged only at trace.
        if (logger.isTraceEnabled) {
          logger.trace(threadName + decryptString(-572612561, 572609760, 572601582))
        }
      }
      catch (t: Throwable) {
        // Any other failure, such as a resolution error, ends the thread and completes the future
        // exceptionally for the caller.
        logger.error(threadName + decryptString(-572612568, -572599769, 572601582) + t.message, t)
        future.completeExceptionally(t)
      }
    }
    // Ties the thread's end to the lifetime by handing it to ThreadUtil.gracefullyJoinThread on
    // termination.
    lifetime.onTermination {
      ThreadUtil.gracefullyJoinThread(thread)
    }
    // Returned at once, while the thread works in the background.
    return future
  }

  /**
   * Requests each STUN server in parallel and returns the first received address
   */
  suspend fun getStunnedAddress(
    lifetime: Lifetime,
    servers: List<StunTurnUrl>,
    socket: IDatagramSocketWrapper,
    timeout: Duration = Duration.ofSeconds(4),
  ): InetSocketAddress? {
    // Shared by all servers. The first address reported wins, and later completions are ignored.
    val stunnedAddressFuture = CompletableFuture<InetSocketAddress?>()
    val requestStartTime = timeSource(2900110101297872638L, 32939649149249L)
    // A nested lifetime lets this call stop every ping thread and handler it started without
    // ending the caller's lifetime.
    val lifetimeDef = lifetime.createNested()

    try {
      // Shadows the parameter so that everything below is bound to the nested lifetime.
      val lifetime = lifetimeDef.lifetime
      val stunRequests = servers.map { url ->
        logger.debug { decryptString(-1544962666, 1544960666, 1544956225) + url }
        // All servers share one socket. Each handler only receives packets from its own server's
        // address.
        val mappedAddressFuture = maintainStunServerConnection(lifetime, socket, url)
        mappedAddressFuture.whenComplete { socketAddress: InetSocketAddress?, throwable: Throwable? ->
          if (logger.isTraceEnabled) {
            logger.trace(decryptString(-693970411, 693969785, 693980882) + socketAddress)
          }
          // One server's failure is only logged and does not complete the shared future, so
          // another server can still supply the address.
          if (throwable != null) {
            logger.error(decryptString(-693970410, 693968421, 693980882) + url, throwable)
            return@whenComplete
          }
          val requestFinishTime = timeSource(5741095175412439405L, 44616814251730L)
          logger.info(decryptString(-693970409, 693981751, 693980882) + socketAddress +
                      decryptString(-693970408, -693990430, 693980882) + url +
                      decryptString(-693970407, -693970330, 693980882) + (requestFinishTime - requestStartTime) +
                      decryptString(-693970406, -693961543, 693980882))
          stunnedAddressFuture.complete(socketAddress)
        }
      }

      CompletableFuture.allOf(*stunRequests.toTypedArray()).whenComplete { _, throwable: Throwable? ->
        if (throwable != null) {
          stunnedAddressFuture.complete(null)
        }
      }

      val stunnedAddress = try {
        // Bounds the wait, by default to four seconds. Expiry throws TimeoutCancellationException,
        // which the catch turns into null.
        withTimeout(timeout) {
          stunnedAddressFuture.await()
        }
      }
      catch (_: TimeoutCancellationException) {
        logger.info(decryptString(-1544962667, 1544971161, 1544956225) + Formats.formatDuration(timeout))
        null
      }
      if (stunnedAddress == null) {
        logger.info(decryptString(-1544962668, -1544977130, 1544956225) + servers)
      }
      return stunnedAddress
    }
    finally {
      // Runs on every exit, including exceptions and coroutine cancellation, so the per-server
      // threads and handlers stop once the result is known.
      lifetimeDef.terminate()
    }
  }

  /**
   * The handler runs for every packet from the server, not once. Each packet is parsed as a
   * Binding Response, and its mapped address is passed on.
   */
  private fun addStunPacketsHandler(
    lifetime: Lifetime,
    socketWrapper: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    handler: (InetSocketAddress) -> Unit,
  ) {
    // Captured by the callback so that only the first address is logged at info and repeats go to
    // trace.
    var loggedMappedAddress = false
    // Resolves the host again, separately from the lookup in maintainStunServerConnection.
    socketWrapper.adviseOnSpecificAddressPackets(lifetime,
                                                 InetSocketAddress(InetAddress.getByName(stunTurnUrl.host),
                                                                   stunTurnUrl.portNotNull)
    ) { packetBytes: ByteArray ->
      val stunnedPacket = MessageHeader(MessageHeaderInterface.MessageHeaderType.BindingResponse)
      // A packet that cannot be parsed is logged and dropped, and the subscription stays active.
      try {
        stunnedPacket.parseAttributes(packetBytes)
      }
      catch (e: Throwable) {
        logger.warn(decryptString(-1521936933, -1521936557, 1521910037) + stunTurnUrl.protocol.name +
                    decryptString(-1521936934, -1521938390, 1521910037) + stunTurnUrl.host +
                    decryptString(-1521936941, -1521915940, 1521910037) + e.message, e)
        return@adviseOnSpecificAddressPackets
      }

      // The MAPPED-ADDRESS attribute is the address and port that the server saw this socket's
      // packet come from.
      val mappedAddress = stunnedPacket.getMessageAttribute(MessageAttributeInterface.MessageAttributeType.MappedAddress) as MappedAddress
      val stunnedAddress = InetSocketAddress(mappedAddress.address.inetAddress, mappedAddress.port)

      if (loggedMappedAddress) {
        if (logger.isTraceEnabled) {
          logger.trace(decryptString(-1521936936, 1521929265, 1521910037) + stunTurnUrl.protocol.name +
                       decryptString(-1521936921, -1521911586, 1521910037) + stunnedAddress)
        }
      }
      else {
        logger.info(decryptString(-1521936922, 1521942001, 1521910037) + stunTurnUrl.protocol.name +
                    decryptString(-1521936923, -1521911931, 1521910037) + stunnedAddress)
        loggedMappedAddress = true
      }
      // Called on every response. In maintainStunServerConnection, repeat calls leave the
      // already-completed future unchanged.
      handler(stunnedAddress)
    }
  }

  // Reflectively resolves and calls the method registered under the given id, returning its long result
  private fun timeSource(methodId: Long, key: Long): Long {
    // ModelAccess supplies the arguments, and the method is looked up by id and key. The null
    // receiver means a static call.
    val arguments = ModelAccess.invocationArguments()
    val method = ModelAccess.findMethod(methodId, key)
    return try {
      method.invoke(null, *arguments) as Long
    }
    catch (e: InvocationTargetException) {
      // Unwraps the reflection wrapper so that callers see the invoked method's own exception.
      throw e.targetException
    }
  }

  // Splits the packed blocks into length-prefixed chunks and removes the per-block mask
  private fun unpackStrings(): Array<String?> {
    // XORed, cycling by character index modulo 7 and combined with the block's mask.
    val chunkKeys = intArrayOf(27, 84, 21, 70, 100, 96, 62)
    val blocks = arrayOf("", "")
    val firstLengths = intArrayOf(8, 9)
    val masks = intArrayOf(8, 82)
    val result = arrayOfNulls<String>(36)
    var count = 0
    for (block in blocks.indices) {
      val packed = blocks[block]
      // Only the first chunk's length comes from firstLengths. Each later length is the code of
      // the character just before that chunk.
      var chunkLength = firstLengths[block]
      // Starts at -1 so the increment below lands on 0. For example, with length 8 the chunk is 0
      // to 7, position becomes 8 (the next length character), and the next pass starts at 9.
      var position = -1
      while (packed.isNotEmpty()) {
        position++
        val chars = packed.substring(position, position + chunkLength).toCharArray()
        for (index in chars.indices) {
          chars[index] = (chars[index].code xor (masks[block] xor chunkKeys[index % 7])).toChar()
        }
        result[count++] = String(chars).intern()
        position += chunkLength
        // Ends the block when no length character remains. This is the usual exit from the loop.
        if (position >= packed.length) break
        chunkLength = packed[position].code
      }
    }
    return result
  }

  // Decodes an entry of the packed string table once and caches it
  private fun decryptString(id: Int, keyBits: Int, seed: Int): String {
    // Only the low 16 bits of id xor seed xor the constant select the slot, so the high bits of
    // the three arguments cancel.
    val index = (id xor seed xor 0xffff94d2.toInt()) and 0xffff
    // A slot that is out of range or empty yields an empty string instead of throwing.
    if (packedStrings.getOrNull(index) == null) return ""
    if (decodedStrings[index] == null) {
      val chars = packedStrings[index]!!.toCharArray()
      // The table has 256 entries, and masking with 0xff keeps the first character's code in
      // range.
      val shift = stringKeyTable[chars[0].code and 0xff]
      val mixed = keyBits xor seed
      // For example, a low byte of 10 with a shift of 30 gives -20, which wraps to 236.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      // The second byte of keyBits xor seed keys the odd positions, wrapped into 0..255 the same
      // way.
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          // Rotates the key right by 3 within a byte, then XORs in the just-decoded character.
          // Each key therefore depends on all earlier characters in the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      // Interned and cached, so later calls with the same index return the stored string.
      decodedStrings[index] = String(chars).intern()
    }
    return decodedStrings[index]!!
  }
}
