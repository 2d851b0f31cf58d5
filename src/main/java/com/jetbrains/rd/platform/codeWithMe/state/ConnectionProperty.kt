package com.jetbrains.rd.platform.codeWithMe.state

import com.jetbrains.rd.util.reactive.Property

/**
 * The state of a connection; it starts as [ConnectingState] and stays at the state given to [setFinal].
 */
class ConnectionProperty : Property<ClientIdUtil>(ConnectingState) {
  @Volatile
  private var isFinal = false

  /**
   * After setFinal every set is ignored, so the first setFinal wins.
   */
  override fun set(newValue: ClientIdUtil) {
    if (!isFinal) super.set(newValue)
  }

  fun setFinal(state: ClientIdUtil) {
    set(state)
    // The flag is raised after the set, so the final state itself gets through.
    isFinal = true
  }

  companion object {
    fun isConnected(property: ConnectionProperty): Boolean = property.value == ConnectedState
  }
}
