// Stand-in for the reactive library's scheduler.
package com.jetbrains.rd.util.reactive

interface IScheduler {
  fun queue(action: () -> Unit)
}
