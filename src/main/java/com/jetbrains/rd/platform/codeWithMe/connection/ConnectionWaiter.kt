/*
 * Suspends until the holder's connected property yields a value other than
 * ConnectingState.Placeholder, then returns that value.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

import com.jetbrains.rd.platform.codeWithMe.state.ClientIdUtil
import com.jetbrains.rd.platform.codeWithMe.state.ConnectingState
import com.jetbrains.rd.util.threading.coroutines.nextValue

private class ConnectionWaiter(private val holder: ConfigHolder) {
    suspend fun await(): ClientIdUtil {
        return holder.config.connected.nextValue { it != ConnectingState.Placeholder }
    }
}
