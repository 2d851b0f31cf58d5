package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.Serializable

/**
 * Serializable connection settings. [id], [name], [kind], [from] and [to] are required,
 * every other property is optional.
 */
@Serializable
data class ConnectionDescriptor(
    val id: String,
    val name: String,
    val kind: Address,
    val description: String? = null,
    val alias: String? = null,

    val from: ConnectionOptions,
    val to: ConnectionOptions,

    val required: Boolean = false,
    val options: List<ConnectionOptions>? = null,
    val fallback: ConnectionOptions? = null,
    val type: Variant? = null,
    val tags: Set<Capability>? = null,
    val enabled: Boolean? = null,
    val path: String? = null,
    val attributes: Map<String, String>? = null,
    val hint: String? = null,
    val sticky: Boolean? = null,
) {
    companion object
}
