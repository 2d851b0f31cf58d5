// Stand-in for the reactive library's lifetime: termination actions run in reverse order when it ends.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

open class Lifetime internal constructor() {
  private val actions = ArrayList<() -> Unit>()

  @Volatile
  internal var terminated = false

  val coroutineScope: CoroutineScope by lazy {
    CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scope -> onTermination { scope.cancel() } }
  }

  fun onTerminationIfAlive(action: () -> Unit): Boolean = synchronized(actions) {
    if (!terminated) actions.add(action)
    !terminated
  }

  fun onTermination(action: () -> Unit) {
    if (!onTerminationIfAlive(action)) action()
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { nested -> onTermination(nested::terminate) }

  internal fun runTermination() {
    val toRun = synchronized(actions) {
      if (terminated) return
      terminated = true
      actions.reversed().also { actions.clear() }
    }
    // An action that throws stops the remaining ones here. The rd library's termination logs each
    // failure and continues.
    toRun.forEach { it() }
  }
}

val Lifetime.isAlive: Boolean
  get() = !terminated

val Lifetime.isNotAlive: Boolean
  get() = terminated
