package com.jetbrains.rd.platform.codeWithMe.connection2

import com.intellij.openapi.diagnostic.Logger

/**
 * A module-internal logger named after the TransportCreatorRegistry class, shared rather than
 * created per file.
 */
internal val LOG: Logger = Logger.getInstance(TransportCreatorRegistry::class.java)
