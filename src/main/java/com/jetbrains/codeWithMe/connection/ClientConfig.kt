package com.jetbrains.codeWithMe.connection

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Serializable set of parameters describing a client connection.
 */
@Serializable
data class ClientConfig(
    val name: String,
    val title: String? = null,
    @Serializable(with = UriSerializer::class)
    val hostUri: URI,

    @Serializable(with = UriSerializer::class)
    val serverUri: URI,

    val proxy: ProxyConfig? = null,
    val capabilities: Set<Capability>,
    val password: String? = null,
    val links: List<Link>,
    val port: Int? = null,
    val options: ConnectionOptions? = null
)
