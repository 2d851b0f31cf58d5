/*
 * Runs one connection attempt: it waits for that connection's transport, readies it through a
 * registry and tries to make it the result of a future it was handed. Control goes from
 * awaitTransport to updatePriority, then bindTransport and waitForTransportReady, and then
 * future.complete. If there is no transport, the transport never becomes ready, the future was
 * already completed or any Throwable is thrown, the job reports itself through
 * TransportCreatorRegistry.onCreatorFinished, handing over the future, the finishedCreators
 * counter and connectId. Log texts are stored masked in two companion arrays and turned into text
 * on first use by decode.
 */
package com.jetbrains.rd.platform.codeWithMe.connection2

import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

/**
 * Holds everything one attempt needs; attempt is both the value passed to onCreatorFinished and
 * the priority given to the transport it obtains.
 */
internal class ConnectJob(
  private val connection: Connection,
  private val lifetimeDefinition: LifetimeDefinition,
  private val logPrefix: String,
  private val attempt: Int,
  private val registry: TransportCreatorRegistry,
  private val future: CompletableFuture<Client>,
  private val finishedCreators: AtomicInteger,
  private val connectId: String,
) {
  /**
   * Within this method, the one exit that does not call onCreatorFinished is the path where this
   * job completes the future itself.
   */
  suspend fun run() {
    LOG.debug {
      "$logPrefix${decode(1677171720 - 21005, 1677171720 - 24848, SEED.toInt())}"
    }
    // a run that got no transport ends with its own message
    var noTransport = false
    try {
      try {
        LOG.debug {
          "$logPrefix${decode(1677171720 - 21006, 1677171720 - 28243, SEED.toInt())}${connection.name}"
        }
        // Suspends under lifetimeDefinition until the connection yields a transport; a null result
        // is handled as "no transport" just below.
        val transport: Client? = connection.awaitTransport(lifetimeDefinition)

        LOG.info(
          "$logPrefix${decode(1677171720 - 21007, -1677171720 - -30745, SEED.toInt())}${transport?.name}"
        )
        if (transport == null) {
          LOG.debug {
            "$logPrefix${decode(1677171720 - 21008, 1677171720 - 31326, SEED.toInt())}"
          }
          TransportCreatorRegistry.onCreatorFinished(finishedCreators, registry, future, connectId, attempt, logPrefix, connection)
          // Set only after onCreatorFinished has returned, so the finally block picks the
          // no-transport message; the return below still runs that finally block.
          noTransport = true
          return
        }
        // The attempt number becomes the transport's priority, so transports from different
        // attempts can be told apart by it.
        transport.updatePriority(priority = attempt)

        // Binding comes before the readiness wait, so the registry already holds the transport
        // when waitForTransportReady is called.
        registry.bindTransport(logPrefix, transport)
        val isReady = registry.waitForTransportReady(logPrefix, transport)

        if (!isReady) {
          LOG.info(
            "$logPrefix${decode(1677171720 - 21002, 1677171720 - 12200, SEED.toInt())}${transport.name}" +
            decode(1677171720 - 21003, -1677171720 - -29285, SEED.toInt())
          )
          TransportCreatorRegistry.onCreatorFinished(finishedCreators, registry, future, connectId, attempt, logPrefix, connection)
          return
        }

        LOG.info(
          "$logPrefix${decode(1677171720 - 21013, 1677171720 - 23680, SEED.toInt())}${transport.name}" +
          decode(1677171720 - 21014, 1677171720 - 22063, SEED.toInt())
        )
        // CompletableFuture.complete returns true only if this call moved the future out of its
        // pending state, so false means some other completion got there first.
        val isFutureCompleted: Boolean = future.complete(transport)
        LOG.debug {
          "$logPrefix${decode(1677171720 - 21015, -1677171720 - -(-27287).toChar().code, SEED.toInt())}${transport.name}" +
          "${decode(1677171720 - 21016, 1677171720 - (-25596).toChar().code, SEED.toInt())}$isFutureCompleted"
        }
        if (!isFutureCompleted) {
          LOG.warn(
            "$logPrefix${decode(1677171720 - 21009, -1677171720 - -(-31906).toChar().code, SEED.toInt())}${transport.name}" +
            decode(1677171720 - 21010, -1677171720 - -26959, SEED.toInt())
          )
          // This transport lost the race for the future, so its connection lifetime is terminated
          // before the job reports itself finished.
          transport.connectionLifetime().terminate()
          TransportCreatorRegistry.onCreatorFinished(finishedCreators, registry, future, connectId, attempt, logPrefix, connection)
          return
        }

        LOG.info(
          "$logPrefix${decode(1677171720 - 21011, -1677171720 - -31273, SEED.toInt())}${transport.name}"
        )
      }
      catch (t: Throwable) {
        // Any Throwable from the steps above lands here, including a cancellation raised while
        // suspended, and is logged and reported rather than rethrown.
        LOG.debug(
          "$logPrefix${decode(1677171720 - 21012, 1677171720 - (-29262).toChar().code, SEED.toInt())}${connection.name}" +
          "${decode(1677171720 - 21021, -1677171720 - -(-30077).toChar().code, SEED.toInt())}${t.message}",
          t
        )
        TransportCreatorRegistry.onCreatorFinished(finishedCreators, registry, future, connectId, attempt, logPrefix, connection)
      }
    }
    finally {
      // Runs on every exit from the try, including the early returns and the caught Throwable, and
      // logs one of two closing messages chosen by noTransport.
      if (noTransport) {
        LOG.debug {
          "$logPrefix${decode(1677171720 - 21001, 1677171720 - 10434, SEED.toInt())}"
        }
      }
      else {
        LOG.debug {
          "$logPrefix${decode(1677171720 - 21004, -1677171720 - -23880, SEED.toInt())}"
        }
      }
    }
  }

  // Encoded log texts, unpacked once and decoded on first use.
  private companion object {
    /**
     * Passed to decode as SEED.toInt(), which keeps only the low 32 bits of this Long.
     */
    private const val SEED = 129245833022008L

    /**
     * Slots filled by unpack; decoded caches one result per slot, filled lazily by decode.
     */
    private val encoded = arrayOfNulls<String>(18)
    private val decoded = arrayOfNulls<String>(18)

    init {
      // The second call starts writing at the index the first returned, so both packed texts fill
      // one run of slots.
      val count = unpack("", 24, 107, 0)
      unpack("", 25, 19, count)
    }

    // Splits a packed text into length-prefixed parts and stores each part unmasked.
    private fun unpack(packed: String, firstLength: Int, key: Int, start: Int): Int {
      var index = start
      var offset = 0
      var length = firstLength
      if (packed.isEmpty()) return index
      while (true) {
        val chars = packed.substring(offset, offset + length).toCharArray()
        for (i in chars.indices) {
          // i restarts at 0 for each part, so the mask sequence restarts per part too.
          chars[i] = (chars[i].code xor (key xor mask(i % 7))).toChar()
        }
        encoded[index++] = String(chars).intern()
        offset += length
        if (offset >= packed.length) {
          return index
        }
        length = packed[offset].code
        offset++
      }
    }

    /**
     * Callers pass i % 7, so position is 0..6 and the else branch serves only position 6.
     */
    private fun mask(position: Int): Int =
      when (position) {
        0 -> 94
        1 -> 115
        2 -> 80
        3 -> 104
        4 -> 53
        5 -> 96
        else -> 50
      }

    /**
     * index is (id xor seed xor 0x3c3) masked to 16 bits; a slot with no stored part makes decode
     * return at once, and a filled slot is turned into text once and then served from decoded.
     */
    private fun decode(id: Int, key: Int, seed: Int): String {
      val index = (id xor seed xor 0x3c3) and 0xffff
      if (encoded.getOrNull(index) == null) return ""
      if (decoded[index] == null) {
        val chars = encoded[index]!!.toCharArray()
        // shift comes from the low byte of the first stored char, so the first char also takes
        // part in deriving both running keys.
        val shift = substitute(chars[0].code and 0xff)
        val mixed = key xor seed
        // evenKey is the low byte of key xor seed minus shift, wrapped into 0..255; for example, a
        // low byte of 10 with shift 30 gives -20, which becomes 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // oddKey is built the same way from the second byte of key xor seed.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Each key is rotated right by 3 bits within a byte and then mixed with the char just
            // produced; for example, a key of 1 rotates to 32. The char is replaced before this
            // update, so the feedback uses the output char, not the stored one.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decoded[index] = String(chars).intern()
      }
      return decoded[index]!!
    }

    /**
     * Callers mask the input with 0xff, so value is always in 0..255.
     */
    private fun substitute(value: Int): Int =
      when (value) {
        0 -> 188
        1 -> 143
        2 -> 80
        3 -> 72
        4 -> 202
        5 -> 225
        6 -> 61
        7 -> 62
        8 -> 76
        9 -> 29
        10 -> 163
        11 -> 31
        12 -> 198
        13 -> 38
        14 -> 170
        15 -> 182
        16 -> 197
        17 -> 241
        18 -> 139
        19 -> 168
        20 -> 22
        21 -> 96
        22 -> 12
        23 -> 33
        24 -> 135
        25 -> 86
        26 -> 231
        27 -> 232
        28 -> 142
        29 -> 131
        30 -> 41
        31 -> 1
        32 -> 71
        33 -> 244
        34 -> 193
        35 -> 64
        36 -> 133
        37 -> 180
        38 -> 105
        39 -> 152
        40 -> 138
        41 -> 220
        42 -> 222
        43 -> 115
        44 -> 246
        45 -> 147
        46 -> 162
        47 -> 94
        48 -> 50
        49 -> 253
        50 -> 242
        51 -> 124
        52 -> 48
        53 -> 218
        54 -> 46
        55 -> 119
        56 -> 42
        57 -> 166
        58 -> 210
        59 -> 125
        60 -> 113
        61 -> 47
        62 -> 123
        63 -> 95
        64 -> 102
        65 -> 219
        66 -> 252
        67 -> 128
        68 -> 137
        69 -> 120
        70 -> 130
        71 -> 66
        72 -> 209
        73 -> 228
        74 -> 215
        75 -> 108
        76 -> 254
        77 -> 45
        78 -> 75
        79 -> 161
        80 -> 212
        81 -> 194
        82 -> 145
        83 -> 6
        84 -> 213
        85 -> 214
        86 -> 160
        87 -> 43
        88 -> 78
        89 -> 57
        90 -> 28
        91 -> 18
        92 -> 140
        93 -> 185
        94 -> 36
        95 -> 154
        96 -> 235
        97 -> 100
        98 -> 35
        99 -> 88
        100 -> 177
        101 -> 249
        102 -> 104
        103 -> 84
        104 -> 251
        105 -> 26
        106 -> 98
        107 -> 136
        108 -> 250
        109 -> 69
        110 -> 230
        111 -> 236
        112 -> 19
        113 -> 2
        114 -> 101
        115 -> 216
        116 -> 179
        117 -> 87
        118 -> 39
        119 -> 60
        120 -> 205
        121 -> 8
        122 -> 20
        123 -> 79
        124 -> 195
        125 -> 176
        126 -> 34
        127 -> 121
        128 -> 51
        129 -> 158
        130 -> 153
        131 -> 59
        132 -> 25
        133 -> 107
        134 -> 203
        135 -> 206
        136 -> 83
        137 -> 184
        138 -> 240
        139 -> 211
        140 -> 82
        141 -> 16
        142 -> 103
        143 -> 239
        144 -> 127
        145 -> 223
        146 -> 164
        147 -> 67
        148 -> 148
        149 -> 149
        150 -> 237
        151 -> 111
        152 -> 186
        153 -> 112
        154 -> 109
        155 -> 199
        156 -> 201
        157 -> 70
        158 -> 227
        159 -> 146
        160 -> 204
        161 -> 247
        162 -> 141
        163 -> 40
        164 -> 92
        165 -> 11
        166 -> 81
        167 -> 174
        168 -> 189
        169 -> 0
        170 -> 37
        171 -> 122
        172 -> 144
        173 -> 151
        174 -> 10
        175 -> 49
        176 -> 207
        177 -> 191
        178 -> 172
        179 -> 126
        180 -> 165
        181 -> 134
        182 -> 234
        183 -> 114
        184 -> 32
        185 -> 157
        186 -> 167
        187 -> 245
        188 -> 77
        189 -> 24
        190 -> 110
        191 -> 173
        192 -> 200
        193 -> 183
        194 -> 3
        195 -> 15
        196 -> 156
        197 -> 229
        198 -> 56
        199 -> 255
        200 -> 226
        201 -> 14
        202 -> 54
        203 -> 208
        204 -> 196
        205 -> 21
        206 -> 90
        207 -> 93
        208 -> 65
        209 -> 150
        210 -> 129
        211 -> 68
        212 -> 53
        213 -> 187
        214 -> 171
        215 -> 169
        216 -> 97
        217 -> 117
        218 -> 27
        219 -> 23
        220 -> 116
        221 -> 58
        222 -> 85
        223 -> 89
        224 -> 224
        225 -> 73
        226 -> 238
        227 -> 52
        228 -> 44
        229 -> 5
        230 -> 99
        231 -> 30
        232 -> 74
        233 -> 159
        234 -> 13
        235 -> 132
        236 -> 248
        237 -> 233
        238 -> 175
        239 -> 9
        240 -> 192
        241 -> 178
        242 -> 91
        243 -> 190
        244 -> 4
        245 -> 181
        246 -> 243
        247 -> 118
        248 -> 106
        249 -> 221
        250 -> 63
        251 -> 7
        252 -> 17
        253 -> 155
        // 254 is the last explicit entry; 255, the only other value the masked input can take,
        // falls to the else branch.
        254 -> 217
        else -> 55
      }
  }
}
