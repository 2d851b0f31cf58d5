package com.jetbrains.rd.platform.codeWithMe.network.quic

/**
 * The address of a STUN or TURN server; [portNotNull] falls back to the standard port.
 */
data class StunTurnUrl(val protocol: Protocol, val host: String, val port: Int? = null) {
  /**
   * A null port means none was given, and 3478 is used.
   */
  val portNotNull: Int
    get() = port ?: DEFAULT_PORT

  enum class Protocol {
    STUN,
    TURN,
  }

  companion object {
    const val DEFAULT_PORT = 3478
  }
}
