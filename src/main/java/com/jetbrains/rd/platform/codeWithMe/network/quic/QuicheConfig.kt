/*
 * Allocates a native QUIC config at construction and fills it with an idle timeout, a
 * bidirectional stream limit and the application protocols, which it encodes in the
 * length-prefixed form the library expects.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.sun.jna.Pointer
import java.time.Duration

/**
 * A QUIC configuration of the native library.
 */
class QuicheConfig {
    val pointer: Pointer = Quiche.library.quiche_config_new(QUIC_VERSION)

    fun setCommonSensibleOptions(idleTimeout: Duration) {
        Quiche.library.quiche_config_set_max_idle_timeout(pointer, idleTimeout.toMillis())
        Quiche.library.quiche_config_set_initial_max_streams_bidi(pointer, MAX_STREAMS_BIDI)
    }

    fun setSupportedProtocols(protocols: Array<String>) {
        // Each name gets a prefix byte holding its length: ["ab", "c"] becomes 2,'a','b',1,'c'.
        val wireFormat = protocols.map { it.toByteArray() }.fold(ByteArray(0)) { list, name -> list + name.size.toByte() + name }
        val result = Quiche.library.quiche_config_set_application_protos(pointer, wireFormat, QuicheCommon.toNativeSize(wireFormat.size))
        // A negative result means the library rejected the list, and it becomes an IOException.
        QuicheCommon.assertQuicheError("quiche_config_set_application_protos", result.toLong())
    }

    private companion object {
        const val QUIC_VERSION = 1
        const val MAX_STREAMS_BIDI = 100L
    }
}
