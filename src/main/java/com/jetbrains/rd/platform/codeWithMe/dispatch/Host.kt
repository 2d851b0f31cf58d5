package com.jetbrains.rd.platform.codeWithMe.dispatch

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.util.reactive.IScheduler

/**
 * The host a dispatch helper works for: its session, its effective scheduler (if any) and its client id.
 */
class Host(val session: Session, val effectiveScheduler: IScheduler?, val clientId: ClientId) {
  /**
   * The protocol may be null, and so may the host's effectiveScheduler.
   */
  class Session(val protocol: Protocol?)

  class Protocol(val scheduler: IScheduler)
}
