/*
 * Checks the kotlinx.serialization JSON form of the connection model. A client config and a
 * connection descriptor must survive an encode and decode round trip, a client spec and a
 * distribution info must decode from literal JSON, and serializer providers must return shared
 * instances. Each equality check passes only if the model classes compare by value.
 */
package com.jetbrains.codeWithMe.connection

import java.net.URI
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ConnectionSerializationTest {
  @Test
  fun `a client config goes to JSON and back`() {
    // Includes a link with a null field and capabilities built with one argument and with two.
    val config = ClientConfig(
      name = "guest",
      hostUri = URI("tcp://127.0.0.1:5990"),
      serverUri = URI("https://relay.example/session?id=1"),
      capabilities = setOf(Capability("audio"), Capability("video", "camera")),
      links = listOf(Link("docs", null)),
      options = ConnectionOptions("direct"),
    )
    val serializer = ClientConfigSerializers.serializer()

    // Encodes with the client config serializer and decodes with the config serializer; the last
    // test asserts that these two are the same instance.
    val text = Json.encodeToString(serializer, config)

    assertEquals(config, Json.decodeFromString(ConfigSerializers.serializer(), text))
  }

  @Test
  fun `a connection descriptor goes to JSON and back, and one without id is refused`() {
    val descriptor = ConnectionDescriptor(
      id = "1", name = "office", kind = Address("tcp"), from = ConnectionOptions("a"), to = ConnectionOptions("b"),
      tags = setOf(Capability("fast")), attributes = mapOf("k" to "v"),
    )
    val text = Json.encodeToString(ConnectionDescriptor.serializer(), descriptor)
    assertEquals(descriptor, Json.decodeFromString(ConnectionDescriptor.serializer(), text))

    // Removes the id member together with its comma, which leaves valid JSON; the decode must then
    // throw, so id has to be present.
    val withoutId = text.replace("\"id\":\"1\",", "")
    assertThrows<SerializationException> { Json.decodeFromString(ConnectionDescriptor.serializer(), withoutId) }
  }

  @Test
  fun `a client spec and a distribution info are read from JSON`() {
    // The explicit null tag and the nested lock object must decode; plugins come back as a list of
    // Artifact and features as a set of Feature.
    val spec = Json.decodeFromString(ClientSpec.serializer(), """
      {"name":"client","version":"1.2","platform":"linux","productUrl":"u","tag":null,"channel":"eap",
       "plugins":[{"name":"p"}],"features":[{"name":"f","description":"d"}],"lock":{"name":"l"}}
    """)
    assertEquals(listOf("client", "1.2", "linux"), listOf(spec.name, spec.version, spec.platform))
    assertEquals(listOf(Artifact("p")), spec.plugins)
    assertEquals(setOf(Feature("f", "d")), spec.features)
    assertEquals(LockInfo("l"), spec.lock)

    val info = Json.decodeFromString(DistributionInfo.serializer(), """
      {"productName":"IDE","productVersion":"3","clientUrl":"c","clientBuild":"b","jreUrl":null,"components":[{"name":"x"}]}
    """)
    assertEquals(listOf("IDE", "3", "b"), listOf(info.productName, info.productVersion, info.clientBuild))
    // The components array must decode into a set of Capability.
    assertEquals(setOf(Capability("x")), info.components)
  }

  @Test
  fun `providers hand out one shared serializer, the object serializer provider a new one`() {
    assertSame(LinkSerializers.serializer(), LinkSerializers.serializer())
    assertSame(ConnectionEntrySerializers.serializer(), ConnectionEntrySerializers.serializer())
    assertSame(ConnectionMessageSerializers.serializer(), ConnectionMessageSerializers.serializer())
    assertSame(ConnectionPayloadSerializers.serializer(), ConnectionPayloadSerializers.serializer())
    assertSame(ConnectionRecordSerializers.serializer(), ConnectionRecordSerializers.serializer())
    assertSame(ClientConfigSerializers.serializer(), ConfigSerializers.serializer())

    // Each construction gives a new object; it must write the number 42 as the JSON string "42"
    // and read that string back as the text 42.
    val objectSerializer = SerializerProvider()
    assertNotSame(objectSerializer, SerializerProvider())
    assertEquals("\"42\"", Json.encodeToString(objectSerializer, 42))
    assertEquals("42", Json.decodeFromString(objectSerializer, "\"42\""))
  }
}
