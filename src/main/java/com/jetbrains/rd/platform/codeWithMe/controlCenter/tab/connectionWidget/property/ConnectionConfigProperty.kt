package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property

/**
 * A setting of the connection widget with the value [T].
 */
interface ConnectionConfigProperty<T> {
  /**
   * True when the current value equals what reset() restores.
   */
  val isDefault: Boolean

  fun reset()
}
