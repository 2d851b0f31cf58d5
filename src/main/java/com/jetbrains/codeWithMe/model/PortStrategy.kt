package com.jetbrains.codeWithMe.model

/**
 * What a forwarded port does when its port is busy.
 */
enum class PortStrategy {
  /**
   * The declaration order sets ordinal, so reordering changes ordinal-based comparisons.
   */
  ERROR_WHEN_BUSY,
  REASSIGN_WHEN_BUSY,
}
