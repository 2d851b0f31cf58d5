/*
 * Wraps a byte channel so that writes are queued and sent in batches by a dedicated daemon flush
 * thread, while reads and close go straight to the wrapped channel. A write call stores the
 * caller's remaining bytes in a queue and returns at once. The flush thread waits for a first
 * buffer, sleeps for flushInterval so more writes can pile up, then drains the queue into one
 * gathering write. Write errors other than closure, interruption or NeedsWriteException are kept
 * in failure, which ends the flush loop and makes later write calls rethrow it; every write error
 * is logged and closes the channel. When the lifetime ends, a pool task joins and interrupts the
 * flush thread, and log texts are decoded on first use from the companion's tables.
 */
package com.jetbrains.rd.platform.codeWithMe.buffered

import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.platform.codeWithMe.buffered.LoggerHolder.logger
import com.jetbrains.rd.platform.util.copyRemaining
import com.jetbrains.rd.util.RdDefaultErrorLoggerHolder
import com.jetbrains.rd.util.error
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.platform.codeWithMe.connection.Connection
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.nio.channels.GatheringByteChannel
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlin.time.DurationUnit
import tlschannel.NeedsWriteException

/**
 * T has to be both a ByteChannel and a GatheringByteChannel, so that a whole batch of queued
 * buffers can be handed to one channel.write(array) call.
 */
