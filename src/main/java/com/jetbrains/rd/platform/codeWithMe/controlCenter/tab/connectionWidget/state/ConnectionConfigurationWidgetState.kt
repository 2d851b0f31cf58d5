/*
 * Holds the widget's stored durations as millisecond amounts: the two ping delays start at zero,
 * and the three timeouts copy the TimeoutSettings values read when this state object is created.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.state

import com.jetbrains.rd.platform.codeWithMe.settings.timeouts.ConnectionTimeouts.TimeoutSettings
import kotlin.time.Duration
import kotlin.time.DurationUnit

/**
 * The saved values of the connection widget's settings; the timeouts start from the shared timeout settings.
 */
class ConnectionConfigurationWidgetState {
  val delayPingDirect = ConnectionConfigDurationStateProperty(0, DurationUnit.MILLISECONDS)
  val delayPingUi = ConnectionConfigDurationStateProperty(0, DurationUnit.MILLISECONDS)
  val connectionIdleTimeout = millis(TimeoutSettings.getConnectionIdleTimeout())
  val pingsInterval = millis(TimeoutSettings.getPingsInterval())
  val transportLifetimeTerminationDelay = millis(TimeoutSettings.getTransportLifetimeTerminationDelay())

  /**
   * inWholeMilliseconds truncates, so a 1.9ms setting is stored as 1.
   */
  private fun millis(duration: Duration) = ConnectionConfigDurationStateProperty(duration.inWholeMilliseconds, DurationUnit.MILLISECONDS)
}
