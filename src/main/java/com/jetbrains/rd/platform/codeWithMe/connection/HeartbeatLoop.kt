/*
 * Sends a newly created frame through the holder, then waits the configured heartbeat delay,
 * repeating while the given scope is active.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

import com.jetbrains.rd.platform.codeWithMe.buffered.protocol.frames.FrameCodec
import com.jetbrains.rd.platform.codeWithMe.settings.timeouts.ConnectionTimeouts.TimeoutSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private class HeartbeatLoop(private val holder: ConfigHolder) {
    suspend fun run(scope: CoroutineScope) {
        // The delay is read once per run call, so a settings change is picked up only on a later
        // call.
        val heartbeatDelay = TimeoutSettings.instance.heartbeatDelay

        while (scope.isActive) {
            holder.send(FrameCodec.FrameFactory.create())
            delay(heartbeatDelay)
        }
    }
}
