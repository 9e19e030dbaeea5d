/*
 * Wraps a downstream collector and forwards each value after a step chosen by mode. Mode 0 unwraps
 * a store state, 1 parses a raw entry, 2 drops nulls, 3 turns presence into an Edit, and any other
 * mode passes only values whose integer part is positive. Each branch keeps its own frame type, so
 * a suspended downstream emit resumes at label 1, which only checks the result for failure. Each
 * call forwards at most one value, and nothing reaches downstream when the value is filtered out.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** Forwards values to [downstream]; [mode] picks how each value is unwrapped or filtered. */
class ResultCollector(
    val downstream: ValueCollector,
    val mode: Int,
) : ValueCollector {

    /**
     * Returns Unit when done, or COROUTINE_SUSPENDED when downstream suspends; in that case the
     * frame resumes this method later.
     */
    override fun emit(value: Any?, continuation: Continuation<Any?>?): Any? {
        var outcome: Any? = Unit
        val suspended = COROUTINE_SUSPENDED
        when (mode) {
            0 -> {
                // A frame passed in with the sign bit of label set is this call being resumed, so
                // the bit is cleared and the frame reused. Otherwise a new frame wraps the
                // caller's continuation.
                val frame = if (continuation is StateEmitFrame && continuation.label and Int.MIN_VALUE != 0) {
                    continuation.label -= Int.MIN_VALUE
                    continuation
                } else {
                    StateEmitFrame(this, continuation)
                }
                val result = frame.result
                val resumeLabel = frame.label
                // Label 1 means downstream.emit has resumed, so its failure is rethrown or Unit is
                // returned.
                if (resumeLabel != 0) {
                    if (resumeLabel == 1) {
                        ResultUtil.throwOnFailure(result)
                        return outcome
                    }
                    Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                } else {
                    ResultUtil.throwOnFailure(result)
                    // ErrorBox rethrows its cause and Success forwards its value. Closed, Empty
                    // and Other raise an illegal-state error, and any other state type is reported
                    // as unreachable.
                    val state = value as StoreState?
                    if (state is ErrorBox) {
                        throw state.cause
                    }
                    if (state is Success) {
                        val element = state.value
                        frame.label = 1
                        if (downstream.emit(element, frame) === suspended) {
                            outcome = suspended
                        }
                        return outcome
                    }
                    if (state !is Closed && state !is Empty && state !is Other) {
                        Errors.unreachable()
                    } else {
                        Errors.illegalState(
                            "This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542"
                        )
                    }
                }
                return null
            }

            1 -> {
                val frame = if (continuation is EntryEmitFrame && continuation.label and Int.MIN_VALUE != 0) {
                    continuation.label -= Int.MIN_VALUE
                    continuation
                } else {
                    EntryEmitFrame(this, continuation)
                }
                val result = frame.result
                val resumeLabel = frame.label
                if (resumeLabel != 0) {
                    if (resumeLabel == 1) {
                        ResultUtil.throwOnFailure(result)
                    } else {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    ResultUtil.throwOnFailure(result)
                    // Null stays null, and a non-null raw entry is parsed first. The mapped value
                    // is forwarded either way.
                    val raw = value as RawEntry?
                    val mapped = if (raw != null) SuspendHelpers.parseEntry(raw) else null
                    frame.label = 1
                    if (downstream.emit(mapped, frame) === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }

            2 -> {
                val frame = if (continuation is NonNullEmitFrame && continuation.label and Int.MIN_VALUE != 0) {
                    continuation.label -= Int.MIN_VALUE
                    continuation
                } else {
                    NonNullEmitFrame(this, continuation)
                }
                val result = frame.result
                val resumeLabel = frame.label
                if (resumeLabel != 0) {
                    if (resumeLabel == 1) {
                        ResultUtil.throwOnFailure(result)
                    } else {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    ResultUtil.throwOnFailure(result)
                    // A null value is dropped, and the call returns Unit without touching
                    // downstream.
                    if (value != null) {
                        frame.label = 1
                        if (downstream.emit(value, frame) === suspended) {
                            outcome = suspended
                        }
                    }
                }
                return outcome
            }

            3 -> {
                val frame = if (continuation is PresenceEmitFrame && continuation.label and Int.MIN_VALUE != 0) {
                    continuation.label -= Int.MIN_VALUE
                    continuation
                } else {
                    PresenceEmitFrame(this, continuation)
                }
                val result = frame.result
                val resumeLabel = frame.label
                if (resumeLabel != 0) {
                    if (resumeLabel == 1) {
                        ResultUtil.throwOnFailure(result)
                    } else {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    ResultUtil.throwOnFailure(result)
                    // Only whether an entry was there is forwarded, never the entry itself. Null
                    // gives Edit(false) and any entry gives Edit(true).
                    val present = (value as ParsedEntry?) != null
                    val edit = Edit(present)
                    frame.label = 1
                    if (downstream.emit(edit, frame) === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }

            else -> {
                val frame = if (continuation is PositiveEmitFrame && continuation.label and Int.MIN_VALUE != 0) {
                    continuation.label -= Int.MIN_VALUE
                    continuation
                } else {
                    PositiveEmitFrame(this, continuation)
                }
                val result = frame.result
                val resumeLabel = frame.label
                if (resumeLabel != 0) {
                    if (resumeLabel == 1) {
                        ResultUtil.throwOnFailure(result)
                    } else {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    ResultUtil.throwOnFailure(result)
                    // The test uses the integer part, but the original value is forwarded. 2.5
                    // passes as 2.5, while 0.9 truncates to 0 and is dropped, as is -3. A value
                    // that is not a Number fails the cast.
                    if ((value as Number).toInt() > 0) {
                        frame.label = 1
                        if (downstream.emit(value, frame) === suspended) {
                            outcome = suspended
                        }
                    }
                }
                return outcome
            }
        }
    }
}
