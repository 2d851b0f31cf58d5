package com.jetbrains.rd.platform.codeWithMe.connection2

import com.jetbrains.rd.platform.codeWithMe.buffered.protocol.frames.Frame
import com.jetbrains.rd.platform.codeWithMe.buffered.protocol.frames.FrameCodec
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/**
 * A transport handed back by a [Connection].
 */
interface Client {
  val name: String
  val transportId: String

  /**
   * The frame layer the transport is bound through.
   */
  val frame: FrameLayer

  /**
   * A null result is possible, and the caller must handle it.
   */
  suspend fun awaitFrame(): Frame?

  fun updatePriority(priority: Int)

  /**
   * Returns a definition, so the caller can also terminate the connection's lifetime.
   */
  fun connectionLifetime(): LifetimeDefinition

  interface FrameLayer {
    fun bind(codec: FrameCodec)
  }
}
