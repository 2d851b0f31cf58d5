/*
 * States of a holder; only Idle is nested, so it is written Status.Idle.
 */
package com.jetbrains.rd.platform.codeWithMe.state2

/**
 * States of a [StateHolder].
 */
sealed interface State

data object Init : State

sealed interface Status : State {
  data object Idle : Status
}

data object Running : State

data object Paused : State

data object Stopped : State

data object Failed : State

data object Completed : State
