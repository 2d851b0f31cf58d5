/*
 * Turns a Java InetSocketAddress into the native sockaddr bytes and length that calls into the
 * QUIC library take, written into freshly allocated, zeroed JNA memory.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Memory
import com.sun.jna.Pointer
import java.net.Inet4Address
import java.net.InetSocketAddress

/**
 * A native socket address (sockaddr_in or sockaddr_in6) with its size.
 */
class QuicheSockAddr(val quicheSockAddr: Pointer, private val length: Int) {
    val nativeSize: NativeSize
        get() = NativeSize(length.toLong())

    fun size(): Int = length
}

val InetSocketAddress.quicheSockAddr: QuicheSockAddr
    get() {
        val ipv4 = address is Inet4Address
        // 16 and 28 are the sizes of sockaddr_in and sockaddr_in6.
        val length = if (ipv4) 16 else 28
        val memory = Memory(length.toLong()).apply { clear() }
        // The family is written in native byte order and the port in network byte order: port 443
        // becomes bytes 1 and 187.
        memory.setShort(0, (if (ipv4) AF_INET else AF_INET6).toShort())
        memory.setByte(2, (port ushr 8).toByte())
        memory.setByte(3, port.toByte())
        // The IPv6 address starts at offset 8 because the flow info comes first; that field stays
        // zero from clear().
        memory.write(if (ipv4) 4 else 8, address.address, 0, address.address.size)
        return QuicheSockAddr(memory, length)
    }

private const val AF_INET = 2
/**
 * These are the Linux values of AF_INET and AF_INET6.
 */
private const val AF_INET6 = 10
