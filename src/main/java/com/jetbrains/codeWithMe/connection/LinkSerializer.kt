/*
 * Holds the generated Link serializer in one field, so it is built once.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.KSerializer

object LinkSerializer {
    val INSTANCE: KSerializer<Link> = Link.serializer()
}
