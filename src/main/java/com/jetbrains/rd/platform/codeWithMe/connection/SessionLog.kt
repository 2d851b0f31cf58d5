/*
 * Holds a logger under Connection2's class category, private to this object.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

import com.intellij.openapi.diagnostic.Logger

object SessionLog {
    private val logger: Logger = Logger.getInstance(Connection2::class.java)
}
