package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.KSerializer

object ConfigSerializers {

    fun serializer(): KSerializer<config> {
        // Returns the shared ConfigSerializerImpl instance, so every caller gets one serializer.
        return ConfigSerializerImpl.INSTANCE
    }
}
