// Stand-in for the host IDE platform's collection helpers.
package com.intellij.util.containers

import java.util.concurrent.CopyOnWriteArrayList

object ContainerUtil {
  fun <T> createConcurrentList(): ConcurrentList<T> = object : ConcurrentList<T>, MutableList<T> by CopyOnWriteArrayList() {}
}
