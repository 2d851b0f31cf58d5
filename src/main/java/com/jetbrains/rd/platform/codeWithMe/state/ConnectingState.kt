package com.jetbrains.rd.platform.codeWithMe.state

/**
 * The first state of a connection.
 */
data object ConnectingState : ClientIdUtil() {
  /**
   * Both aliases return this same object.
   */
  val Placeholder: ConnectingState
    get() = this

  val INITIAL: ConnectingState
    get() = this
}
