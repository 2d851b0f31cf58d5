/*
 * A single shared access point to the native library's INSTANCE binding.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.jetbrains.quiche.stubs.QuicheLibrary

object Quiche {
    val library: QuicheLibrary = QuicheLibrary.INSTANCE
}
