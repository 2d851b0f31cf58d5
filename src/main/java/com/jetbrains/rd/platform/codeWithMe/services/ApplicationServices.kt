/*
 * Holds one application-wide coroutine scope on the IO dispatcher; its supervisor job keeps one
 * failing child from cancelling the others.
 */
package com.jetbrains.rd.platform.codeWithMe.services

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The application-wide coroutine scope.
 */
class ApplicationServices private constructor() {
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcher)

  companion object {
    // Declared before instance, so it is already set when the instance builds its scope.
    val dispatcher: CoroutineDispatcher = Dispatchers.IO

    val instance: ApplicationServices = ApplicationServices()
  }
}
