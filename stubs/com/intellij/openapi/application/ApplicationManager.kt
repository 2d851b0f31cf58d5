// Stand-in for the host IDE platform's access to the application.
package com.intellij.openapi.application

object ApplicationManager {
  private val application = Application()

  fun getApplication(): Application = application
}
