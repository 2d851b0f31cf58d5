/*
 * Makes the generated ConnectionPayload serializer available as one shared instance.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.KSerializer

object ConnectionPayloadSerializer {
    val INSTANCE: KSerializer<ConnectionPayload> = ConnectionPayload.serializer()
}
