package com.jetbrains.rd.platform.codeWithMe

/**
 * Waits up to ten seconds for [condition].
 */
fun waitFor(condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + 10_000
  while (!condition()) {
    // The condition is checked before the deadline, so a late true still passes. The poll interval
    // is 20 ms.
    check(System.currentTimeMillis() < deadline) { "timed out" }
    Thread.sleep(20)
  }
}
