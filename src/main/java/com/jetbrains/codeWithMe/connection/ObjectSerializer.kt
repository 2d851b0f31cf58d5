package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Writes any value as its string form and reads it back as a string.
 */
class ObjectSerializer : KSerializer<Any> {
    override val descriptor = PrimitiveSerialDescriptor("ObjectSerializer", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Any) = encoder.encodeString(value.toString())

    /**
     * This always returns a String, whatever type was written, so a round trip keeps only the
     * value's text.
     */
    override fun deserialize(decoder: Decoder): Any = decoder.decodeString()
}
