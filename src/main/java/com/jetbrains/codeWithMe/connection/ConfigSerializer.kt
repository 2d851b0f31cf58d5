/*
 * Keeps the generated ClientConfig serializer in one field, so callers share one instance.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.KSerializer

object ConfigSerializer {
    val INSTANCE: KSerializer<ClientConfig> = ClientConfig.serializer()
}
