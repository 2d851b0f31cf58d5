/*
 * A forwarded port's socket state, with its address and any error text.
 */
package com.jetbrains.codeWithMe.model

data class RdPortState(val socketState: SocketState, val socketAddress: RdSocketAddress?, val error: String?)
