// Stand-in for the reactive library's optional property: a property that may have no value yet.
package com.jetbrains.rd.util.reactive

class OptProperty<T : Any> {
  @Volatile
  var valueOrNull: T? = null
    private set

  fun set(newValue: T) {
    valueOrNull = newValue
  }
}

val <T : Any> OptProperty<T>.valueOrThrow: T
  get() = valueOrNull ?: throw IllegalStateException("The property has no value")
