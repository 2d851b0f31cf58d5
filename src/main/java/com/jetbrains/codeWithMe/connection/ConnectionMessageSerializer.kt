/*
 * Holds the generated ConnectionMessage serializer as one instance that callers reuse.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.KSerializer

object ConnectionMessageSerializer {
    val INSTANCE: KSerializer<ConnectionMessage> = ConnectionMessage.serializer()
}
