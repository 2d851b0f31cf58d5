/*
 * An exception that carries only a message and has no cause constructor.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

class QuicTimeoutException(message: String) : Exception(message)
