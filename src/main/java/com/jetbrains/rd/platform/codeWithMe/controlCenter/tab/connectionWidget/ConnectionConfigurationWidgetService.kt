package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

/**
 * Whether the connection settings widget applies its ping delays.
 */
class ConnectionConfigurationWidgetService {
  /**
   * Volatile, so a write on one thread is visible to reads on other threads.
   */
  @Volatile
  var isEnabled: Boolean = false
}
