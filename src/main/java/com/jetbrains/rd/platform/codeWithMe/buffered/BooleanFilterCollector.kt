package com.jetbrains.rd.platform.codeWithMe.buffered

import kotlinx.coroutines.flow.FlowCollector

// Passes on only the values that are false
class BooleanFilterCollector<T>(private val downstream: FlowCollector<T>) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    if (!(value as Boolean)) {
      downstream.emit(value)
    }
  }
}
