// Stand-in for the reactive library's lifetime definition: the lifetime together with the right to end it.
package com.jetbrains.rd.util.lifetime

class LifetimeDefinition : Lifetime() {
  val lifetime: Lifetime
    get() = this

  fun terminate() = runTermination()
}
