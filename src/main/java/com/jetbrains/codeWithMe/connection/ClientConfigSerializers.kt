/*
 * Returns ConfigSerializer.INSTANCE as the KSerializer used for ClientConfig values.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.KSerializer

object ClientConfigSerializers {

    fun serializer(): KSerializer<ClientConfig> {
        return ConfigSerializer.INSTANCE
    }
}
