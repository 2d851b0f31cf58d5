// Stand-in for the host IDE platform's application: actions posted to the UI thread (the AWT event queue),
// services created once on first use, a message bus.
package com.intellij.openapi.application

import com.intellij.util.messages.MessageBus
import java.awt.EventQueue
import java.util.concurrent.ConcurrentHashMap

class Application internal constructor() {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  val messageBus = MessageBus()

  fun <T : Any> getService(serviceClass: Class<T>): T =
    serviceClass.cast(services.computeIfAbsent(serviceClass) { serviceClass.getDeclaredConstructor().newInstance() })

  fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)

  /**
   * The modality state is ignored here, unlike in the platform.
   */
  fun invokeLater(runnable: Runnable, state: ModalityState) = EventQueue.invokeLater(runnable)
}
