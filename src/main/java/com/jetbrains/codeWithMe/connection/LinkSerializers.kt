/*
 * Returns the shared LinkSerializer.INSTANCE as the KSerializer for Link values.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.KSerializer

object LinkSerializers {

    fun serializer(): KSerializer<Link> {
        return LinkSerializer.INSTANCE
    }
}
