package com.jetbrains.rd.platform.codeWithMe.network.turn

/**
 * An error response of a TURN server.
 */
class TurnError(val code: Int, val reason: String?) : Exception("TURN error $code: $reason")
