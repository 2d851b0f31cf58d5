/*
 * Exposes the generated ConnectionEntry serializer as one shared instance for callers.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.KSerializer

object ConnectionEntrySerializer {
    val INSTANCE: KSerializer<ConnectionEntry> = ConnectionEntry.serializer()
}
