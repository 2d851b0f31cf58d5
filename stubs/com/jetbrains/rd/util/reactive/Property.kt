// Stand-in for the reactive library's property: a value whose handlers get the current value and every change.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

interface IPropertyView<out T> : ISource<T> {
  val value: T
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T

  fun set(newValue: T)
}

open class Property<T>(initial: T) : IProperty<T> {
  private val changes = Signal<T>()

  /**
   * Fires the changes only, not the current value.
   */
  val change: ISource<T>
    get() = changes

  @Volatile
  private var current = initial

  override var value: T
    get() = current
    set(newValue) = set(newValue)

  override fun set(newValue: T) {
    synchronized(this) {
      if (current == newValue) return
      current = newValue
    }
    changes.fire(newValue)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    val snapshot = synchronized(this) {
      changes.advise(lifetime, handler)
      current
    }
    handler(snapshot)
  }
}

/**
 * The previous value handed to [adviseWithPrev]: null before the first one.
 */
class Maybe<out T>(val asNullable: T?)

fun <T> IPropertyView<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: Maybe<T>, cur: T) -> Unit) {
  /**
   * A previous null value looks the same as no previous value here, unlike the library's
   * Maybe.None.
   */
  var prev = Maybe<T>(null)
  advise(lifetime) { cur ->
    handler(prev, cur)
    prev = Maybe(cur)
  }
}

fun <T, R> ISource<T>.flowInto(lifetime: Lifetime, target: IProperty<R>, transform: (T) -> R) =
  advise(lifetime) { target.set(transform(it)) }

fun <T : Any> ISource<T?>.adviseNotNull(lifetime: Lifetime, handler: (T) -> Unit) = advise(lifetime) { it?.let(handler) }
