/*
 * Frames a byte channel into length-prefixed messages, where each message is a 4-byte size
 * followed by the frame's bytes. Frames go out synchronously through send. Frames come in either
 * through a daemon reader thread launched by start, which fires each frame to frames subscribers
 * and failures to errors subscribers, or one at a time through receive, which refuses to run while
 * a reader thread is registered. Messages of up to 65536 bytes reuse per-thread buffers, and
 * larger ones get a fresh allocation. Ending the constructor lifetime stops and joins the reader
 * thread, and the reader loop closes the channel when it exits.
 */
package com.jetbrains.rd.platform.codeWithMe.buffered

import com.jetbrains.rd.platform.codeWithMe.buffered.TraceLoggerHolder.logger as transportLogger
import com.jetbrains.rd.platform.codeWithMe.buffered.protocol.frames.Frame
import com.jetbrains.rd.platform.codeWithMe.buffered.protocol.frames.FrameCodec.FrameFactory
import com.jetbrains.rd.platform.codeWithMe.connection.Connection
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.platform.util.readAll
import com.jetbrains.rd.platform.util.writeAll
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tlschannel.NeedsReadException

/**
 * [ByteChannel] based implementation of a transport.
 */
class ByteChannelTransport(
  lifetime: Lifetime,
  private val channelName: String,
  private val channel: ByteChannel,
) : Transport2, Connection {

  /**
   * Built once from a table string and channelName, so the name getter returns the same instance
   * on every call.
   */
  private val displayName = decodeString(-476895923, 476885850, 32874156588411L.toInt()) + channelName

  override val name: String
    get() = displayName

  /**
   * Fired only from readLoop, so subscribers run on the reader thread, one frame at a time.
   */
  private val frames = Signal<Frame>()
  /**
   * Fired only from the general catch in readLoop, and never for interrupt, closed-channel or
   * NeedsReadException exits.
   */
  private val errors = Signal<Throwable>()

  /**
   * Non-null from a successful start until stopReaderThread clears it; while set, receive is
   * rejected.
   */
  private val readerThread = AtomicReference<Thread>()

  init {
    // Termination only stops and joins the reader thread; closing the channel is left to
    // readLoop's exit path.
    lifetime.onTermination {
      transportLogger.info(name + decodeString(394072626, -394097347, 36064446302748L.toInt()))
      stopReaderThread()
    }
  }

  override fun send(frame: Frame) {
    val key = 35396211514564L.toInt()
    val buffer = frame.toBuffer()

    // Rewinding makes remaining() count the whole frame whatever position toBuffer left, e.g. a
    // 100-byte frame gives frameBytes 100 and messageSize 104.
    buffer.rewind()
    val frameBytes = buffer.remaining()
    val messageSize = INT_BYTES + frameBytes

    if (transportLogger.isTraceEnabled) {
      transportLogger.trace(name + decodeString(-1386035980, -1386021584, key) + frameBytes +
                            decodeString(-1386035977, -1386046979, key))
    }


    // Anything that doesn't fit the 65536-byte shared buffer gets its own buffer: a 65532-byte
    // frame needs exactly 65536 and reuses it, while a 65533-byte frame needs 65537 and allocates.
    val data = if (messageSize > BUFFER_SIZE) {
      // Allocate a new buffer for this one message.
      ByteBuffer.allocate(messageSize)
    }
    else {
      // A slice has its own position and limit, so writing through it never moves the thread-local
      // buffer itself; each thread has its own buffer, so sends on different threads don't share
      // storage.
      writeBuffers.get().slice().apply {
        limit(messageSize)
      }
    }

    // ByteBuffer's default big-endian order is used here and by readFrame's getInt, so both ends
    // agree on the header.
    data.putInt(frameBytes)
    data.put(buffer)
    // Rewinding makes writeAll start from the size header rather than from the end of the copied
    // payload.
    data.rewind()

    // The message is already assembled but is dropped without an exception if the channel has
    // closed.
    if (!channel.isOpen) {
      if (transportLogger.isTraceEnabled) {
        transportLogger.trace(name + decodeString(-1386035978, -1386051104, key))
      }
      return
    }

    // A false result from writeAll becomes an IllegalStateException for the caller of send.
    if (!writeAll(channel, data)) {
      throw IllegalStateException(name + decodeString(-1386035975, 1386030314, key))
    }
  }

  override fun adviseFrames(lifetime: Lifetime, handler: (Frame) -> Unit) {
    frames.advise(lifetime, handler)
  }

  override fun adviseErrors(lifetime: Lifetime, handler: (Throwable) -> Unit) {
    errors.advise(lifetime, handler)
  }

  /**
   * Precondition: the channel must be open, otherwise check throws before any thread is created.
   */
  override fun start() {
    val key = 62821096358902L.toInt()
    if (transportLogger.isTraceEnabled) {
      transportLogger.trace(name + decodeString(1390271439, 1390248871, key))
    }

    check(channel.isOpen) {
      name + decodeString(1390271438, 1390265765, key) + channel + decodeString(1390271437, 1390252277, key)
    }

    val thread = Thread(this::readLoop).apply {
      this.name = decodeString(1390271436, 1390271193, key) + channelName
      // Daemon, so an unfinished read loop does not keep the JVM running.
      isDaemon = true
    }

    // Only the first start wins the compare-and-set; a later call throws here before thread.start,
    // so the extra thread never runs.
    check(readerThread.compareAndSet(null, thread)) { name + decodeString(1390271443, 1390275213, key) }
    thread.start()
  }

  /**
   * Pull-style alternative to start; it throws IllegalArgumentException once a reader thread is
   * registered and runs the blocking read on the IO dispatcher.
   */
  override suspend fun receive(): Frame? {
    require(readerThread.get() == null) { decodeString(-196045803, 196029966, 9474893892657L.toInt()) }
    return withContext(Dispatchers.IO) {
      readFrame()
    }
  }

  /**
   * Returns null when the channel is closed or the size header can't be fully read; a bad size or
   * a truncated body throws instead.
   */
  private fun readFrame(): Frame? {
    val key = 6840260175472L.toInt()
    if (!channel.isOpen) {
      transportLogger.warn(name + decodeString(1622736471, 1622722023, key))
      return null
    }

    val readBuffer = readBuffers.get()
    // The header is read through a 4-byte slice starting at offset 0 of this thread's read buffer.
    readBuffer.rewind()

    // read the first 4 bytes to get the size
    readBuffer.slice().let {
      it.limit(INT_BYTES)
      val done = readAll(channel, it)

      if (!done) {
        transportLogger.warn(name + decodeString(1622736470, -1622717192, key))
        return null
      }
    }

    // The slice shares storage with readBuffer, so after rewinding, getInt sees the four bytes
    // just read.
    readBuffer.rewind()
    val size = readBuffer.int

    // Negative sizes and sizes above 300,000,000 both raise IllegalStateException, so no
    // allocation is attempted for them.
    if (size < 0) {
      error(name + decodeString(1622736465, 1622729903, key) + size)
    }

    if (size > 300_000_000) {
      error(name + decodeString(1622736464, 1622736131, key) + size + decodeString(1622736467, 1622733376, key))
    }


    // Read all the available data into the data array based on the frame length.
    val data = if (size > BUFFER_SIZE) {
      // Allocate a new buffer for this one message.
      ByteBuffer.allocate(size)
    }
    else {
      // getInt moved the position to 4; without this rewind the slice would start at offset 4 and
      // hold only 65532 bytes, so limit(size) would fail for sizes between 65533 and 65536.
      readBuffer.rewind()
      readBuffer
    }

    // E.g. a 1000-byte header reuses the thread buffer with limit 1000, while a 70000-byte header
    // gets a new 70000-byte buffer.
    var frameBuffer = data.slice().apply {
      limit(size)
    }

    // readAll returning false mid-body means the stream ended inside a frame, which is reported as
    // an error rather than null.
    if (!readAll(channel, frameBuffer)) {
      error(name + decodeString(1622736477, -1622729296, key) + size)
    }

    // readAll left frameBuffer's position at its end, so a fresh slice from offset 0 is made to
    // hand the full payload to the factory.
    data.rewind()
    frameBuffer = data.slice().apply {
      limit(size)
    }

    if (transportLogger.isTraceEnabled) {
      transportLogger.trace(name + decodeString(1622736476, -1622724177, key) + size)
    }

    // For sizes up to 65536 this slice shares storage with the thread's read buffer, which the
    // next readFrame on the same thread overwrites.
    return FrameFactory.createFrame(frameBuffer)
  }

  /**
   * getAndSet clears the reference atomically, so at most one caller joins a given thread, and
   * receive becomes usable again afterwards.
   */
  private fun stopReaderThread() {
    transportLogger.info(name + decodeString(-526264127, 526284974, 42099795689710L.toInt()))
    val readerThread = readerThread.getAndSet(null)

    if (readerThread != null) {
      ThreadUtil.gracefullyJoinThread(readerThread)
    }
  }

  /**
   * Reads frames until the channel closes or readFrame returns null, then always reaches the close
   * block at the end, because every exception is caught.
   */
  private fun readLoop() {
    val key = 36104266635824L.toInt()

    try {
      transportLogger.info(name + decodeString(-771554791, -771533103, key))
      while (channel.isOpen) {
        val frame = readFrame()

        if (frame == null) {
          transportLogger.info(name + decodeString(-771554792, -771526456, key))
          break
        }
        // Delivery is synchronous, so a slow handler delays reading the next frame.
        frames.fire(frame)
      }
      transportLogger.info(name + decodeString(-771554789, 771536306, key) + channel.hashCode() +
                           decodeString(-771554790, 771545399, key) + channel.isOpen)
      // short pause before the channel gets closed
      Thread.sleep(500)
    }
    catch (e: ClosedByInterruptException) {
      // Interrupt, closed-channel and NeedsReadException exits are only logged and never reach
      // errors subscribers.
      transportLogger.info(name + decodeString(-771554779, 771552212, key))
    }
    catch (e: InterruptedException) {
      // This also catches an interrupt during the pause after the loop; the channel is still
      // closed below.
      transportLogger.info(name + decodeString(-771554780, -771551920, key))
    }
    catch (e: ClosedChannelException) {
      transportLogger.info(name + decodeString(-771554777, 771554773, key))
    }
    catch (e: NeedsReadException) {
      transportLogger.info(name + decodeString(-771554778, 771528558, key))
    }
    catch (e: Throwable) {
      transportLogger.info(name + decodeString(-771554783, -771552279, key) + e.message)
      // Errors are forwarded only when the exception has a message and it lacks a certain table
      // string; exceptions with a null message are logged once and not forwarded.
      if (e.message != null && !e.message!!.contains(decodeString(-771554784, 771527253, key))) {
        // the stacktrace is logged only for exceptions that are not IOExceptions
        if (e !is IOException) {
          transportLogger.error(name + decodeString(-771554781, 771540223, key) + e.message, e)
        }
        transportLogger.info(name + decodeString(-771554782, -771528221, key) + e.message)
        errors.fire(e)
      }
    }

    // Runs on every exit from the loop; any failure while closing is swallowed so the thread ends
    // quietly.
    channel.let {
      try {
        transportLogger.info(name + decodeString(-771554771, 771524957, key) + it.hashCode() +
                             decodeString(-771554772, -771536265, key) + it.isOpen +
                             decodeString(-771554769, -771545627, key) + it.hashCode())
        it.close()
      }
      catch (e: Throwable) {
      }
    }
  }

  companion object {
    /**
     * Size of the length header written by send and read by readFrame.
     */
    private const val INT_BYTES = 4
    /**
     * Capacity of each thread-local buffer and the threshold above which a message gets its own
     * allocation.
     */
    private const val BUFFER_SIZE = 65536

    /**
     * Both arrays have 43 slots; decodedStrings caches decodeString results by slot.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    // Fills the encoded string table from the packed blobs.
    init {
      // Walks the packed blobs chunk by chunk, XORing each char with key xor a mask that repeats
      // every 7 positions, and interns each result into the next slot.
      val strings = arrayOfNulls<String>(43)
      var count = 0
      var blob = ""
      var blobLength = "".length
      var chunkLength = 8
      var position = -1
      var key = 82
      var lastBlob = false
      while (blobLength > 0) {
        position++
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          val mask = when (index % 7) {
            0 -> 122
            1 -> 119
            2 -> 9
            3 -> 110
            4 -> 35
            5 -> 90
            else -> 79
          }
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += chunkLength
        // The char right after a chunk gives the length of the next chunk; at the end of the first
        // blob the walk switches to the second with key 25 and initial length 10, and it stops
        // after the second.
        if (position < blobLength) {
          chunkLength = blob[position].code
        }
        else if (!lastBlob) {
          blob = ""
          blobLength = "".length
          chunkLength = 10
          position = -1
          key = 25
          lastBlob = true
        }
        else {
          break
        }
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(43)
    }

    /**
     * One 65536-byte buffer per thread, created on first use by that thread.
     */
    private val readBuffers: ThreadLocal<ByteBuffer> = ThreadLocal.withInitial { allocateReadBuffer() }

    private val writeBuffers: ThreadLocal<ByteBuffer> = ThreadLocal.withInitial { allocateWriteBuffer() }

    private fun allocateReadBuffer() =
      ByteBuffer.allocate(BUFFER_SIZE)

    private fun allocateWriteBuffer() =
      ByteBuffer.allocate(BUFFER_SIZE)

    // Resolves an entry of the encoded string table and caches the result.
    private fun decodeString(index: Int, seed: Int, key: Int): String {
      // The slot is index xor key xor a constant, kept to its low 16 bits; a slot outside the 43
      // entries or a null entry yields an empty string.
      val slot = (index xor key xor 0xffffd835.toInt()) and 0xffff
      if (encodedStrings.getOrNull(slot) == null) return ""
      // Each slot is decoded on first use and then served from decodedStrings.
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // A 256-entry lookup on the low byte of the first char picks the mask subtracted from both
        // key bytes.
        val mask = when (chars[0].code and 0xff) {
          0 -> 119
          1 -> 146
          2 -> 217
          3 -> 115
          4 -> 225
          5 -> 167
          6 -> 107
          7 -> 52
          8 -> 64
          9 -> 55
          10 -> 216
          11 -> 37
          12 -> 209
          13 -> 27
          14 -> 0
          15 -> 72
          16 -> 99
          17 -> 6
          18 -> 24
          19 -> 230
          20 -> 141
          21 -> 14
          22 -> 113
          23 -> 156
          24 -> 30
          25 -> 207
          26 -> 210
          27 -> 104
          28 -> 223
          29 -> 34
          30 -> 198
          31 -> 221
          32 -> 185
          33 -> 28
          34 -> 179
          35 -> 254
          36 -> 255
          37 -> 54
          38 -> 245
          39 -> 123
          40 -> 11
          41 -> 74
          42 -> 102
          43 -> 51
          44 -> 145
          45 -> 91
          46 -> 196
          47 -> 50
          48 -> 162
          49 -> 184
          50 -> 48
          51 -> 19
          52 -> 147
          53 -> 158
          54 -> 239
          55 -> 73
          56 -> 92
          57 -> 108
          58 -> 85
          59 -> 248
          60 -> 197
          61 -> 106
          62 -> 199
          63 -> 173
          64 -> 12
          65 -> 186
          66 -> 138
          67 -> 118
          68 -> 144
          69 -> 154
          70 -> 15
          71 -> 204
          72 -> 247
          73 -> 163
          74 -> 95
          75 -> 189
          76 -> 96
          77 -> 126
          78 -> 169
          79 -> 1
          80 -> 172
          81 -> 46
          82 -> 49
          83 -> 244
          84 -> 40
          85 -> 86
          86 -> 69
          87 -> 53
          88 -> 98
          89 -> 159
          90 -> 228
          91 -> 202
          92 -> 148
          93 -> 224
          94 -> 211
          95 -> 67
          96 -> 89
          97 -> 82
          98 -> 253
          99 -> 81
          100 -> 139
          101 -> 109
          102 -> 97
          103 -> 61
          104 -> 103
          105 -> 128
          106 -> 183
          107 -> 205
          108 -> 60
          109 -> 177
          110 -> 47
          111 -> 39
          112 -> 131
          113 -> 155
          114 -> 165
          115 -> 120
          116 -> 58
          117 -> 235
          118 -> 137
          119 -> 151
          120 -> 157
          121 -> 45
          122 -> 234
          123 -> 7
          124 -> 38
          125 -> 175
          126 -> 29
          127 -> 187
          128 -> 237
          129 -> 249
          130 -> 127
          131 -> 63
          132 -> 226
          133 -> 21
          134 -> 170
          135 -> 208
          136 -> 8
          137 -> 56
          138 -> 25
          139 -> 10
          140 -> 229
          141 -> 129
          142 -> 213
          143 -> 68
          144 -> 219
          145 -> 77
          146 -> 240
          147 -> 134
          148 -> 231
          149 -> 182
          150 -> 114
          151 -> 23
          152 -> 178
          153 -> 43
          154 -> 62
          155 -> 246
          156 -> 168
          157 -> 222
          158 -> 94
          159 -> 250
          160 -> 100
          161 -> 122
          162 -> 166
          163 -> 5
          164 -> 87
          165 -> 57
          166 -> 150
          167 -> 191
          168 -> 42
          169 -> 32
          170 -> 83
          171 -> 16
          172 -> 251
          173 -> 220
          174 -> 65
          175 -> 20
          176 -> 188
          177 -> 78
          178 -> 212
          179 -> 194
          180 -> 192
          181 -> 31
          182 -> 233
          183 -> 41
          184 -> 4
          185 -> 227
          186 -> 153
          187 -> 241
          188 -> 206
          189 -> 79
          190 -> 130
          191 -> 164
          192 -> 236
          193 -> 71
          194 -> 3
          195 -> 214
          196 -> 203
          197 -> 201
          198 -> 36
          199 -> 70
          200 -> 252
          201 -> 59
          202 -> 93
          203 -> 142
          204 -> 171
          205 -> 200
          206 -> 190
          207 -> 35
          208 -> 243
          209 -> 176
          210 -> 232
          211 -> 180
          212 -> 121
          213 -> 75
          214 -> 84
          215 -> 66
          216 -> 117
          217 -> 140
          218 -> 22
          219 -> 136
          220 -> 125
          221 -> 90
          222 -> 161
          223 -> 218
          224 -> 135
          225 -> 2
          226 -> 132
          227 -> 160
          228 -> 33
          229 -> 88
          230 -> 143
          231 -> 13
          232 -> 112
          233 -> 193
          234 -> 181
          235 -> 116
          236 -> 80
          237 -> 17
          238 -> 242
          239 -> 174
          240 -> 110
          241 -> 215
          242 -> 76
          243 -> 26
          244 -> 195
          245 -> 9
          246 -> 105
          247 -> 101
          248 -> 111
          249 -> 133
          250 -> 44
          251 -> 152
          252 -> 238
          253 -> 18
          254 -> 149
          else -> 124
        }
        // The key bytes are the low and second bytes of seed xor key minus the mask, wrapped into
        // 0..255; e.g. a low byte of 16 with mask 20 gives 252.
        val mixed = seed xor key
        var low = (mixed and 0xff) - mask
        if (low < 0) {
          low += 256
        }
        var high = ((mixed and 0xffff) ushr 8) - mask
        if (high < 0) {
          high += 256
        }
        // Even positions use the low byte and odd positions the high byte; after each char the
        // byte used is rotated right by 3 within 8 bits (1 becomes 32) and XORed with the char
        // just produced.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor low).toChar()
            low = (((low ushr 3) or (low shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor high).toChar()
            high = (((high ushr 3) or (high shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
