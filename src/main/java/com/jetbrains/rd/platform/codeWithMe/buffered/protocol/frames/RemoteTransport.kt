package com.jetbrains.rd.platform.codeWithMe.buffered.protocol.frames

/**
 * Tells the other side whether this transport is ready.
 */
data class RemoteTransport(val isReady: Boolean) : Frame(REMOTE_TRANSPORT) {
  /**
   * One payload byte: 1 when ready, 0 otherwise.
   */
  override fun payload() = byteArrayOf(if (isReady) 1 else 0)
}
