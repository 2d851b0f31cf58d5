package com.jetbrains.rd.platform.codeWithMe.settings.timeouts

import com.jetbrains.rd.util.reactive.Property
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

object ConnectionTimeouts {
  /**
   * The timeouts shared by the connections.
   */
  object TimeoutSettings {
    val instance: TimeoutSettings
      get() = this

    @JvmName("instanceOf")
    fun getInstance(): TimeoutSettings = this

    val heartbeatDelay: Duration = 5.seconds

    fun terminationTimeout(): Duration = 5.seconds

    val connectTimeout: Property<Duration> = Property(60.seconds)

    val transportReadyTimeout: Property<Duration> = Property(10.seconds)
  }
}
