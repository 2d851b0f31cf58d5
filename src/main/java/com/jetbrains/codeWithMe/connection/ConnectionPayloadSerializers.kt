/*
 * Returns the shared ConnectionPayloadSerializer.INSTANCE as the KSerializer for ConnectionPayload
 * values.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.KSerializer

object ConnectionPayloadSerializers {

    fun serializer(): KSerializer<ConnectionPayload> {
        return ConnectionPayloadSerializer.INSTANCE
    }
}
