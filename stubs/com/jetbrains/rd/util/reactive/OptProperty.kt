// Stand-in for the reactive library's optional property: a property that may have no value yet.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

class OptProperty<T : Any> : ISource<T> {
  private val property = Property<T?>(null)

  val valueOrNull: T?
    get() = property.value

  fun set(newValue: T) = property.set(newValue)

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) = property.advise(lifetime) { it?.let(handler) }
}

val <T : Any> OptProperty<T>.valueOrThrow: T
  get() = valueOrNull ?: throw IllegalStateException("The property has no value")
