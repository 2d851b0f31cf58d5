package com.jetbrains.codeWithMe.model

/**
 * The [counter]-th chunk of bytes of a forwarded connection.
 */
class DebugTrafficInfo(val counter: Int, val bytes: ByteArray)
