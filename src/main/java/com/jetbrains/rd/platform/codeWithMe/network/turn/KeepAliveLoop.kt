/*
 * Runs the periodic keep-alive for a TURN client. run() waits refreshDelay, then calls
 * refreshOnce, and repeats while the lifetime is alive, logging failures so one bad pass does not
 * stop the loop. refreshOnce reads the client's active allocation and refreshes it when due. It
 * then re-binds each peer channel whose binding needs refreshing. Log texts come from a
 * companion-object string table that init fills once and decodeString decodes lazily, caching each
 * result per slot.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import kotlinx.coroutines.delay
import org.ice4j.Transport
import org.ice4j.TransportAddress
import java.util.concurrent.CancellationException
import kotlin.time.Duration

internal class KeepAliveLoop(private val turnClient: TurnClient, private val lifetime: Lifetime, private val refreshDelay: Duration) {
  companion object {
    private const val STRING_SEED = 41961400493270L

    private val keyTable = intArrayOf(4, 100, 26, 33, 91, 35, 107)
    private val sboxTable = intArrayOf(239, 94, 249, 98, 106, 141, 12, 190, 123, 17, 18, 20, 28, 108, 52, 172, 2, 133, 60, 252, 235, 146, 121, 204, 207, 5, 40, 101, 178, 156, 138, 112, 39, 221, 38, 77, 243, 88, 205, 167, 45, 132, 142, 165, 11, 22, 111, 4, 218, 224, 216, 73, 220, 95, 245, 168, 198, 140, 189, 255, 208, 29, 179, 87, 163, 21, 143, 145, 96, 10, 150, 166, 41, 116, 64, 23, 32, 225, 114, 131, 181, 66, 176, 153, 72, 15, 84, 92, 118, 240, 26, 7, 148, 202, 233, 74, 129, 34, 229, 67, 195, 209, 199, 197, 137, 191, 144, 55, 6, 14, 159, 139, 231, 61, 230, 160, 135, 182, 8, 24, 110, 46, 234, 42, 103, 185, 241, 164, 86, 82, 162, 53, 180, 154, 130, 124, 223, 83, 33, 188, 214, 31, 56, 76, 25, 107, 136, 120, 242, 90, 134, 227, 43, 93, 251, 81, 170, 100, 70, 212, 149, 187, 169, 54, 173, 175, 210, 49, 113, 171, 122, 128, 0, 174, 36, 248, 85, 203, 3, 213, 177, 196, 194, 44, 35, 253, 125, 246, 237, 104, 158, 155, 71, 78, 222, 161, 59, 211, 244, 89, 27, 63, 9, 109, 37, 115, 119, 80, 117, 91, 186, 226, 228, 127, 57, 250, 201, 1, 217, 126, 192, 13, 75, 193, 254, 183, 206, 47, 247, 219, 79, 50, 238, 232, 30, 151, 16, 105, 102, 200, 68, 99, 215, 62, 65, 157, 147, 184, 58, 69, 19, 48, 97, 236, 51, 152)

    /**
     * Both arrays share slot indexes: decodeChunks fills encodedStrings, and decodedStrings caches
     * what decodeString produces for each slot.
     */
    private val encodedStrings = arrayOfNulls<String>(14)
    private val decodedStrings = arrayOfNulls<String>(14)

    init {
      // The encoded string table is stored in two blobs of length-prefixed chunks
      val count = decodeChunks("", 56, 53, 0)
      // The slot count returned for the first blob is the start here, so the second blob's strings
      // land right after the first's.
      decodeChunks("", 61, 50, count)
    }

    /**
     * Splits blob into chunks and XORs each char with blobKey mixed with a keyTable entry that
     * cycles every seven positions. Stores the results from slot start onward and returns the next
     * free slot, or start unchanged when blob is empty.
     */
    private fun decodeChunks(blob: String, firstLength: Int, blobKey: Int, start: Int): Int {
      var count = start
      var chunkLength = firstLength
      var pos = 0
      if (blob.isEmpty()) return count
      while (true) {
        val chars = blob.substring(pos, pos + chunkLength).toCharArray()
        var index = 0
        do {
          chars[index] = (chars[index].code xor (blobKey xor keyTable[index % 7])).toChar()
          index++
        } while (index < chars.size)
        encodedStrings[count++] = String(chars).intern()
        pos += chunkLength
        if (pos >= blob.length) return count
        // the character after a chunk holds the length of the next one
        chunkLength = blob[pos].code
        pos++
      }
    }

    private fun decodeString(slotCode: Int, keyCode: Int): String {
      val seed = STRING_SEED.toInt()
      // Only the low 16 bits pick the slot. getOrNull below turns a slot past the table's 14
      // entries into an empty result instead of an exception.
      val slot = (slotCode xor seed xor 0xffffc365.toInt()) and 0xffff
      if (encodedStrings.getOrNull(slot) == null) return ""
      // The cache is keyed by slot alone, so a later call for the same slot returns the first
      // result whatever keyCode it passes.
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      val sbox = sboxTable[chars[0].code and 0xff]
      val mixed = keyCode xor seed
      // The subtraction wraps into 0..255: for example, 10 minus 30 gives -20, which becomes 236.
      var evenKey = ((mixed and 0xff) - sbox).let { if (it < 0) it + 256 else it }
      var oddKey = (((mixed and 0xffff) ushr 8) - sbox).let { if (it < 0) it + 256 else it }
      for (index in chars.indices) {
        // even and odd positions use separate rolling keys fed by the decoded character
        if (index % 2 == 0) {
          chars[index] = (chars[index].code xor evenKey).toChar()
          // Rotates the 8-bit key right by three before mixing in the decoded char; for example, a
          // key of 1 becomes 32 before the XOR.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
        }
        else {
          chars[index] = (chars[index].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
        }
      }
      return String(chars).intern().also { decodedStrings[slot] = it }
    }
  }

  suspend fun run() {
    try {
      turnClient.isKeepAliveThreadRunning.set(true)
      TurnClient.logger.info(decodeString(430040670 - 48811, 430040670 - 57498))
      while (lifetime.isAlive) {
        // Waiting comes first, so the first refresh happens one refreshDelay after start. The
        // lifetime is checked only before each wait, so one more refresh can run after it ends.
        delay(refreshDelay)
        try {
          refreshOnce()
        }
        catch (err: TurnError) {
          TurnClient.logger.error(decodeString(430040670 - 48810, 430040670 - 31907) + err.message, err)
        }
        catch (t: Throwable) {
          TurnClient.logger.error(decodeString(430040670 - 48803, 430040670 - 32181) + t.message, t)
        }
      }
      TurnClient.logger.info(decodeString(430040670 - 48804, 430040670 - 57927))
    }
    catch (e: InterruptedException) {
      TurnClient.logger.info(decodeString(430040670 - 48805, -430040670 + 43179))
    }
    catch (e: CancellationException) {
      // Coroutine cancellation raised by delay lands here and ends the loop.
      TurnClient.logger.info(decodeString(430040670 - 48806, -430040670 + 47580))
    }
    catch (t: Throwable) {
      TurnClient.logger.error(decodeString(430040670 - 48799, 430040670 - 39733) + t.message, t)
    }
  }

  private suspend fun refreshOnce() {
    val logger = TurnClient.logger
    if (logger.isDebugEnabled) {
      logger.debug(decodeString(430040670 - 48812, 430040670 - 32459))
    }
    val allocation = turnClient.activeAllocationOrNull
    if (logger.isDebugEnabled) {
      logger.debug(decodeString(430040670 - 48813, 430040670 - 31164) + allocation?.relayedAddress)
    }
    // With no allocation, or one whose lifetime has ended, the pass logs and returns without
    // touching any channel binding.
    if (allocation == null) {
      logger.info(decodeString(430040670 - 48814, -430040670 + 40835))
      return
    }
    if (allocation.lifetime.isNotAlive) {
      logger.info(decodeString(430040670 - 48807, 430040670 - 55416))
      return
    }
    // The allocation is refreshed first in the pass, before any channel bindings are looked at.
    if (allocation.isRefreshRequired) {
      turnClient.refreshAllocation()
    }
    if (logger.isDebugEnabled) {
      logger.debug(decodeString(430040670 - 48808, 430040670 - 36864))
    }
    // Each peer's channel is re-bound over UDP only when that peer reports it needs refreshing;
    // other peers are left alone.
    turnClient.socket.peersByChannel.values.forEach { peer ->
      if (peer.isRefreshRequired) {
        turnClient.channelBind(peer.channelNumber, TransportAddress(peer.peerAddress, Transport.UDP))
      }
    }
  }
}
