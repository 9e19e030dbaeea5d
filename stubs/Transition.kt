// Stands for the toolkit's seekable transition internals: target, progress and settled state, and the seek animation that frames advance.
package unnamed

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.Continuation

/** What a seekable transition drives: the target state and the play time. */
interface TransitionController {
    fun setTarget(state: Any?)

    fun setPlayTimeNanos(nanos: Long)

    fun onTargetReached()
}

/** An animation spec as a seek uses it: the velocity at a play time from [start] toward [end]. */
fun interface SeekSpec {
    fun velocityAt(playTimeNanos: Long, start: FloatVector, end: FloatVector, startVelocity: FloatVector): Any
}

/** A seek: progress goes from [startValue] to 1 in [remainingNanos] of play time. */
class SeekAnimation {
    var spec: SeekSpec? = null
    var playTimeNanos = 0L
    val valueVector = FloatVector(0.0f)
    var velocityVector: FloatVector? = null
    var durationNanos = 0L
    var isComplete = false
    var startValue = 0.0f
    var remainingNanos = 0L
}

/**
 * A transition at [currentValue] that moves to the state in [targetHolder] as [progressHolder] goes from 0 to 1, over
 * [totalDurationNanos] from start to end.
 */
class ProgressTransition(initial: Any?, val totalDurationNanos: Long) {
    val targetHolder = MutableStateFlow(initial)
    val progressHolder = FloatState(0.0f)
    /** The state the transition last came to rest at. */
    val settledHolder = MutableStateFlow(initial)
    val mutex = AsyncLock()
    var currentValue: Any? = initial
        private set
    var lastFrameNanos = Long.MIN_VALUE
    /** Records the time of the frame it is given. */
    val frameCallback = Lambda1 {
        lastFrameNanos = it as Long
        Unit
    }
    var animation: SeekAnimation? = null
    /** The animation run going on. */
    private var running: Job? = null

    fun setFraction(fraction: Float) = progressHolder.setValue(fraction)

    fun applyState(state: Any?) {
        currentValue = state
    }

    /** Waits for the next frame of the context's clock and records its time. */
    fun awaitNextFrame(continuation: Continuation<Any?>): Any? =
        ScopeUtil.frameClock(continuation.context).withFrame(frameCallback, continuation)

    companion object {
        val DEFAULT_VECTOR = FloatVector(0.0f)
        val TARGET_VECTOR = FloatVector(1.0f)

        /** Cancels the animation run going on and drops its animation. */
        fun cancelRunning(transition: ProgressTransition) {
            transition.running?.cancel()
            transition.running = null
            transition.animation = null
        }

        /** Waits until the animation run going on, if any, has ended. */
        fun awaitAnimationFrames(transition: ProgressTransition, continuation: Continuation<Any?>): Any? =
            callSuspend(continuation) { transition.running?.join() }

        /** Advances the animation by the time between frames, and progress with it, until progress reaches 1. */
        fun runAnimation(transition: ProgressTransition, continuation: Continuation<Any?>): Any? =
            callSuspend(continuation) {
                coroutineScope {
                    transition.running = coroutineContext[Job]
                    while (transition.progressHolder.currentValue() < 1.0f) {
                        val last = transition.lastFrameNanos
                        awaitCall { transition.awaitNextFrame(it) }
                        val animation = transition.animation!!
                        if (last != Long.MIN_VALUE) animation.playTimeNanos += transition.lastFrameNanos - last
                        val start = animation.startValue
                        // Progress moves linearly with play time, and the spec is never read,
                        // unlike Compose, whose seek animation takes its values from the animation
                        // spec.
                        val progress = if (animation.playTimeNanos >= animation.remainingNanos) 1.0f
                        else start + (1.0f - start) * animation.playTimeNanos / animation.remainingNanos
                        animation.valueVector.set(progress, 0)
                        transition.setFraction(progress)
                    }
                }
            }

        /** Under the lock, settles the transition at its current state and ends the run. */
        fun finishTransition(transition: ProgressTransition, continuation: Continuation<Any?>): Any? =
            callSuspend(continuation) {
                transition.mutex.mutex.withLock {
                    transition.settledHolder.value = transition.currentValue
                    transition.animation = null
                    transition.running = null
                }
            }
    }
}
