/*
 * A message-bus listener that receives a boolean state change; publishers and subscribers find
 * each other through the TOPIC built from this interface.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.util.messages.Topic

interface ConnectionConfigurationWidgetInternalListener {
  fun onStateChanged(state: Boolean)

  companion object {
    val TOPIC = Topic(ConnectionConfigurationWidgetInternalListener::class.java)
  }
}
