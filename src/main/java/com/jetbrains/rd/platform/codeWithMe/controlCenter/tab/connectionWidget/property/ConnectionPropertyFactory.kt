package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.time.Duration
import kotlin.time.DurationUnit

/**
 * The second overload has a null name and stores only whole milliseconds as its default text, so
 * 1.5 s becomes "1500" and 2.7 ms becomes "2".
 */
object ConnectionPropertyFactory {
  /**
   * A duration named [name], 0 by default, that calls [onChange] on each change.
   */
  fun createDurationProperty(
    lifetime: Lifetime,
    name: String,
    unit: DurationUnit,
    onChange: (ConnectionConfigDurationProperty.Entry) -> Unit,
  ): ConnectionConfigDurationProperty =
    ConnectionConfigDurationProperty(name, "0", unit).apply { subscribeOnChange(lifetime, onChange) }

  /**
   * A duration whose default is its [current] value, that calls [onChange] on each change.
   */
  fun createDurationProperty(
    lifetime: Lifetime,
    current: Duration,
    onChange: (ConnectionConfigDurationProperty.Entry) -> Unit,
  ): ConnectionConfigDurationProperty =
    ConnectionConfigDurationProperty(null, current.inWholeMilliseconds.toString(), DurationUnit.MILLISECONDS)
      .apply { subscribeOnChange(lifetime, onChange) }
}
