package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.jetbrains.rd.platform.codeWithMe.connection.logStateChange
import com.jetbrains.rd.platform.codeWithMe.state.ClientIdUtil
import com.jetbrains.rd.platform.codeWithMe.state.ConnectionProperty
import java.util.concurrent.BlockingDeque

/**
 * A transport over one QUIC stream: bytes put in [toSendQueue] (with a wake-up in [wakeupQueue]) are sent,
 * the bytes received land in [receivedQueue].
 */
abstract class QuicStreamTransport {
    abstract val name: String
    abstract val connected: ConnectionProperty
    /**
     * A deque lets a reader block until bytes arrive.
     */
    abstract val receivedQueue: BlockingDeque<ByteArray>
    abstract val toSendQueue: BlockingDeque<ByteArray>
    /**
     * Put a value here after adding bytes to toSendQueue, so the sender wakes and sends them.
     */
    abstract val wakeupQueue: BlockingDeque<Boolean>

    /**
     * Produces "state changed: old -> new"; old may be null.
     */
    protected fun describeState(old: ClientIdUtil?, new: ClientIdUtil): String = logStateChange(old, new)
}
