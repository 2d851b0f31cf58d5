/*
 * Provides a shared logger registered under the Proxy class's category.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

import com.intellij.openapi.diagnostic.Logger

object ProxyLog {
    val logger: Logger = Logger.getInstance(Proxy::class.java)
}
