/*
 * Returns the shared ConnectionRecordSerializer.INSTANCE as the KSerializer for ConnectionRecord
 * values.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.KSerializer

object ConnectionRecordSerializers {

    fun serializer(): KSerializer<ConnectionRecord> {
        return ConnectionRecordSerializer.INSTANCE
    }
}
