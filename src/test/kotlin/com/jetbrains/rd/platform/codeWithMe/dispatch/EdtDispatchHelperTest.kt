/*
 * Checks that EdtDispatchHelper forwards a dispatch to the wrapped IRdWireableDispatchHelper,
 * swapping the UI scheduler for the host's effective scheduler when the host has one, and keeping
 * any other scheduler. RecordingHelper stores the scheduler it receives and runs the action, and
 * the action stores ClientId.current, so every case also shows that the action runs under the
 * host's client id.
 */
package com.jetbrains.rd.platform.codeWithMe.dispatch

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.framework.base.IRdWireableDispatchHelper
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IScheduler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class EdtDispatchHelperTest {
  private class Scheduler : IScheduler {
    /**
     * Runs the action at once on the calling thread, so the recorded values are there when
     * dispatch returns.
     */
    override fun queue(action: () -> Unit) = action()
  }

  private class RecordingHelper : IRdWireableDispatchHelper {
    override val lifetime = LifetimeDefinition()
    override val rdId = 1L
    var scheduler: IScheduler? = null
    var clientId: ClientId? = null

    override fun dispatch(scheduler: IScheduler?, action: () -> Unit) {
      this.scheduler = scheduler
      action()
    }
  }

  private val hostScheduler = Scheduler()
  private val clientId = ClientId("guest-1")

  /**
   * scheduler is the one requested, protocolScheduler the host protocol's, and effective the
   * host's effective scheduler or null.
   */
  private fun dispatch(scheduler: IScheduler?, protocolScheduler: IScheduler, effective: IScheduler?): RecordingHelper {
    val delegate = RecordingHelper()
    val host = Host(Host.Session(Host.Protocol(protocolScheduler)), effective, clientId)
    EdtDispatchHelper(delegate, host).dispatch(scheduler) { delegate.clientId = ClientId.current }
    assertEquals(clientId, delegate.clientId)
    return delegate
  }

  @Test
  fun `the UI scheduler is replaced by the host's effective scheduler and the action runs under the host's client id`() {
    assertSame(hostScheduler, dispatch(EdtScheduler, Scheduler(), hostScheduler).scheduler)
    // A null scheduler is treated as the UI one when the protocol's scheduler is EdtScheduler.
    assertSame(hostScheduler, dispatch(null, EdtScheduler, hostScheduler).scheduler)
  }

  @Test
  fun `other schedulers, or a host without an effective one, are used as they are`() {
    val other = Scheduler()
    assertSame(other, dispatch(other, EdtScheduler, hostScheduler).scheduler)
    // A null scheduler over a non-UI protocol scheduler stays null.
    assertSame(null, dispatch(null, other, hostScheduler).scheduler)
    // Without an effective scheduler, even EdtScheduler is passed on unchanged.
    assertSame(EdtScheduler, dispatch(EdtScheduler, other, null).scheduler)
  }
}
