package com.jetbrains.rd.platform.codeWithMe.dispatch

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.framework.base.IRdWireableDispatchHelper
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.reactive.IScheduler

/**
 * Replaces [EdtScheduler] with the host's effective scheduler, if the host has one.
 *
 * This happens when the scheduler passed to [dispatch] is [EdtScheduler], or when no scheduler was passed
 * and the scheduler of the host's protocol is [EdtScheduler]. In all other cases the passed scheduler is used as is.
 *
 * The action is always run under the host's client id.
 */
class EdtDispatchHelper(private val delegate: IRdWireableDispatchHelper, private val host: Host) : IRdWireableDispatchHelper {
  override val lifetime
    get() = delegate.lifetime

  override val rdId
    get() = delegate.rdId

  override fun dispatch(scheduler: IScheduler?, action: () -> Unit) {
    var effectiveScheduler = scheduler

    if (effectiveScheduler == null && host.session.protocol?.scheduler == EdtScheduler) {
      effectiveScheduler = host.effectiveScheduler ?: effectiveScheduler
    }
    else if (effectiveScheduler == EdtScheduler) {
      effectiveScheduler = host.effectiveScheduler ?: effectiveScheduler
    }

    delegate.dispatch(effectiveScheduler) {
      ClientId.withClientId(host.clientId) {
        action()
      }
    }
  }
}
