// Stand-in for the host IDE platform's application: actions posted to the UI thread (the AWT event queue).
package com.intellij.openapi.application

import java.awt.EventQueue

class Application internal constructor() {
  fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)

  fun invokeLater(runnable: Runnable, state: ModalityState) = EventQueue.invokeLater(runnable)
}
