/*
 * Runs a StateHolder subclass that records each state passed to onState into a shared list. It
 * runs on an unconfined scope whose exception handler collects uncaught failures. Each test sets
 * states and polls until enough states are recorded. It then checks the recorded order, the
 * current state, the logged errors or the collected failures. The scope is cancelled after each
 * test.
 */
package com.jetbrains.rd.platform.codeWithMe.state2

import com.jetbrains.rd.platform.codeWithMe.LoggedErrors
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StateHolderTest {
  private val failures = CopyOnWriteArrayList<Throwable>()
  /**
   * SupervisorJob keeps one failed coroutine from cancelling the scope or the others. Unconfined
   * starts work in the calling thread. The handler keeps the exceptions nothing caught, which the
   * last test reads.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined + CoroutineExceptionHandler { _, e -> failures += e })

  private val seen = CopyOnWriteArrayList<State>()

  // inner, so that onState can record while the base class starts its collectors
  private inner class Recorder(scope: CoroutineScope) : StateHolder(scope) {
    override val name = "recorder"
    override suspend fun onState(state: State) {
      seen += state
    }
    override suspend fun onExit(exitCode: Int, message: String?) = Unit
  }

  @AfterEach
  fun stop() = scope.cancel()

  /**
   * Polls every 10 ms until at least count states are seen. withTimeout throws after 5 s, so a
   * missing state fails the test instead of hanging it.
   */
  private suspend fun awaitSeen(count: Int) = withTimeout(5000) { while (seen.size < count) delay(10) }

  @Test
  fun `allowed transitions are applied, repeated ones are not`() = runBlocking {
    val holder = Recorder(scope)
    assertEquals(Status.Idle, holder.awaitState())

    holder.setState(Running)
    holder.setState(Running)
    holder.setState(Paused)
    holder.setState(Stopped)
    // Four and not five, because the second Running is expected to be dropped.
    awaitSeen(4)

    assertEquals(listOf(Status.Idle, Running, Paused, Stopped), seen)
    assertEquals(Stopped, holder.stateFlow.replayCache.single())
  }

  @Test
  fun `an invalid transition is logged as an error and applied`() = runBlocking {
    LoggedErrors(StateHolder::class.java.name + "\$Companion").use { errors ->
      val holder = Recorder(scope)
      holder.setState(Paused)
      awaitSeen(2)

      assertEquals(Paused, holder.awaitState())
      assertEquals(1, errors.records.size)
    }
  }

  @Test
  fun `a transition into a Status is rejected`() = runBlocking {
    val holder = Recorder(scope)
    holder.setState(Running)
    awaitSeen(2)
    holder.setState(Status.Idle)
    // setState returned normally, so the rejection surfaces only through the scope's exception
    // handler.
    withTimeout(5000) { while (failures.isEmpty()) delay(10) }

    assertTrue(failures.single() is IllegalStateException)
    assertEquals(Running, holder.awaitState())
  }
}
