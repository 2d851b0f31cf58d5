/*
 * A mutable pair of a whole-number amount and its duration unit.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.state

import kotlin.time.DurationUnit

class ConnectionConfigDurationStateProperty(var value: Long, var unit: DurationUnit)
