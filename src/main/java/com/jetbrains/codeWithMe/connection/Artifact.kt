/*
 * A serializable name with an optional description, null when omitted.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.Serializable

@Serializable
data class Artifact(override val name: String, override val description: String? = null) : NamedValue
