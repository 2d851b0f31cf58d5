/*
 * Implements a coroutine-driven state machine that starts in Status.Idle. setState pushes requests
 * into updates. One collector checks each request against the current state (the replayed value of
 * states) with isTransitionAllowed and emits the accepted ones into states. A second collector
 * hands every state in states to the subclass's onState. Log and error messages are built from
 * fragments that decodeString produces from a table the companion fills when it is initialised.
 */
package com.jetbrains.rd.platform.codeWithMe.state2

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The scope must stay active for the class to work, because both collectors are launched into it
 * while the object is being constructed.
 */
abstract class StateHolder(protected val scope: CoroutineScope) {
  /**
   * Prefixes every debug message written by setState and isTransitionAllowed.
   */
  abstract val name: String

  /**
   * Runs once per state that reaches states, starting with the replayed initial Status.Idle, in
   * emission order because a single collector calls it.
   */
  abstract suspend fun onState(state: State)
  abstract suspend fun onExit(exitCode: Int, message: String?)

  private companion object {
    // Filled once by the companion init, with at most 9 entries.
    private val encodedStrings: Array<String?>
    // Lazy cache parallel to encodedStrings, so each slot is decoded at most once.
    private val decodedStrings: Array<String?>

    // Builds the table of encoded strings used by decodeString
    init {
      val table = arrayOfNulls<String>(9)
      var count = 0
      var data = ""
      var dataLength = data.length
      var segmentLength = 14
      var position = -1
      var seed = 90
      var lastPart = false
      // Each pass reads one segment. The character just past a segment gives the length of the
      // next one, which is why position is incremented before each substring and set to the end
      // afterwards.
      while (dataLength > 0) {
        position++
        val chars = data.substring(position, position + segmentLength).toCharArray()
        var index = 0
        do {
          // The mask cycles with period 7 over the segment, and each character is XORed with seed
          // xor mask.
          val mask = when (index % 7) {
            0 -> 101
            1 -> 39
            2 -> 1
            3 -> 49
            4 -> 121
            5 -> 9
            else -> 103
          }
          chars[index] = (chars[index].code xor (seed xor mask)).toChar()
          index++
        } while (index < chars.size)
        table[count++] = String(chars).intern()
        position += segmentLength
        if (position < dataLength) {
          segmentLength = data[position].code
          continue
        }
        // A second block with its own length and seed is processed after the first, and then the
        // loop stops.
        if (lastPart) {
          break
        }
        data = ""
        dataLength = data.length
        segmentLength = 34
        position = -1
        seed = 116
        lastPart = true
      }
      encodedStrings = table
      decodedStrings = arrayOfNulls(9)
    }

    // A replay of 1 lets first() and late collectors see the latest state. bufferCapacity lets up
    // to 10 more emissions proceed without suspending.
    private const val replay: Int = 1
    private const val bufferCapacity: Int = 10
    private val log: Logger = Logger.getInstance(Companion::class.java)
    private val initialState = Status.Idle

    // Indexed by a byte masked with 0xff, so lookups stay within 0..255.
    private val charShifts = intArrayOf(
      12, 55, 52, 75, 109, 133, 20, 81, 192, 247,
      168, 144, 45, 51, 169, 82, 220, 104, 225, 48,
      226, 78, 128, 28, 11, 222, 90, 181, 92, 160,
      185, 241, 137, 93, 5, 97, 84, 16, 105, 196,
      224, 245, 208, 32, 117, 101, 231, 204, 33, 64,
      69, 63, 8, 70, 21, 215, 239, 14, 227, 24,
      162, 174, 3, 112, 255, 132, 100, 230, 86, 129,
      53, 206, 167, 25, 141, 158, 172, 171, 194, 143,
      49, 156, 135, 127, 54, 89, 122, 173, 187, 131,
      155, 30, 113, 165, 151, 42, 91, 98, 106, 170,
      6, 152, 96, 125, 83, 251, 145, 150, 29, 157,
      217, 26, 123, 4, 153, 191, 148, 178, 248, 62,
      154, 2, 142, 197, 205, 240, 164, 126, 77, 57,
      138, 0, 19, 115, 114, 179, 219, 73, 213, 252,
      60, 36, 193, 120, 46, 200, 22, 254, 59, 198,
      66, 65, 246, 201, 108, 17, 31, 35, 94, 1,
      250, 88, 211, 103, 85, 184, 203, 234, 80, 229,
      121, 146, 182, 71, 175, 163, 214, 41, 188, 15,
      189, 149, 221, 180, 166, 72, 199, 43, 7, 68,
      233, 27, 39, 99, 253, 58, 218, 61, 130, 136,
      18, 236, 118, 102, 37, 232, 119, 249, 87, 44,
      238, 13, 79, 23, 243, 67, 244, 202, 76, 139,
      95, 210, 242, 195, 147, 140, 111, 186, 40, 134,
      235, 9, 110, 190, 161, 56, 212, 207, 237, 223,
      228, 183, 10, 34, 38, 50, 177, 74, 107, 216,
      124, 116, 47, 159, 209, 176,
    )

    // The index is the low 16 bits of id xor seed xor 0x1b14, so id xor seed = 0x1b16 gives slot
    // 2. A slot that is missing or null yields an empty string. Otherwise the decoded text is
    // cached in decodedStrings.
    private fun decodeString(id: Int, key: Int, seed: Int): String {
      val index = (id xor seed xor 0x1b14) and 0xffff
      if (encodedStrings.getOrNull(index) == null) return ""
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        val shift = charShifts[chars[0].code and 0xff]
        val mixed = key xor seed
        // Wraps into 0..255; for example, a low byte of 10 minus a shift of 20 gives -10, which
        // becomes 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate keys. After each character, its key is rotated right
        // by 3 within 8 bits (0x01 becomes 0x20) and XORed with the character just decoded.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }

  /**
   * tryEmit succeeds here because there are no subscribers yet, so Status.Idle lands in the replay
   * slot.
   */
  protected val states = MutableSharedFlow<State>(
    replay = replay,
    extraBufferCapacity = bufferCapacity,
  ).apply {
    tryEmit(initialState)
  }

  val stateFlow: SharedFlow<State>
    get() = states.asSharedFlow()

  /**
   * Holds requested but not yet validated states. It is consumed only by the validating collector
   * in init.
   */
  private val updates = MutableSharedFlow<State>(
    replay = replay,
    extraBufferCapacity = bufferCapacity,
  )

  init {
    // For each new state received from the flow, call onState
    scope.launch {
      states.collect { state ->
        onState(state)
      }
    }
    // Update the local single state flow that ignores no-op state updates.
    scope.launch {
      // Requests are checked one at a time in this single collector, so validation and emission of
      // one request finish before the next is examined.
      updates.collect { candidateState ->
        if (isTransitionAllowed(states.first(), candidateState)) {
          states.emit(candidateState)
        }
      }
    }
  }

  /**
   * Requests a transition to [state]; the update is applied only if the transition from
   * the current state to the new state is allowed.
   */
  suspend fun setState(state: State) {
    // The lambda runs only when debug logging is enabled.
    log.debug { name + decodeString(323276811, -323279591, 323275550) + state }
    // Returns once the request is buffered, without waiting for validation, so an awaitState
    // immediately afterwards may still return the previous state.
    updates.emit(state)
  }

  /**
   * Returns the latest accepted state at once rather than waiting for a change.
   */
  suspend fun awaitState(): State = states.first()

  /**
   * There are three outcomes. A false result drops the request as a no-op. A transition passed to
   * logInvalidTransition logs an error but still returns true, so it is applied.
   * rejectTransitionFromInit and rejectTransitionToStatus throw inside the validating collector,
   * which ends that coroutine.
   */
  private fun isTransitionAllowed(currentValue: State, newValue: State): Boolean {
    log.debug {
      name + decodeString(-1659012681, -1659011784, -1659018591) + currentValue +
        decodeString(-1659012682, 1659013954, -1659018591) + newValue
    }
    // For example, Paused to Running is logged and then applied, Running to Running is dropped,
    // and any move into a Status, including Status to Status, throws.
    return when (currentValue) {
      is Init -> when (newValue) {
        is Init -> false
        is Status, is Running, is Paused, is Stopped, is Failed, is Completed -> rejectTransitionFromInit(
          currentValue,
          newValue,
        )
      }

      is Status -> when (newValue) {
        is Init -> logInvalidTransition(currentValue, newValue)
        is Status -> rejectTransitionToStatus(currentValue, newValue)

        is Running -> true
        is Paused, is Stopped, is Failed, is Completed -> logInvalidTransition(
          currentValue,
          newValue,
        )
      }

      is Running -> when (newValue) {
        is Init -> true
        is Status -> rejectTransitionToStatus(currentValue, newValue)
        is Running -> false

        is Paused, is Stopped, is Failed, is Completed -> true
      }

      is Paused -> when (newValue) {
        is Init -> true
        is Status -> rejectTransitionToStatus(currentValue, newValue)
        is Paused -> false

        is Running -> logInvalidTransition(currentValue, newValue)
        is Stopped, is Failed, is Completed -> true
      }

      is Stopped -> when (newValue) {
        is Init -> true
        is Stopped -> false
        is Status -> rejectTransitionToStatus(currentValue, newValue)

        is Running -> true

        is Paused, is Failed, is Completed -> logInvalidTransition(currentValue, newValue)
      }

      is Failed -> when (newValue) {
        is Init -> true
        is Failed -> false
        is Status -> rejectTransitionToStatus(currentValue, newValue)

        is Running -> true

        is Paused, is Stopped, is Completed -> logInvalidTransition(currentValue, newValue)
      }

      is Completed -> when (newValue) {
        is Init -> true
        is Completed -> false
        is Status -> rejectTransitionToStatus(currentValue, newValue)

        is Running -> true

        is Paused, is Stopped, is Failed -> logInvalidTransition(currentValue, newValue)
      }
    }
  }

  /**
   * error throws IllegalStateException, and the Nothing return type lets the call stand in a
   * Boolean branch.
   */
  private fun rejectTransitionToStatus(currentState: State, newState: Status): Nothing =
    error(
      decodeString(1127456298, -1127462412, 1127449914) + currentState +
        decodeString(1127456299, 1127459480, 1127449914) + newState
    )

  private fun logInvalidTransition(currentState: State, newState: State): Boolean {
    log.error(
      decodeString(-530860945, -530872059, -530862211) + currentState +
        decodeString(-530860948, -530874145, -530862211) + newState
    )
    // Returning true makes the flagged transition take effect anyway.
    return true
  }

  /**
   * Every move out of Init to a different state type goes through here, so once Init is current,
   * later requests are either dropped as Init or end the validating collector.
   */
  private fun rejectTransitionFromInit(currentState: Init, newState: State): Nothing =
    error(
      decodeString(1492524043, -1492538307, 1492518680) + currentState +
        decodeString(1492524041, 1492527290, 1492518680) + newState
    )
}
