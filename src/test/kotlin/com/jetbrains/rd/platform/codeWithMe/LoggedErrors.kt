/*
 * Collects the SEVERE records of a java.util.logging category, attaching itself when constructed
 * and detaching on close.
 */
package com.jetbrains.rd.platform.codeWithMe

import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

/**
 * Collects the errors logged in [category] until closed.
 */
class LoggedErrors(category: String) : Handler(), AutoCloseable {
  private val logger = Logger.getLogger(category).also { it.addHandler(this) }

  /**
   * Copy-on-write, so a test can read the records while other threads are logging.
   */
  val records = CopyOnWriteArrayList<LogRecord>()

  override fun publish(record: LogRecord) {
    // Records at other levels are dropped.
    if (record.level == Level.SEVERE) records += record
  }

  override fun flush() = Unit

  override fun close() = logger.removeHandler(this)
}
