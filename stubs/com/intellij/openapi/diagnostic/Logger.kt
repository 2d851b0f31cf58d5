// Stand-in for the host IDE platform's logger: writes through java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val delegate: java.util.logging.Logger) {
  companion object {
    /**
     * The category here is the bare class name. The platform's Logger prefixes the class name with
     * "#".
     */
    fun getInstance(category: Class<*>): Logger = getInstance(category.name)

    fun getInstance(category: String): Logger = Logger(java.util.logging.Logger.getLogger(category))
  }

  val isTraceEnabled: Boolean
    get() = delegate.isLoggable(Level.FINEST)

  val isDebugEnabled: Boolean
    get() = delegate.isLoggable(Level.FINE)

  fun trace(message: String) = delegate.log(Level.FINEST, message)

  fun debug(message: String, t: Throwable? = null) = delegate.log(Level.FINE, message, t)

  fun info(message: String, t: Throwable? = null) = delegate.log(Level.INFO, message, t)

  fun warn(message: String?, t: Throwable? = null) = delegate.log(Level.WARNING, message, t)

  fun warn(t: Throwable) = warn(t.message, t)

  fun error(message: String?, t: Throwable? = null) = delegate.log(Level.SEVERE, message, t)

  fun error(t: Throwable) = error(t.message, t)
}

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message())
}

inline fun Logger.trace(message: () -> String) {
  if (isTraceEnabled) trace(message())
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
