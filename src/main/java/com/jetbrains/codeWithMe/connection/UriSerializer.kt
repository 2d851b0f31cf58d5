/*
 * Lets kotlinx serialization store a java.net.URI as one string: serialize writes the URI's
 * toString text, and deserialize parses that text back with the URI constructor.
 */
package com.jetbrains.codeWithMe.connection

import java.net.URI
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes a [URI] as its string.
 */
object UriSerializer : KSerializer<URI> {
    override val descriptor = PrimitiveSerialDescriptor("java.net.URI", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: URI) = encoder.encodeString(value.toString())

    /**
     * Text that is not a valid URI makes the constructor throw URISyntaxException.
     */
    override fun deserialize(decoder: Decoder): URI = URI(decoder.decodeString())
}
