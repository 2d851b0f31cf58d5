/*
 * Tracks the wires whose traffic is shown: register adds a wire, and the termination of that
 * wire's lifetime removes it again.
 */
package com.jetbrains.rd.platform.codeWithMe.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The wires whose traffic is shown, each registered for as long as its lifetime lives.
 */
class WireStatsRegistryService {
  interface Wire {
    val name: String
    val sentBytes: Long
    val receivedBytes: Long
  }

  /**
   * Copy-on-write, so readers can iterate while registrations change.
   */
  private val wires = CopyOnWriteArrayList<Wire>()

  fun register(lifetime: Lifetime, wire: Wire) {
    wires.add(wire)
    lifetime.onTermination { wires.remove(wire) }
  }

  /**
   * Returns a snapshot copy; a wire registered twice appears twice until both of its lifetimes
   * end.
   */
  fun getRegisteredWires(): List<Wire> = wires.toList()

  companion object {
    fun getInstance(): WireStatsRegistryService = ApplicationManager.getApplication().service()
  }
}
