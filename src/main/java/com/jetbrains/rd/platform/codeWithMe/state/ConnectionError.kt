/*
 * The connection state for a failure, carrying its throwable.
 */
package com.jetbrains.rd.platform.codeWithMe.state

data class ConnectionError(val error: Throwable) : ClientIdUtil()
