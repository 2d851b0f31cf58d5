package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.openapi.rd.util.launchChildOnUi
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Delays the UI thread: once launched, an action posted to it waits for the UI delay, again and again until [scope] ends.
 */
class ConnectionWidgetDelayableUiProcessor(private val scope: CoroutineScope) {
  /**
   * Volatile, because setDelay may run on any thread while the loop reads the value.
   */
  @Volatile
  private var uiDelay: Duration = Duration.ZERO

  fun setDelay(delay: Duration) {
    uiDelay = delay
  }

  /**
   * Each call starts another loop, so two calls would double the delays.
   */
  fun launchUiDelaysProcessor() {
    scope.launch {
      while (isActive) {
        // Read once per round, so that a single sleep uses a single value.
        val currentDelay = uiDelay
        if (currentDelay.isPositive()) {
          // Waits for the UI sleep before pausing again, so rounds never overlap. For example, a
          // 50 ms delay makes a round take about 150 ms.
          launchChildOnUi { Thread.sleep(currentDelay.inWholeMilliseconds) }.join()
        }
        delay(UI_ACTION_PERIOD)
      }
    }
  }

  private companion object {
    val UI_ACTION_PERIOD = 100.milliseconds
  }
}
