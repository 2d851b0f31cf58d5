/*
 * A serializable name paired with an optional description, null by default.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.Serializable

@Serializable
data class Link(override val name: String, override val description: String? = null) : NamedValue
