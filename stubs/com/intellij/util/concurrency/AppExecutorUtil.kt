// Stand-in for the host IDE platform's application thread pool.
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutorUtil {
  private val appExecutorService: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "ApplicationPool").apply { isDaemon = true }
  }

  fun getAppExecutorService(): ExecutorService = appExecutorService
}
