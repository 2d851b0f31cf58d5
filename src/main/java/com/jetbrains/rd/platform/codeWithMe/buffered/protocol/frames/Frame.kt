package com.jetbrains.rd.platform.codeWithMe.buffered.protocol.frames

import java.nio.ByteBuffer

/**
 * A unit of a transport: a kind byte followed by the frame's payload.
 */
sealed class Frame(internal val kind: Byte) {
  protected open fun payload(): ByteArray = ByteArray(0)

  fun toBuffer(): ByteBuffer {
    val payload = payload()
    // flip() sets the limit to the bytes written and rewinds, so the buffer is ready to read. For
    // example, Data of 3 bytes gives a 4-byte buffer.
    return ByteBuffer.allocate(1 + payload.size).put(kind).put(payload).flip()
  }

  class Data(val bytes: ByteArray) : Frame(DATA) {
    override fun payload() = bytes
  }

  data object Heartbeat : Frame(HEARTBEAT)

  internal companion object {
    const val DATA: Byte = 0
    const val HEARTBEAT: Byte = 1
    /**
     * Each kind byte must stay unique, because createFrame dispatches on it.
     */
    const val REMOTE_TRANSPORT: Byte = 2
  }
}
