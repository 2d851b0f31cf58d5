/*
 * Singleton Marker that equals only itself and always hashes to the same constant.
 */
package com.jetbrains.rd.platform.codeWithMe.dispatch

object SentinelObject : Marker {
  override fun toString(): String = ""

  override fun hashCode(): Int = 983931371

  /**
   * Since an object has one instance, both checks accept only this instance.
   */
  override fun equals(other: Any?): Boolean = this === other || other is SentinelObject
}
