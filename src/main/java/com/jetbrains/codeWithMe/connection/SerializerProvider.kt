/*
 * A callable object that calls ObjectSerializer() when invoked and returns the result as a
 * KSerializer<Any>.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.KSerializer

internal object SerializerProvider : () -> KSerializer<Any> {
    override fun invoke(): KSerializer<Any> {
        return ObjectSerializer()
    }
}
