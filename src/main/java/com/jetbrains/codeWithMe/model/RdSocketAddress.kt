/*
 * A host string and a port number, compared by value as a data class.
 */
package com.jetbrains.codeWithMe.model

data class RdSocketAddress(val host: String, val port: Int)
