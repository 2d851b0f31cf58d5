/*
 * Provides a shared logger registered under the Router class's category.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

import com.intellij.openapi.diagnostic.Logger

object RouterLog {
    val logger: Logger = Logger.getInstance(Router::class.java)
}
