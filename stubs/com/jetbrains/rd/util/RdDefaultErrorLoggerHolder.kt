// Stand-in for the reactive library's default error logger, over java.util.logging.
package com.jetbrains.rd.util

import java.util.logging.Level
import java.util.logging.Logger

object RdDefaultErrorLoggerHolder {
  val defaultErrorLogger: Logger = Logger.getLogger("com.jetbrains.rd.util.RdDefaultErrorLogger")
}

fun Logger.error(message: String, throwable: Throwable?) = log(Level.SEVERE, message, throwable)
