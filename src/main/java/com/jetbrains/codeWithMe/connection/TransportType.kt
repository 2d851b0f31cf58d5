package com.jetbrains.codeWithMe.connection

/**
 * The kinds of transport a connection can run over.
 */
enum class TransportType(val presentableName: String) {
    /**
     * presentableName is the display text; code should compare the constants, not this text.
     */
    SOCKET("Socket"),
    QUIC("QUIC"),
    TURN("TURN relay"),
}
