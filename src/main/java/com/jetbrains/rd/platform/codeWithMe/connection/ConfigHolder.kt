package com.jetbrains.rd.platform.codeWithMe.connection

import com.jetbrains.rd.platform.codeWithMe.buffered.protocol.frames.Frame

/**
 * Holds a session and sends frames through it.
 */
interface ConfigHolder {
    val config: BaseSession

    /**
     * Frames go out through the holder rather than through the session directly.
     */
    fun send(frame: Frame)
}
