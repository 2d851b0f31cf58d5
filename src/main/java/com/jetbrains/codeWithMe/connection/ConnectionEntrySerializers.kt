/*
 * Returns the shared ConnectionEntrySerializer.INSTANCE as the KSerializer for ConnectionEntry
 * values.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.KSerializer

object ConnectionEntrySerializers {

    fun serializer(): KSerializer<ConnectionEntry> {
        return ConnectionEntrySerializer.INSTANCE
    }
}
