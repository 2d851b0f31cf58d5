package com.jetbrains.rd.platform.codeWithMe.connection.transport.errors

/**
 * No transport creator gave a transport.
 */
class CreatorException(message: String) : Exception(message)
