// Stand-in for the reactive library's source of values.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}
