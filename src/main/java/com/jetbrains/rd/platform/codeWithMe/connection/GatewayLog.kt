/*
 * Provides a shared logger registered under the SocketConnection class's category.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

import com.intellij.openapi.diagnostic.Logger

object GatewayLog {
    val logger: Logger = Logger.getInstance(SocketConnection::class.java)
}
