/*
 * Gathers connection creators and races them to produce one client transport. awaitTransport
 * numbers each attempt from a counter shared by all registries, launches one ConnectJob per
 * registered creator on the application coroutine scope, and waits up to the connect timeout on a
 * future that every job receives. onCreatorFinished counts the jobs that finish and fails that
 * future once all registered creators have reported. waitForTransportReady and bindTransport then
 * check the first frame of a chosen client and attach a codec to it. Log and error texts come from
 * a companion table that is unpacked once at class load and decoded slot by slot on first use.
 */
package com.jetbrains.rd.platform.codeWithMe.connection2

import com.intellij.openapi.diagnostic.debug
import com.intellij.util.containers.ConcurrentList
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.codeWithMe.connection.TransportType
import com.jetbrains.rd.platform.codeWithMe.buffered.protocol.frames.FrameCodec
import com.jetbrains.rd.platform.codeWithMe.buffered.protocol.frames.RemoteTransport
import com.jetbrains.rd.platform.codeWithMe.connection.transport.errors.CreatorException
import com.jetbrains.rd.platform.codeWithMe.services.ApplicationServices
import com.jetbrains.rd.platform.codeWithMe.settings.timeouts.ConnectionTimeouts.TimeoutSettings
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

/**
 * The constructor lifetime parents the nested lifetime of every connection attempt. Creators sit
 * in a concurrent list, so the list can be added to and read while jobs are running.
 */
