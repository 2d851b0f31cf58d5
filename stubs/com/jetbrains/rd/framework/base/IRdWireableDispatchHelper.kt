// Stand-in for the protocol library's dispatch helper of a wired entity.
package com.jetbrains.rd.framework.base

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler

interface IRdWireableDispatchHelper {
  val lifetime: Lifetime
  val rdId: Long

  fun dispatch(scheduler: IScheduler?, action: () -> Unit)
}
