package com.jetbrains.rd.platform.codeWithMe.util

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Launches [block] in the lifetime's scope; when the lifetime ends, [softCancel] is called with the job,
 * which is then awaited for up to [timeout].
 */
fun Lifetime.launchAndJoinOnTerminationWithSoftCancellation(
  name: String,
  timeout: Duration,
  softCancel: (Job) -> Unit,
  dispatcher: CoroutineDispatcher,
  block: suspend CoroutineScope.() -> Unit,
) {
  val job = coroutineScope.launch(dispatcher + CoroutineName(name), block = block)
  // Blocks the terminating thread for at most [timeout]. It does not wait longer for the job.
  onTermination {
    // Cancel first, so the job can wind down during the join.
    softCancel(job)
    runBlocking { withTimeoutOrNull(timeout) { job.join() } }
  }
}
