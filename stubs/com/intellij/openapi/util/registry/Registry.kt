// Stand-in for the host IDE platform's registry of settings: read from system properties, 0 for a key it does not hold.
package com.intellij.openapi.util.registry

object Registry {
  fun intValue(key: String): Int = Integer.getInteger(key) ?: 0
}
