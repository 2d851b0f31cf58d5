package com.jetbrains.rd.platform.codeWithMe.buffered.protocol.frames

import java.nio.ByteBuffer

/**
 * The frames of the transport with the id [transportId].
 */
class FrameCodec(val transportId: String) {
  companion object FrameFactory {
    fun create(): Frame = Frame.Heartbeat

    fun create(transportId: String): FrameCodec = FrameCodec(transportId)

    /**
     * Reads back a frame that [Frame.toBuffer] wrote.
     */
    fun createFrame(buffer: ByteBuffer): Frame = when (val kind = buffer.get()) {
      // Data takes every remaining byte, so a buffer must hold exactly one frame.
      Frame.DATA -> Frame.Data(ByteArray(buffer.remaining()).also { buffer.get(it) })
      Frame.HEARTBEAT -> Frame.Heartbeat
      // Any nonzero byte reads as ready. A missing payload byte throws BufferUnderflowException.
      Frame.REMOTE_TRANSPORT -> RemoteTransport(buffer.get() != 0.toByte())
      else -> error("Unknown frame kind $kind")
    }
  }
}
