// Stand-in for the reactive library's scheduler that runs its actions in order on one thread until its lifetime ends,
// and drops the actions that come after.
package com.jetbrains.rd.util.threading

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class SingleThreadScheduler(lifetime: Lifetime, name: String) : IScheduler {
  private val executor = ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue(),
    { Thread(it, name).apply { isDaemon = true } }, ThreadPoolExecutor.DiscardPolicy())

  init {
    lifetime.onTermination { executor.shutdown() }
  }

  override fun queue(action: () -> Unit) = executor.execute(action)
}
