package com.jetbrains.rd.platform.codeWithMe.util

object ThreadUtil {
  private const val JOIN_TIMEOUT_MS = 500L

  /**
   * Gives [thread] time to end by itself, then interrupts it and waits again.
   */
  fun gracefullyJoinThread(thread: Thread) {
    // Waits at most about one second: 500 ms, then another 500 ms after the interrupt.
    thread.join(JOIN_TIMEOUT_MS)
    if (thread.isAlive) {
      thread.interrupt()
      thread.join(JOIN_TIMEOUT_MS)
    }
  }
}
