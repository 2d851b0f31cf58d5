/*
 * Wraps an already open SocketChannel as a ByteChannel connection and publishes its progress
 * through a reactive state property. The constructor checks the channel, logs every state change
 * and starts a coroutine on the IO dispatcher that is bound to the lifetime. That coroutine
 * finishes the connect, reports the connected state, polls until the socket disconnects, and then
 * reports closed or an error. When the lifetime ends, the job is cancelled and the channel is
 * closed. The companion object lazily decodes and caches the message strings used in log lines and
 * exception texts.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.progress.ProcessCanceledException
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.platform.codeWithMe.state.ConnectionProperty
import com.jetbrains.rd.platform.codeWithMe.state.ClosedStatus
import com.jetbrains.rd.platform.codeWithMe.state.ConnectionError
import com.jetbrains.rd.platform.codeWithMe.state.ConnectedState
import com.jetbrains.rd.platform.codeWithMe.settings.timeouts.ConnectionTimeouts.TimeoutSettings
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseWithPrev
import java.io.IOException
import java.nio.channels.ByteChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible

/**
 * The channel must be open when passed in, and this object closes it when the lifetime terminates.
 */
class SocketConnection(
  lifetime: Lifetime, id: String, private val channel: SocketChannel
) : ChannelConnection {
  /**
   * The name prefixes every log line and exception message of this connection.
   */
  private val name: String = decodeString(-919324980 + 49139, -919324980 + 37097, 3999533828043L.toInt()) + id

  /**
   * Normal transitions use set (ConnectedState, then ClosedStatus), while failures are published
   * through setFinal with a ConnectionError.
   */
  private val connected = ConnectionProperty()

  init {
    val key = 3999533828043L.toInt()
    // Fails fast with IllegalArgumentException, with a message built from the name and this
    // class's simple name, so no coroutine is started for a dead channel.
    if (!channel.isOpen) {
      throw IllegalArgumentException(name + decodeString(-919324980 + 49132, -919324980 + 45787, key) +
                                     javaClass.simpleName + decodeString(-919324980 + 49133, 919324980 - 20112, key))
    }
    // Each change is logged together with the previous value, so the log shows every transition.
    connected.adviseWithPrev(lifetime) { old, new ->
      GatewayLog.logger.info(logStateChange(old.asNullable, new))
    }

    // The termination handler first cancels the pump job and then closes the channel, which
    // unblocks any pending socket call; the handler runs within the configured termination
    // timeout.
    lifetime.launchAndJoinOnTerminationWithSoftCancellation(
      decodeString(-919324980 + 49134, -919324980 + 48328, key),
      TimeoutSettings.getInstance().terminationTimeout(),
      { job ->
        job.cancel()
        // Cancellation exceptions are rethrown so cancellation still propagates, while any other
        // close failure is only logged as a warning.
        if (channel.isOpen) {
          try {
            channel.close()
          }
          catch (e: ProcessCanceledException) {
            throw e
          }
          catch (e: CancellationException) {
            throw e
          }
          catch (e: Throwable) {
            GatewayLog.logger.warn(null, e)
          }
        }
      },
      Dispatchers.IO
    ) {
      pump()
    }

  }

  override fun getName(): String = name

  override fun getConnected(): ConnectionProperty = connected

  override fun getByteChannel(): ByteChannel = channel

  /**
   * Moves the state from unset to ConnectedState to ClosedStatus, or to a final ConnectionError,
   * using polling with short delays instead of selector callbacks.
   */
  private suspend fun pump() {
    val key = 69099629603824L.toInt()
    val retryDelay = 10.milliseconds
    val checkInterval = 50.milliseconds
    try {
      GatewayLog.logger.debug { name + decodeString(2099217120 + 6048, 2099217120 + 31005, key) }
      try {
        GatewayLog.logger.trace { name + decodeString(2099217120 + 6063, -2099217120 - 25009, key) }
        // runInterruptible lets coroutine cancellation interrupt a blocking finishConnect; any
        // failure other than cancellation publishes an error and ends the pump.
        runInterruptible { channel.finishConnect() }
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (e: Throwable) {
        GatewayLog.logger.warn(name + decodeString(2099217120 + 6062, 2099217120 + 24933, key), e)
        connected.setFinal(ConnectionError(e))
        return
      }
      GatewayLog.logger.trace { name + decodeString(2099217120 + 6061, -2099217120 - 13762, key) }

      // finish the pending connect once it completes, unless the channel gets closed meanwhile
      while (!channel.isConnected) {
        // finishConnect returns true once the connection is established; the loop also stops if
        // the channel was closed in the meantime.
        if (!channel.isOpen || channel.finishConnect()) break
        delay(retryDelay)
      }
      // A channel closed before the connect completed counts as a connection error, not as a
      // normal close.
      if (!channel.isOpen) {
        GatewayLog.logger.trace { name + decodeString(2099217120 + 6060, 2099217120 + 23661, key) }
        connected.setFinal(ConnectionError(IOException(decodeString(2099217120 + 6059, 2099217120 + 13092, key))))
        return
      }
      GatewayLog.logger.debug { name + decodeString(2099217120 + 6058, -2099217120 - 24996, key) }
      connected.set(ConnectedState)
      GatewayLog.logger.debug { name + decodeString(2099217120 + 6057, -2099217120 - 3952, key) }

      // Polls isConnected every 50 ms. Any exception here, including cancellation thrown by delay,
      // first marks the state closed and is then rethrown to the outer handlers.
      try {
        while (channel.isConnected) {
          delay(checkInterval)
        }
      }
      catch (e: Throwable) {
        GatewayLog.logger.debug { name + decodeString(2099217120 + 6071, -2099217120 - 7556, key) }
        connected.set(ClosedStatus)
        throw e
      }
      GatewayLog.logger.debug { name + decodeString(2099217120 + 6056, 2099217120 + 20511, key) }
      // Normal path: the socket reported disconnected without any exception.
      connected.set(ClosedStatus)
      GatewayLog.logger.debug { name + decodeString(2099217120 + 6070, -2099217120 - 12989, key) }
    }
    catch (e: CancellationException) {
      // Cancellation is logged and rethrown so the enclosing job completes as cancelled.
      GatewayLog.logger.debug { name + decodeString(2099217120 + 6069, 2099217120 + 11004, key) }
      throw e
    }
    catch (e: Throwable) {
      // Any other unexpected failure becomes a final ConnectionError carrying the exception.
      GatewayLog.logger.warn(name + decodeString(2099217120 + 6068, 2099217120 + 21346, key) + e.message, e)
      connected.setFinal(ConnectionError(e))
    }
  }

  companion object {
    /**
     * Parallel 24-slot arrays: encoded source strings and their decoded cache, both indexed by the
     * value computed in decodeString.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    // substitution table that derives the per-string key from the first encoded character
    private val keyTable = intArrayOf(
      108, 28, 162, 29, 178, 151, 1, 169, 191, 124,
      168, 103, 167, 73, 23, 252, 200, 204, 226, 214,
      53, 224, 77, 249, 146, 61, 130, 68, 97, 253,
      148, 112, 14, 248, 231, 218, 222, 247, 92, 140,
      0, 211, 165, 240, 196, 238, 228, 179, 121, 18,
      164, 86, 84, 109, 20, 82, 96, 38, 90, 209,
      176, 58, 105, 217, 190, 177, 202, 199, 55, 203,
      207, 175, 7, 212, 206, 147, 113, 245, 67, 13,
      120, 173, 198, 31, 66, 75, 10, 242, 223, 156,
      239, 159, 15, 123, 192, 235, 95, 99, 184, 229,
      62, 71, 42, 114, 52, 149, 117, 221, 232, 101,
      111, 48, 44, 141, 157, 210, 193, 2, 30, 12,
      153, 180, 185, 219, 34, 56, 91, 94, 85, 81,
      174, 6, 26, 126, 64, 186, 225, 69, 163, 3,
      172, 134, 161, 60, 11, 54, 189, 36, 122, 220,
      158, 43, 88, 63, 135, 74, 237, 227, 45, 155,
      132, 59, 139, 50, 110, 152, 57, 87, 234, 119,
      128, 25, 102, 40, 241, 125, 19, 116, 160, 5,
      104, 100, 208, 21, 32, 118, 46, 233, 27, 51,
      154, 72, 80, 49, 143, 39, 106, 255, 41, 145,
      171, 195, 188, 35, 183, 16, 194, 79, 197, 37,
      136, 138, 216, 250, 78, 127, 9, 187, 70, 213,
      89, 201, 24, 246, 243, 182, 170, 98, 144, 129,
      65, 33, 181, 8, 166, 142, 230, 115, 205, 236,
      22, 133, 251, 215, 131, 17, 4, 244, 107, 254,
      83, 137, 150, 93, 47, 76
    )

    // splits the two length-prefixed blobs into chunks and unmasks each chunk
    init {
      val strings = arrayOfNulls<String>(24)
      var count = 0
      var blob = ""
      var blobLength = "".length
      // The first blob starts with an 8-char chunk and key 107; the second, set up below, uses 7
      // and key 51.
      var chunkLength = 8
      var position = -1
      var key = 107
      var lastBlob = false
      while (blobLength > 0) {
        position++
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        for (index in chars.indices) {
          // The mask depends on the character's position within the chunk modulo 7 and is combined
          // with the blob key.
          val mask = when (index % 7) {
            0 -> 122
            1 -> 30
            2 -> 127
            3 -> 89
            4 -> 122
            5 -> 108
            else -> 80
          }
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        // The character right after a chunk gives the next chunk's length, and the position++ at
        // the loop start skips it. For example, the first chunk is substring(0, 8), then position
        // becomes 8, and the next chunk starts at 9.
        if (position < blobLength) {
          chunkLength = blob[position].code
          continue
        }
        // After the second blob is exhausted the loop stops; otherwise it switches to the second
        // blob's parameters.
        if (lastBlob) break
        blob = ""
        blobLength = "".length
        chunkLength = 7
        position = -1
        key = 51
        lastBlob = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(24)
    }

    // lazily decodes and caches the string selected by the given arguments
    private fun decodeString(selector: Int, seed: Int, key: Int): String {
      // Only the low 16 bits of selector xor key xor the constant are used as the index into the
      // string tables.
      val index = (selector xor key xor 0xfffff177.toInt()) and 0xffff
      // An out-of-range index or an empty slot yields an empty string instead of throwing.
      if (encodedStrings.getOrNull(index) == null) return ""
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The low byte of the first encoded character selects the shift from keyTable.
        val shift = keyTable[chars[0].code and 0xff]
        val mixed = seed xor key
        // Two start keys are formed from the low and second bytes of seed xor key, each minus the
        // shift and wrapped into 0..255. For example, a low byte of 10 with a shift of 30 gives
        // -20 + 256 = 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate key streams. After each character, its stream key is
        // rotated right by 3 within 8 bits and xored with the decoded character, so each output
        // depends on the earlier decoded characters.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The decoded result is interned and cached, so later calls with the same index skip
        // decoding.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
