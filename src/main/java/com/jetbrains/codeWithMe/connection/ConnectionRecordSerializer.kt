/*
 * Gives callers one shared instance of the generated ConnectionRecord serializer.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.KSerializer

object ConnectionRecordSerializer {
    val INSTANCE: KSerializer<ConnectionRecord> = ConnectionRecord.serializer()
}
