package com.jetbrains.rd.platform.codeWithMe.connection

import com.jetbrains.rd.platform.codeWithMe.state.ClientIdUtil

/**
 * The log line of a connection's state change.
 */
fun logStateChange(old: ClientIdUtil?, new: ClientIdUtil): String = "state changed: $old -> $new"
