// Stand-in for the reactive library's scheduler that runs its actions in order on one thread until its lifetime ends,
// and drops the actions that come after.
package com.jetbrains.rd.util.threading

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import java.util.concurrent.Executors

class SingleThreadScheduler(lifetime: Lifetime, name: String) : IScheduler {
  private val executor = Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true } }

  init {
    lifetime.onTermination { executor.shutdown() }
  }

  override fun queue(action: () -> Unit) {
    if (!executor.isShutdown) executor.execute(action)
  }
}
