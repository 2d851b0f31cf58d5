// Stand-in for the host IDE platform's modality state of UI thread actions.
package com.intellij.openapi.application

class ModalityState private constructor() {
  companion object {
    private val ANY = ModalityState()

    fun any(): ModalityState = ANY
  }
}
