// Stand-in for the reactive library's signal: fires each value to the handlers advised for a live lifetime,
// on its scheduler when it has one.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

class Signal<T> : ISource<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  var scheduler: IScheduler? = null

  fun fire(value: T) {
    val deliver = { handlers.forEach { it(value) } }
    scheduler?.queue(deliver) ?: deliver()
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }
}
