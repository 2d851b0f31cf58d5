package com.jetbrains.rd.platform.codeWithMe.connection

import com.jetbrains.rd.platform.codeWithMe.state.ConnectionProperty
import java.nio.channels.ByteChannel

/**
 * A connection over a byte channel, with its state.
 */
interface ChannelConnection {
    fun getName(): String

    fun getConnected(): ConnectionProperty

    /**
     * The connection's bytes are read and written through this channel.
     */
    fun getByteChannel(): ByteChannel
}
