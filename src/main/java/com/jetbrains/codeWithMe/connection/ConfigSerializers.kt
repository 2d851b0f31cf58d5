package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.KSerializer

object ConfigSerializers {

    fun serializer(): KSerializer<ClientConfig> {
        // Returns the shared ConfigSerializer instance, so every caller gets one serializer.
        return ConfigSerializer.INSTANCE
    }
}
