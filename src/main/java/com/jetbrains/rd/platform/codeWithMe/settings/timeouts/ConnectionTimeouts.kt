/*
 * Keeps the connection timeouts in one shared object. Two are fixed, two are reactive properties
 * that others can observe and change, and three are volatile fields behind getter and setter
 * pairs.
 */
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

    /**
     * Without this name, the function would clash on the JVM with the getter of instance, so Java
     * callers see it as instanceOf.
     */
    @JvmName("instanceOf")
    fun getInstance(): TimeoutSettings = this

    val heartbeatDelay: Duration = 5.seconds

    fun terminationTimeout(): Duration = 5.seconds

    val connectTimeout: Property<Duration> = Property(60.seconds)

    val transportReadyTimeout: Property<Duration> = Property(10.seconds)

    /**
     * Volatile, so a value set on one thread is seen by readers on other threads; each setter
     * stores the duration as given, zero included.
     */
    @Volatile
    private var connectionIdleTimeout: Duration = 30.seconds

    @Volatile
    private var pingsInterval: Duration = 5.seconds

    @Volatile
    private var transportLifetimeTerminationDelay: Duration = 10.seconds

    fun getConnectionIdleTimeout(): Duration = connectionIdleTimeout

    fun setConnectionIdleTimeout(timeout: Duration) {
      connectionIdleTimeout = timeout
    }

    fun getPingsInterval(): Duration = pingsInterval

    fun setPingsInterval(interval: Duration) {
      pingsInterval = interval
    }

    fun getTransportLifetimeTerminationDelay(): Duration = transportLifetimeTerminationDelay

    fun setTransportLifetimeTerminationDelay(delay: Duration) {
      transportLifetimeTerminationDelay = delay
    }
  }
}
