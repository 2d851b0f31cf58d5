package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

/**
 * The methods that are called by id, with the arguments they are called with.
 */
object ModelAccess {
  private val currentTimeMillis: Method = System::class.java.getMethod("currentTimeMillis")

  private val methods: Map<Long, Method> = mapOf(
    2900110101297872638L to currentTimeMillis,
    5741095175412439405L to currentTimeMillis,
  )

  fun invocationArguments(): Array<Any?> = emptyArray()

  /**
   * An id not in the map throws NoSuchElementException. Both listed ids give the same method.
   */
  fun findMethod(methodId: Long, key: Long): Method = methods.getValue(methodId)
}
