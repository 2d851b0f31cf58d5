// Stand-in for the host IDE platform's text formatting helpers.
package com.intellij.openapi.util.text

import java.time.Duration

object Formats {
  /**
   * Always whole milliseconds, unlike the platform's mixed units.
   */
  fun formatDuration(duration: Duration): String = "${duration.toMillis()} ms"
}
