/*
 * Keeps a duration setting as two reactive properties, the raw text and the unit, so typed text
 * that is not a number is kept until it is parsed; isDefault and reset work against the
 * constructor defaults.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * A duration setting: its value as the text the user typed, and its unit.
 */
class ConnectionConfigDurationProperty(
  val name: String?,
  private val defaultValue: String,
  private val defaultUnit: DurationUnit,
) : ConnectionConfigProperty<ConnectionConfigDurationProperty.Entry> {
  val value = Property(defaultValue)
  val unit = Property(defaultUnit)

  override val isDefault: Boolean
    get() = value.value == defaultValue && unit.value == defaultUnit

  override fun reset() {
    value.set(defaultValue)
    unit.set(defaultUnit)
  }

  fun subscribeOnChange(lifetime: Lifetime, handler: (Entry) -> Unit) {
    // Each edit pairs its new part with the other part's current value, so a handler always gets a
    // complete Entry.
    value.change.advise(lifetime) { handler(Entry(it, unit.value)) }
    unit.change.advise(lifetime) { handler(Entry(value.value, it)) }
  }

  data class Entry(val value: String, val unit: DurationUnit) {
    /**
     * Text that is not a whole Long, such as "1.5" or "", gives null; "250" with MILLISECONDS
     * gives 250ms.
     */
    fun toKotlinDurationOrNull(): Duration? = value.toLongOrNull()?.toDuration(unit)
  }
}