class TransportCreatorRegistry(private val lifetime: Lifetime): TransportCreators {
  companion object {
    /**
     * Table entries after the init pass. A slot is null when the table holds fewer than 27
     * entries.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Per-slot cache for decryptString, the same size as encryptedStrings, so each slot is decoded
     * at most once per successful fill.
     */
    private val decryptedStrings: Array<String?>
    /**
     * Because this lives in the companion, every registry instance draws attempt numbers from the
     * same sequence.
     */
    private val creatorCounter: AtomicInteger

    init {
      // Unpacks the encoded string table: length-prefixed chunks, each XOR-ed with the key of its part
      val strings = arrayOfNulls<String>(27)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 21
      // Starts at -1 so the index++ at the top of the loop lands on 0 for the first chunk, which
      // has a fixed length and no prefix character.
      var index = -1
      var key = 42
      var secondPart = false
      while (dataLength > 0) {
        index++
        val chars = data.substring(index, index + chunkLength).toCharArray()
        for (pos in chars.indices) {
          // The salt repeats every seven characters. Positions 6, 13, 20 and so on fall to
          // positionSalt's else branch.
          chars[pos] = (chars[pos].code xor (key xor positionSalt(pos % 7))).toChar()
        }
        strings[count++] = String(chars).intern()
        // Moves the index onto the length character of the next chunk. For example, the first
        // chunk covers characters 0 to 20, index becomes 21, the code of character 21 gives the
        // next length, and the next pass reads from 22.
        index += chunkLength
        if (index < dataLength) {
          chunkLength = data[index].code
          continue
        }
        // The first exhausted part switches to the second part, which restarts with a fixed first
        // chunk of 21 and a different key. The loop stops when the second part is exhausted.
        if (secondPart) break
        secondPart = true
        data = ""
        dataLength = data.length
        chunkLength = 21
        index = -1
        key = 31
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(27)
      creatorCounter = AtomicInteger(0)
    }

    /**
     * Only called with pos % 7, so the argument is always 0 to 6.
     */
    private fun positionSalt(position: Int): Int {
      return when (position) {
        0 -> 33
        1 -> 3
        2 -> 89
        3 -> 85
        4 -> 106
        5 -> 113
        else -> 38
      }
    }

    /**
     * Lookup from a byte value to another byte value. decryptString calls it with the low byte of
     * an entry's first character, so the argument is 0 to 255.
     */
    private fun keySeed(marker: Int): Int {
      return when (marker) {
        0 -> 49
        1 -> 204
        2 -> 118
        3 -> 135
        4 -> 172
        5 -> 183
        6 -> 231
        7 -> 184
        8 -> 84
        9 -> 146
        10 -> 143
        11 -> 121
        12 -> 210
        13 -> 15
        14 -> 108
        15 -> 155
        16 -> 73
        17 -> 189
        18 -> 112
        19 -> 131
        20 -> 76
        21 -> 98
        22 -> 123
        23 -> 87
        24 -> 174
        25 -> 109
        26 -> 42
        27 -> 64
        28 -> 237
        29 -> 53
        30 -> 253
        31 -> 167
        32 -> 156
        33 -> 217
        34 -> 224
        35 -> 229
        36 -> 152
        37 -> 68
        38 -> 232
        39 -> 60
        40 -> 222
        41 -> 36
        42 -> 247
        43 -> 23
        44 -> 88
        45 -> 141
        46 -> 150
        47 -> 196
        48 -> 25
        49 -> 129
        50 -> 203
        51 -> 145
        52 -> 91
        53 -> 175
        54 -> 205
        55 -> 75
        56 -> 14
        57 -> 95
        58 -> 138
        59 -> 144
        60 -> 130
        61 -> 241
        62 -> 164
        63 -> 169
        64 -> 35
        65 -> 8
        66 -> 235
        67 -> 171
        68 -> 55
        69 -> 238
        70 -> 236
        71 -> 128
        72 -> 29
        73 -> 186
        74 -> 151
        75 -> 19
        76 -> 147
        77 -> 250
        78 -> 194
        79 -> 77
        80 -> 21
        81 -> 225
        82 -> 74
        83 -> 12
        84 -> 159
        85 -> 114
        86 -> 85
        87 -> 6
        88 -> 5
        89 -> 107
        90 -> 207
        91 -> 255
        92 -> 116
        93 -> 16
        94 -> 134
        95 -> 239
        96 -> 177
        97 -> 24
        98 -> 34
        99 -> 166
        100 -> 197
        101 -> 81
        102 -> 193
        103 -> 70
        104 -> 120
        105 -> 245
        106 -> 10
        107 -> 27
        108 -> 30
        109 -> 20
        110 -> 142
        111 -> 1
        112 -> 214
        113 -> 32
        114 -> 57
        115 -> 106
        116 -> 243
        117 -> 240
        118 -> 163
        119 -> 223
        120 -> 17
        121 -> 33
        122 -> 97
        123 -> 252
        124 -> 140
        125 -> 104
        126 -> 160
        127 -> 92
        128 -> 13
        129 -> 226
        130 -> 227
        131 -> 79
        132 -> 61
        133 -> 208
        134 -> 28
        135 -> 0
        136 -> 158
        137 -> 2
        138 -> 7
        139 -> 83
        140 -> 249
        141 -> 244
        142 -> 111
        143 -> 45
        144 -> 187
        145 -> 233
        146 -> 153
        147 -> 192
        148 -> 96
        149 -> 56
        150 -> 216
        151 -> 113
        152 -> 188
        153 -> 125
        154 -> 67
        155 -> 198
        156 -> 180
        157 -> 37
        158 -> 218
        159 -> 190
        160 -> 219
        161 -> 127
        162 -> 115
        163 -> 48
        164 -> 78
        165 -> 212
        166 -> 154
        167 -> 251
        168 -> 182
        169 -> 122
        170 -> 65
        171 -> 80
        172 -> 26
        173 -> 3
        174 -> 133
        175 -> 199
        176 -> 179
        177 -> 176
        178 -> 59
        179 -> 82
        180 -> 248
        181 -> 132
        182 -> 178
        183 -> 89
        184 -> 103
        185 -> 168
        186 -> 9
        187 -> 102
        188 -> 148
        189 -> 137
        190 -> 44
        191 -> 124
        192 -> 22
        193 -> 54
        194 -> 43
        195 -> 162
        196 -> 201
        197 -> 4
        198 -> 200
        199 -> 191
        200 -> 165
        201 -> 213
        202 -> 100
        203 -> 157
        204 -> 41
        205 -> 246
        206 -> 110
        207 -> 254
        208 -> 206
        209 -> 66
        210 -> 136
        211 -> 18
        212 -> 71
        213 -> 99
        214 -> 230
        215 -> 119
        216 -> 69
        217 -> 58
        218 -> 94
        219 -> 31
        220 -> 181
        221 -> 50
        222 -> 139
        223 -> 202
        224 -> 105
        225 -> 220
        226 -> 90
        227 -> 209
        228 -> 185
        229 -> 39
        230 -> 38
        231 -> 211
        232 -> 40
        233 -> 228
        234 -> 51
        235 -> 46
        236 -> 117
        237 -> 170
        238 -> 93
        239 -> 86
        240 -> 47
        241 -> 149
        242 -> 195
        243 -> 52
        244 -> 62
        245 -> 72
        246 -> 101
        247 -> 161
        248 -> 215
        249 -> 242
        250 -> 173
        251 -> 63
        252 -> 221
        253 -> 234
        254 -> 11
        else -> 126
      }
    }

    /**
     * The slot comes from XORing slotKey, key and a constant, masked to 16 bits. Any slot outside
     * the 27-entry table, or an unfilled slot, yields "" instead of throwing. Two running 8-bit
     * keys decode the characters: one for even positions and one for odd positions.
     */
    private fun decryptString(slotKey: Int, charKey: Int, key: Int): String {
      val slot = (slotKey xor key xor 0x1db9) and 0xffff
      if (encryptedStrings.getOrNull(slot) == null) return ""
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        val seed = keySeed(chars[0].code and 0xff)
        val mixed = charKey xor key
        // The low byte of the mixed key minus the seed, wrapped into 0..255. For example, a low
        // byte of 10 with a seed of 20 gives -10, and adding 256 gives 246.
        var evenKey = (mixed and 0xff) - seed
        if (evenKey < 0) {
          evenKey += 256
        }
        // The same wrap applies to the second byte of the mixed key, which drives the odd
        // positions.
        var oddKey = ((mixed and 0xffff) ushr 8) - seed
        if (oddKey < 0) {
          oddKey += 256
        }
        for (pos in chars.indices) {
          if (pos % 2 == 0) {
            chars[pos] = (chars[pos].code xor evenKey).toChar()
            // Rotates the key right by 3 within 8 bits, then XORs in the decoded character. Each
            // output therefore depends on every earlier character of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
          }
          else {
            chars[pos] = (chars[pos].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
          }
        }
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }

    /**
     * Called once per finished job. All calls for one attempt share creatorsCounter, and only the
     * call that brings it up to the current number of registered creators fails the future. For
     * example, with three creators, the third finish completes the future exceptionally. If the
     * future was already completed, CompletableFuture ignores this.
     */
    internal fun onCreatorFinished(creatorsCounter: AtomicInteger,
                                   registry: TransportCreatorRegistry,
                                   connectResultFuture: CompletableFuture<Client>,
                                   connectId: String,
                                   attempt: Int,
                                   jobName: String,
                                   creator: Connection) {
      // Long.toInt keeps only the low 32 bits of the literal.
      val key = 30592422515082L.toInt()
      LOG.debug { jobName + decryptString(-629529210 - 6498, -629529210 - -4202, key) + creator.name }
      // The count is compared with the live list size, so a creator added during an attempt raises
      // the threshold for that attempt.
      if (creatorsCounter.incrementAndGet() != registry.creators.size) {
        return
      }
      val size = registry.creators.size
      connectResultFuture.completeExceptionally(CreatorException(connectId + decryptString(-629529210 - 6491, 629529210 - 11102, key) +
        size + decryptString(-629529210 - 6492, -629529210 - -17261, key) + attempt + decryptString(-629529210 - 6493, -629529210 - 1046, key)))
    }
  }

  private val creators: ConcurrentList<Connection> = ContainerUtil.createConcurrentList()
  /**
   * Reads the shared attempt counter, not the number of registered creators.
   */
  val creatorCount: Int get() = creatorCounter.get()

  override fun getCreators(): List<Connection> {
    // Returns a snapshot, so callers never see later additions.
    return creators.toList()
  }

  override fun addCreator(creator: Connection) {
    creators.add(creator)
  }

  override fun addCreators(creators: List<Connection>) {
    for (creator in creators) {
      addCreator(creator)
    }
  }

  override fun getCreatorsByType(transportType: TransportType): List<Connection> {
    // Builds a new list on each call. An unmatched type gives an empty list.
    return creators.filter { it.transportType == transportType }
  }

  override suspend fun awaitTransport(lifetime: Lifetime): Client {
    val key = 72451019151060L.toInt()
    LOG.info(decryptString(-784191810 - -23722, 784191810 - (-18524).toChar().code, key) + creators.size)

    // With no creators, no job would ever complete or fail the future, so the method fails at
    // once.
    if (creators.isEmpty()) throw CreatorException(decryptString(-784191810 - -23725, -784191810 - -(-28891).toChar().code, key))

    val connectResultFuture = CompletableFuture<Client>()
    // Nested under the registry's lifetime, not under the lifetime parameter. Every job of this
    // attempt shares it.
    val creatorsLifetime = this.lifetime.createNested()
    // getAndIncrement makes the first attempt 0.
    val attempt = creatorCounter.getAndIncrement()
    val connectId = decryptString(-784191810 - -23724, 784191810 - 30148, key) + attempt

    // The lifetime parameter is used only to log its termination.
    lifetime.onTermination {
      LOG.debug { connectId + decryptString(112982340 - 2203, -112982340 - -22171, 10153415666950L.toInt()) }
    }

    // A fresh counter per attempt, handed to every job and on to onCreatorFinished.
    val finishedCreators = AtomicInteger(0)
    // Iterates a snapshot, so creators added while jobs launch are not started in this attempt.
    for (creator in creators.toList()) {
      val jobName = decryptString(-784191810 - -23719, -784191810 - -22075, key) + creator.transportType.presentableName +
        decryptString(-784191810 - -23718, -784191810 - -22955, key) + attempt
      LOG.debug { jobName + decryptString(-784191810 - -23721, -784191810 - -28392, key) + creator.name }
      // launch returns at once. This method does not wait for the jobs, only for the shared
      // future.
      ApplicationServices.instance.coroutineScope.launch(ApplicationServices.dispatcher) {
        ConnectJob(creator, creatorsLifetime, jobName, attempt, this@TransportCreatorRegistry, connectResultFuture, finishedCreators, connectId).run()
      }
    }

    val timeout = TimeoutSettings.connectTimeout.value
    LOG.info(connectId + decryptString(-784191810 - -23720, 784191810 - 23710, key) + timeout +
             decryptString(-784191810 - -23715, 784191810 - 29634, key))
    // withTimeoutOrNull yields null on timeout. If onCreatorFinished failed the future first,
    // await rethrows that CreatorException.
    val connectResult = withTimeoutOrNull(timeout) {
      connectResultFuture.await()
    }

    if (connectResult == null) {
      throw IllegalStateException(
        decryptString(-784191810 - -23714, 784191810 - (-20729).toChar().code, key) + timeout
      )
    }

    LOG.info(connectId + decryptString(-784191810 - -23717, 784191810 - 28462, key) + connectResult.name)
    return connectResult
  }

  /**
   * Returns true only when the first frame arrives within the ready timeout, is a RemoteTransport
   * and reports isReady. A timeout or any other frame type yields false.
   */
  internal suspend fun waitForTransportReady(logPrefix: String, transportInfo: Client): Boolean {
    val key = 88757303508180L.toInt()
    val timeout = TimeoutSettings.transportReadyTimeout.value
    LOG.info(logPrefix + decryptString(1804309620 + 19720, 1804309620 - 3507, key) + transportInfo.name +
             decryptString(1804309620 + 19723, -1804309620 - 26437, key) + timeout)

    val frame = withTimeoutOrNull(timeout) {
      transportInfo.awaitFrame()
    }

    if (frame == null) {
      LOG.debug { logPrefix + decryptString(1804309620 + 19722, 1804309620 + 1780, key) + timeout }
      return false
    }

    if (frame !is RemoteTransport) {
      LOG.warn(logPrefix + decryptString(1804309620 + 19717, 1804309620 + 1840, key) + frame)
      return false
    }

    return frame.isReady
  }

  internal fun bindTransport(logPrefix: String, transportInfo: Client) {
    LOG.info(logPrefix + decryptString(-1855820130 - -25457, 1855820130 - 19779, 96317080784806L.toInt()) + transportInfo.name)

    // The codec is created from the client's transportId and then bound to its frame, so the frame
    // must exist when this is called.
    val handle = FrameCodec.create(transportInfo.transportId)
    transportInfo.frame.bind(handle)
  }
}
