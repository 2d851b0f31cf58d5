/*
 * A serializable named value; leaving out the description gives it null.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionEntry(override val name: String, override val description: String? = null) : NamedValue
