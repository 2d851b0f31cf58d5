/*
 * Declares what a connection session offers. Frames go out through send and flush, and come in
 * either by suspending on receive or through handlers registered with onFrame. Errors are
 * delivered to handlers registered with onError. Readiness is set through the internal setReady
 * and waited on with awaitReady.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

import com.jetbrains.codeWithMe.connection.ConnectionOptions
import com.jetbrains.rd.platform.codeWithMe.buffered.protocol.frames.Frame
import com.jetbrains.rd.platform.codeWithMe.buffered.connection.info.ConnectionInfo
import com.jetbrains.rd.platform.codeWithMe.state.ClientIdUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import java.net.URI
import java.security.cert.X509Certificate
import org.jetbrains.annotations.ApiStatus

interface ConnectionSession : BaseSession {
    val lifetime: Lifetime
    val connectedState: IPropertyView<ClientIdUtil>

    val isConnected: Boolean

    /**
     * The result is nullable, so callers must handle a null frame as well as a real one.
     */
    suspend fun receive(): Frame?

    val serverUri: URI?
    fun send(frame: Frame)
    /**
     * Each handler is bound to the lifetime passed in, not to the session's own lifetime.
     */
    fun onFrame(lifetime: Lifetime, handler: (Frame) -> Unit)
    val isEnabled: Boolean

    fun onError(lifetime: Lifetime, handler: (Throwable) -> Unit)
    val options: ConnectionOptions
    val isRunning: Boolean

    fun close()

    suspend fun awaitReady()

    @ApiStatus.Internal
    fun setReady(state: Boolean)
    fun flush()
    val certificates: List<X509Certificate>
    val info: ConnectionInfo

    val port: Int

    val timeout: Int

    @ApiStatus.Internal
    fun setDelay(delay: Long)
}
