/*
 * Holds a single shared Logger, named after the ByteChannelTransport class.
 */
package com.jetbrains.rd.platform.codeWithMe.buffered

import com.intellij.openapi.diagnostic.Logger

object TraceLoggerHolder {
  val logger = Logger.getInstance(ByteChannelTransport::class.java)
}
