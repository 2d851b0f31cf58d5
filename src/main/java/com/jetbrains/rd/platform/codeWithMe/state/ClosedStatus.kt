/*
 * The single connection state for a closed connection.
 */
package com.jetbrains.rd.platform.codeWithMe.state

data object ClosedStatus : ClientIdUtil()
