package com.jetbrains.rd.platform.codeWithMe.state

/**
 * A state of a connection: [ConnectingState], [ConnectedState], [ClosedStatus] or [ConnectionError].
 */
sealed class ClientIdUtil
