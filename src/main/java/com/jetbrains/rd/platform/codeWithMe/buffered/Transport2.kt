/*
 * A frame transport: send pushes frames out, and incoming frames and errors reach either handlers
 * scoped to a lifetime or suspending receive calls.
 */
package com.jetbrains.rd.platform.codeWithMe.buffered

import com.jetbrains.rd.platform.codeWithMe.buffered.protocol.frames.Frame
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * A transport of frames.
 */
interface Transport2 {
  fun send(frame: Frame)

  fun adviseFrames(lifetime: Lifetime, handler: (Frame) -> Unit)

  fun adviseErrors(lifetime: Lifetime, handler: (Throwable) -> Unit)

  fun start()

  suspend fun receive(): Frame?
}
