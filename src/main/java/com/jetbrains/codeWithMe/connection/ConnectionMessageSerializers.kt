/*
 * Returns the shared ConnectionMessageSerializer.INSTANCE as the KSerializer for ConnectionMessage
 * values.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.KSerializer

object ConnectionMessageSerializers {

    fun serializer(): KSerializer<ConnectionMessage> {
        return ConnectionMessageSerializer.INSTANCE
    }
}
