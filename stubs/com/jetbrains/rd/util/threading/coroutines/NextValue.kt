// Stand-in for the reactive library's coroutine helper: waits for a value that meets the condition.
package com.jetbrains.rd.util.threading.coroutines

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.ISource
import kotlinx.coroutines.CompletableDeferred

suspend fun <T> ISource<T>.nextValue(condition: (T) -> Boolean): T {
  val adviseLifetime = LifetimeDefinition()
  val result = CompletableDeferred<T>()
  try {
    advise(adviseLifetime) { if (condition(it)) result.complete(it) }
    return result.await()
  }
  finally {
    adviseLifetime.terminate()
  }
}