internal class BufferedByteChannel<T>(private val lifetime: Lifetime,
                                      private val channelName: String,
                                      private val channel: T,
                                      private val flushInterval: Duration) : Connection, ByteChannel where T : ByteChannel, T : GatheringByteChannel {

  /**
   * Unbounded queue, so put in write never blocks. Callers of write are the producers and the
   * flush thread is the only consumer, so bytes keep their write order.
   */
  private val pending : BlockingQueue<ByteBuffer> = LinkedBlockingQueue()
  /**
   * Holds the first write error that recordFailure chose to keep. It is never cleared, so once set
   * it stops the flush loop for good and every later write throws it.
   */
  private val failure = AtomicReference<Throwable>()
  override val name: String

  init {
    val stringKey = 101574518144540L.toInt()
    name = decryptString(-1458415890 - 16048, -1458415890 + 6362, stringKey) + channelName

    // flushes queued buffers to the channel until a failure is recorded or the thread is interrupted
    val flushThread = thread(isDaemon = true,
                             name = decryptString(-1458415890 - 16053, 1458415890 - 1163, stringKey) + channelName,
                             priority = Thread.MAX_PRIORITY) {
      val threadStringKey = 67395900852864L.toInt()
      logger.debug(decryptString(-725996730 + (65536 - 32398), -725996730 + (65536 - 21406), threadStringKey) + channelName +
                   decryptString(-725996730 + (65536 - 32395), -725996730 + (65536 - 18919), threadStringKey))

      try {
        // Checked once per pass; the interrupt flag is set by scheduleFlushThreadStop, and failure
        // by recordFailure from inside writeBuffers.
        while (failure.get() == null && !Thread.currentThread().isInterrupted) {
          if (logger.isTraceEnabled) {
            logger.trace(decryptString(-725996730 + (65536 - 32411), -725996730 + (65536 - 21918), threadStringKey) + channelName +
                         decryptString(-725996730 + (65536 - 32396), 725996730 - (65536 - 17938), threadStringKey))
          }
          // The one second timeout returns null when nothing arrives, so an idle thread still
          // rechecks failure and the interrupt flag at least once a second; a null here just means
          // writeBuffers sends whatever is queued.
          val firstBuffer = pending.poll(1000L, TimeUnit.MILLISECONDS)
          if (logger.isTraceEnabled) {
            logger.trace(decryptString(-725996730 + (65536 - 32411), -725996730 + (65536 - 21918), threadStringKey) + channelName +
                         decryptString(-725996730 + (65536 - 32393), -725996730 + (65536 - 17935), threadStringKey) + pending.size)
          }
          // Sleeping after the first buffer lets later writes join the same batch: with a 5 ms
          // interval, every write made in those 5 ms goes out in the same gathering write. An
          // interrupt during this sleep ends the thread through the catch below.
          Thread.sleep(flushInterval.toLong(DurationUnit.MILLISECONDS))
          // The polled buffer is passed first, since it left the queue before the buffers still
          // waiting, which keeps the bytes in order.
          writeBuffers(firstBuffer)
          // Keeps sending while writers keep enqueueing, and only goes back to the blocking poll
          // once the queue is empty or a failure is recorded.
          while (pending.isNotEmpty() && failure.get() == null) {
            writeBuffers()
          }
        }
      }
      catch (e: InterruptedException) {
        // Normal way out on lifetime end: the interrupt from scheduleFlushThreadStop wakes poll or
        // sleep.
        logger.debug(decryptString(-725996730 + (65536 - 32411), -725996730 + (65536 - 21918), threadStringKey) + channelName +
                     decryptString(-725996730 + (65536 - 32394), -725996730 + (65536 - 24220), threadStringKey))
      }
      catch (t: Throwable) {
        logger.error(decryptString(-725996730 + (65536 - 32411), -725996730 + (65536 - 21918), threadStringKey) + channelName +
                     decryptString(-725996730 + (65536 - 32391), -725996730 + 25779, threadStringKey) + t.message, t)
      }

      // Logged on every way out of the thread, including the normal loop exit after a recorded
      // failure.
      logger.debug(decryptString(-725996730 + (65536 - 32411), -725996730 + (65536 - 21918), threadStringKey) + channelName +
                   decryptString(-725996730 + (65536 - 32392), 725996730 - 25107, threadStringKey))
    }

    // Stopping the thread is tied to the lifetime only; close does not stop it.
    lifetime.onTerminationIfAlive {
      scheduleFlushThreadStop(flushThread)
    }
  }

  override fun isOpen(): Boolean {
    return channel.isOpen
  }

  /**
   * Closes only the wrapped channel. Queued buffers are left as they are, and the flush thread
   * keeps running until the lifetime ends or a failure is recorded.
   */
  override fun close() {
    val stringKey = 67383242663687L.toInt()
    if (logger.isTraceEnabled) {
      logger.trace(decryptString(-499245630 + 9054, -499245630 - 1269, stringKey) + channelName +
                   decryptString(-499245630 + 9055, -499245630 + 6850, stringKey))
    }
    channel.close()
  }

  /**
   * Reads bypass the queue and the flush thread.
   */
  override fun read(dst: ByteBuffer): Int = channel.read(dst)

  /**
   * The returned count means bytes accepted into the queue, not bytes sent. Errors from the real
   * send show up on later calls, through failure or through the closed channel.
   */
  override fun write(src: ByteBuffer): Int {
    val stringKey = 45891275498326L.toInt()
    // A closed channel or dead lifetime is refused before anything is queued, so no bytes are
    // accepted that could never be flushed.
    if (!isOpen() || lifetime.isNotAlive) {
      if (logger.isTraceEnabled) {
        logger.trace(decryptString(-450094380 + (65536 - 21847), -450094380 + (65536 - 24150), stringKey) + channelName +
                     decryptString(-450094380 + (65536 - 21848), 450094380 - (65536 - 31061), stringKey) + isOpen() +
                     decryptString(-450094380 + (65536 - 21849), 450094380 - (65536 - 16816), stringKey) + lifetime.isAlive)
      }
      throw ClosedChannelException()
    }

    // Rethrows the stored Throwable itself, so every caller from now on sees the original error
    // type raised on the flush thread.
    failure.get()?.let {
      if (logger.isTraceEnabled) {
        logger.trace(decryptString(-450094380 + (65536 - 21847), -450094380 + (65536 - 24150), stringKey) + channelName +
                     decryptString(-450094380 + (65536 - 21850), -450094380 + (65536 - 32560), stringKey))
      }
      throw it
    }

    val count = src.remaining()
    // Empty input returns 0 without queueing, so the flush thread is not woken for an empty batch.
    if (count <= 0) {
      return 0
    }
    // The bytes are wrapped in a new buffer set at position 0, so the flush thread sends exactly
    // the count reported below.
    pending.put(ByteBuffer.wrap(src.copyRemaining()))

    if (logger.isTraceEnabled) {
      logger.trace(decryptString(-450094380 + (65536 - 21847), -450094380 + (65536 - 24150), stringKey) + channelName +
                   decryptString(-450094380 + (65536 - 21851), -450094380 + (65536 - 14988), stringKey) + count +
                   decryptString(-450094380 + (65536 - 21852), 450094380 - (65536 - 23661), stringKey))
    }
    return count
  }

  /**
   * Collects firstElement and everything queued, in order, into one list, then writes it until no
   * bytes remain. With a null firstElement and an empty queue it returns without touching the
   * channel.
   */
  private fun writeBuffers(firstElement: ByteBuffer? = null) {
    val stringKey = 103610085208043L.toInt()
    val buffers = mutableListOf<ByteBuffer>()
    if (firstElement != null) {
      buffers.add(firstElement)
    }
    pending.drainTo(buffers)
    if (buffers.isEmpty()) {
      return
    }

    try {
      // The array holds the same buffer objects as the list, so the hasRemaining checks on buffers
      // see the progress channel.write makes on the array.
      val array = buffers.toTypedArray()
      if (logger.isTraceEnabled) {
        logger.trace(decryptString(-1705876050 + 9234, -1705876050 + (65536 - 29931), stringKey) + channelName +
                     decryptString(-1705876050 + 9260, 1705876050 - 26765, stringKey) + buffers.sumOf { it.remaining() } +
                     decryptString(-1705876050 + 9261, 1705876050 - (65536 - 32103), stringKey))
      }

      // A gathering write may send only part of the batch. For buffers of 100, 50 and 20 bytes, a
      // first write of 120 empties the first, leaves 30 in the second and 20 in the third, and the
      // next call carries on from there.
      while (buffers.any { it.hasRemaining() }) {
        channel.write(array)
      }
    }
    catch (t: Throwable) {
      // Closure, interruption and NeedsWriteException are not stored in failure, so they do not
      // end the flush loop by themselves. All other errors are recorded first, which stops the
      // loop and makes later writes throw.
      when (t) {
        is ClosedByInterruptException,
        is ClosedChannelException,
        is InterruptedException,
        is NeedsWriteException -> {
          handleWriteFailure(t, buffers)
        }
        else -> {
          recordFailure(t)
          handleWriteFailure(t, buffers)
        }
      }
    }
  }

  /**
   * Runs the stop on the app executor so that lifetime termination is not held up by the joins
   * below, which can take up to a second.
   */
  private fun scheduleFlushThreadStop(flushThread: Thread) {
    val stringKey = 55166435400444L.toInt()
    if (logger.isTraceEnabled) {
      logger.trace(decryptString(1875480630 - 4959, 1875480630 - (65536 - 30110), stringKey) + channelName +
                   decryptString(1875480630 - 4967, -1875480630 + 18140, stringKey))
    }
    // the flush thread is joined and interrupted on a pool thread
    AppExecutorUtil.getAppExecutorService().execute {
      val stopStringKey = 105748120474531L.toInt()
      val errorLogger = RdDefaultErrorLoggerHolder.defaultErrorLogger
      try {
        // The first join gives a batch in progress up to 500 ms. The interrupt then wakes the
        // thread from poll or sleep, and the second join waits up to 500 ms more for it to exit.
        flushThread.join(500L)
        flushThread.interrupt()
        flushThread.join(500L)

        // Still alive after both joins, for example when blocked in a channel write, it is only
        // reported; nothing further is done to it.
        if (flushThread.isAlive) {
          logger.warn(decryptString(1730648280 + (65536 - 9040), 1730648280 + 29619, stopStringKey) + channelName +
                      decryptString(1730648280 + (65536 - 9014), -1730648280 - (65536 - 19025), stopStringKey))
        }
      }
      catch (t: Throwable) {
        // Errors in this task go to the default error logger instead of escaping into the
        // executor.
        errorLogger.error(decryptString(1730648280 + (65536 - 9013), -1730648280 - (65536 - 25929), stopStringKey) +
                          "${t.javaClass.name} ${t.message}", t)
      }
    }
  }

  /**
   * Logs the error and closes the channel if it is still open, so the next write fails its isOpen
   * check with ClosedChannelException.
   */
  private fun handleWriteFailure(t: Throwable, buffers: List<ByteBuffer>) {
    val stringKey = 59399692237286L.toInt()
    logger.warn(decryptString(294514290 + 29019, 294514290 + 14428, stringKey) + channelName +
                decryptString(294514290 + 29026, -294514290 - 25316, stringKey), t)

    // Bytes left in this batch are not put back in the queue; they are dropped with the list once
    // this method returns.
    if (buffers.any { it.hasRemaining() }) {
      logger.warn(decryptString(294514290 + 29019, 294514290 + 14428, stringKey) + channelName +
                  decryptString(294514290 + 29025, -294514290 - 31015, stringKey))
    }

    if (isOpen()) {
      logger.info(decryptString(294514290 + 29019, 294514290 + 14428, stringKey) + channelName +
                  decryptString(294514290 + 29024, 294514290 + 21410, stringKey))
      close()
    }
  }

  /**
   * Chooses whether an error ends buffering. If the message contains the decoded text, ignoring
   * case, it is only logged and failure stays unset. Otherwise it is logged with its stack and
   * stored.
   */
  private fun recordFailure(t: Throwable) {
    val stringKey = 129958251348268L.toInt()
    if (t.message?.contains(decryptString(1130871960 + 27267, -1130871960 - 26816, stringKey), ignoreCase = true) == true) {
      logger.warn(decryptString(1130871960 + 27247, 1130871960 + (65536 - 24212), stringKey) + channelName +
                  decryptString(1130871960 + 27266, -1130871960 - (65536 - 26156), stringKey) + isOpen())
    }
    else {
      logger.warn(decryptString(1130871960 + 27247, 1130871960 + (65536 - 24212), stringKey) + channelName +
                  decryptString(1130871960 + 27261, -1130871960 - (65536 - 32639), stringKey), t)
      failure.set(t)
    }
  }

  /**
   * Log texts are kept encoded in two stages: unpackStrings fills the slots once at class load,
   * and decryptString decodes one slot on first request and caches it.
   */
  companion object {
    // encoded string constants of this class, decoded lazily by decryptString
    private val encodedStrings: Array<String?>
    /**
     * Cache beside encodedStrings, same 34 slots, filled by decryptString. Access is not
     * synchronized, so two threads may decode the same slot, and the later one's result stays
     * cached.
     */
    private val decodedStrings: Array<String?>

    init {
      // Both blocks fill the same array in turn; the second starts at the index the first one
      // returned.
      val strings = arrayOfNulls<String>(34)
      val count = unpackStrings("", 8, 103, strings, 0)
      unpackStrings("", 56, 15, strings, count)
      encodedStrings = strings
      decodedStrings = arrayOfNulls(34)
    }

    // splits a packed block into length-prefixed chunks and unmasks each of them
    private fun unpackStrings(packed: String, firstLength: Int, seed: Int, out: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var offset = 0
      if (packed.isEmpty()) return count
      while (true) {
        val chars = packed.substring(offset, offset + length).toCharArray()
        for (j in chars.indices) {
          // The mask repeats every 7 chars: the char at place 8 has 8 % 7 = 1, so it is xored with
          // seed xor 27.
          val mask = when (j % 7) {
            0 -> 32
            1 -> 27
            2 -> 56
            3 -> 1
            4 -> 84
            5 -> 4
            else -> 70
          }
          chars[j] = (chars[j].code xor (seed xor mask)).toChar()
        }
        out[count++] = String(chars).intern()
        offset += length
        if (offset >= packed.length) {
          return count
        }
        // A length char of code 12 means the next 12 chars form the following chunk; offset then
        // moves past the length char itself.
        length = packed[offset].code
        offset++
      }
    }

    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // Mixes the call site's index with key and a constant, keeping the low 16 bits. A slot
      // outside the array or without an entry gives the empty string and caches nothing.
      val slot = (index xor key xor 0x6621) and 0xffff
      if (encodedStrings.getOrNull(slot) == null) return ""
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The low byte of the first stored char picks a shift from this table of 256 entries; else
        // covers 255.
        val shift = when (chars[0].code and 0xff) {
          0 -> 188
          1 -> 230
          2 -> 253
          3 -> 219
          4 -> 117
          5 -> 77
          6 -> 166
          7 -> 198
          8 -> 172
          9 -> 205
          10 -> 152
          11 -> 241
          12 -> 22
          13 -> 4
          14 -> 243
          15 -> 221
          16 -> 13
          17 -> 180
          18 -> 176
          19 -> 206
          20 -> 93
          21 -> 72
          22 -> 84
          23 -> 254
          24 -> 151
          25 -> 213
          26 -> 114
          27 -> 112
          28 -> 163
          29 -> 58
          30 -> 204
          31 -> 246
          32 -> 56
          33 -> 170
          34 -> 125
          35 -> 234
          36 -> 252
          37 -> 45
          38 -> 53
          39 -> 11
          40 -> 130
          41 -> 50
          42 -> 192
          43 -> 208
          44 -> 209
          45 -> 162
          46 -> 212
          47 -> 187
          48 -> 178
          49 -> 242
          50 -> 203
          51 -> 51
          52 -> 218
          53 -> 67
          54 -> 48
          55 -> 46
          56 -> 89
          57 -> 146
          58 -> 153
          59 -> 27
          60 -> 227
          61 -> 119
          62 -> 140
          63 -> 132
          64 -> 174
          65 -> 91
          66 -> 147
          67 -> 190
          68 -> 34
          69 -> 232
          70 -> 20
          71 -> 90
          72 -> 32
          73 -> 55
          74 -> 1
          75 -> 220
          76 -> 95
          77 -> 215
          78 -> 226
          79 -> 231
          80 -> 144
          81 -> 123
          82 -> 47
          83 -> 17
          84 -> 216
          85 -> 154
          86 -> 195
          87 -> 157
          88 -> 197
          89 -> 79
          90 -> 76
          91 -> 173
          92 -> 40
          93 -> 103
          94 -> 142
          95 -> 92
          96 -> 109
          97 -> 229
          98 -> 71
          99 -> 86
          100 -> 137
          101 -> 107
          102 -> 63
          103 -> 128
          104 -> 64
          105 -> 244
          106 -> 196
          107 -> 207
          108 -> 8
          109 -> 240
          110 -> 113
          111 -> 120
          112 -> 134
          113 -> 104
          114 -> 60
          115 -> 28
          116 -> 165
          117 -> 228
          118 -> 115
          119 -> 49
          120 -> 201
          121 -> 194
          122 -> 210
          123 -> 116
          124 -> 73
          125 -> 12
          126 -> 82
          127 -> 23
          128 -> 66
          129 -> 193
          130 -> 159
          131 -> 202
          132 -> 83
          133 -> 145
          134 -> 6
          135 -> 54
          136 -> 7
          137 -> 177
          138 -> 126
          139 -> 41
          140 -> 74
          141 -> 98
          142 -> 175
          143 -> 108
          144 -> 78
          145 -> 5
          146 -> 26
          147 -> 160
          148 -> 0
          149 -> 133
          150 -> 24
          151 -> 168
          152 -> 19
          153 -> 248
          154 -> 148
          155 -> 10
          156 -> 37
          157 -> 217
          158 -> 189
          159 -> 33
          160 -> 65
          161 -> 21
          162 -> 164
          163 -> 25
          164 -> 233
          165 -> 106
          166 -> 85
          167 -> 143
          168 -> 136
          169 -> 62
          170 -> 110
          171 -> 200
          172 -> 38
          173 -> 150
          174 -> 223
          175 -> 75
          176 -> 122
          177 -> 94
          178 -> 2
          179 -> 131
          180 -> 255
          181 -> 14
          182 -> 139
          183 -> 42
          184 -> 80
          185 -> 100
          186 -> 238
          187 -> 127
          188 -> 52
          189 -> 184
          190 -> 3
          191 -> 250
          192 -> 211
          193 -> 102
          194 -> 68
          195 -> 149
          196 -> 105
          197 -> 191
          198 -> 225
          199 -> 81
          200 -> 245
          201 -> 224
          202 -> 141
          203 -> 186
          204 -> 70
          205 -> 251
          206 -> 69
          207 -> 59
          208 -> 43
          209 -> 97
          210 -> 247
          211 -> 185
          212 -> 236
          213 -> 169
          214 -> 30
          215 -> 249
          216 -> 36
          217 -> 155
          218 -> 44
          219 -> 182
          220 -> 239
          221 -> 29
          222 -> 161
          223 -> 15
          224 -> 158
          225 -> 57
          226 -> 99
          227 -> 222
          228 -> 124
          229 -> 129
          230 -> 183
          231 -> 96
          232 -> 111
          233 -> 167
          234 -> 121
          235 -> 101
          236 -> 118
          237 -> 88
          238 -> 87
          239 -> 39
          240 -> 214
          241 -> 16
          242 -> 181
          243 -> 138
          244 -> 156
          245 -> 179
          246 -> 61
          247 -> 31
          248 -> 35
          249 -> 171
          250 -> 199
          251 -> 237
          252 -> 18
          253 -> 135
          254 -> 9
          else -> 235
        }
        // The low byte of seed xor key drives the even places and the next byte the odd places,
        // each minus shift and wrapped into 0..255; a low byte of 10 with shift 20 gives 10 - 20 +
        // 256 = 246.
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // After each char, that parity's key is rotated right by 3 within 8 bits and xored
            // with the decoded char; key 1 rotates to 32. So each char depends on the ones before
            // it and must be decoded in order.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Cached and interned, so later calls for this slot return at once and no longer use seed
        // or key.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
