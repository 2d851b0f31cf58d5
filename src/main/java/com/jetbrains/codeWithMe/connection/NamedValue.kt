/*
 * Contract for values that expose a non-null name and an optional description.
 */
package com.jetbrains.codeWithMe.connection

interface NamedValue {
    val name: String
    val description: String?
}
