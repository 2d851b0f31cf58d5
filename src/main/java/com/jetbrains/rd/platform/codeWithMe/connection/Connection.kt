/*
 * Anything that exposes a name as a read-only property.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

interface Connection {
    val name: String
}
