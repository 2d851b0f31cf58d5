/*
 * Holds a single shared Logger, named after the BufferedByteChannel class.
 */
package com.jetbrains.rd.platform.codeWithMe.buffered

import com.intellij.openapi.diagnostic.Logger

object LoggerHolder {
  val logger = Logger.getInstance(BufferedByteChannel::class.java)
}
