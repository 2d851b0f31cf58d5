/*
 * Helpers for calls into the native QUIC library: size and boolean conversions for its C
 * signatures, and negative result codes turned into names or IOExceptions.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.ochafik.lang.jnaerator.runtime.NativeSize
import java.io.IOException

/**
 * Conversions to and from the native library's types, and its error codes.
 */
object QuicheCommon {
    private const val QUICHE_ERR_DONE = -1L

    private val errorNames = mapOf(
        QUICHE_ERR_DONE to "DONE",
        -2L to "BUFFER_TOO_SHORT",
        -5L to "INVALID_PACKET",
        -12L to "STREAM_LIMIT",
    )

    fun toNativeSize(size: Int): NativeSize = NativeSize(size.toLong())

    fun toBoolean(value: Byte): Boolean = value != 0.toByte()

    fun toByte(value: Boolean): Byte = if (value) 1 else 0

    fun isQuicheErrDone(result: Long): Boolean = result == QUICHE_ERR_DONE

    /**
     * A code that is not in the table still gets a readable form; for example, -3 gives "error
     * -3".
     */
    fun getQuicheErrorName(error: Long): String = errorNames[error] ?: "error $error"

    fun getQuicheErrorName(error: Int): String = getQuicheErrorName(error.toLong())

    fun assertQuicheError(operation: String, result: Long) {
        // Zero and positive results pass; -2 throws IOException "op failed: BUFFER_TOO_SHORT".
        if (result < 0) throw IOException("$operation failed: ${getQuicheErrorName(result)}")
    }
}
