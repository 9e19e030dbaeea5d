// Stands for the toolkit's animation core: float vectors, animation state, an exponential decay and the frame loop that runs it.
package unnamed

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.coroutines.Continuation
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln

/** An animation vector of one float; [set] takes the component's index, always 0. */
class FloatVector(var value: Float) {
    fun set(value: Float, index: Int) {
        this.value = value
    }
}

/** Turns a value into a vector and back. */
class VectorConverter(val toVector: Lambda1, val fromVector: Lambda1)

private val FLOAT_CONVERTER = VectorConverter({ FloatVector(it as Float) }, { (it as FloatVector).value })

val Shared.floatConverter: VectorConverter
    get() = FLOAT_CONVERTER

/** The value and velocity of an animation, kept from frame to frame. */
class AnimationStateHolder(
    val converter: VectorConverter,
    val valueHolder: MutableStateFlow<Any?>,
    val velocityVector: FloatVector,
)

/** A float animation state at 0 moving at [velocity]; [defaults] marks the parameters left at their defaults. */
fun MathHelpers.animationState(velocity: Float, defaults: Int): AnimationStateHolder =
    AnimationStateHolder(Shared.floatConverter, MutableStateFlow(0.0f), FloatVector(velocity))

/** Speed falls exponentially, by [friction] per second; a decay ends when less than half a pixel of travel is left. */
class DecaySpec(val friction: Float) {
    fun velocityAt(nanos: Long, speed: Float): Float = speed * exp(-friction * nanos / 1.0e9f)

    fun durationNanos(speed: Float): Long = (ln(abs(speed) * 2.0f / friction).coerceAtLeast(0.0f) / friction * 1.0e9f).toLong()
}

/** The decay by [spec] of [velocity] from [value]. */
class DecayAnimation(val spec: DecaySpec, val converter: VectorConverter, value: Any?, velocity: FloatVector) {
    private val start = (converter.toVector.invoke(value) as FloatVector).value
    private val speed = velocity.value
    val durationNanos = spec.durationNanos(speed)

    fun valueAt(nanos: Long): Any? =
        converter.fromVector.invoke(FloatVector(start + (speed - spec.velocityAt(nanos, speed)) / spec.friction))

    fun velocityAt(nanos: Long): Float = spec.velocityAt(nanos, speed)
}

/** What a step callback sees of a running animation; [cancelAnimation] ends the run. */
class AnimationScope(val state: AnimationStateHolder) {
    val value: Any? get() = state.valueHolder.value
    val velocity: Any? get() = state.converter.fromVector.invoke(state.velocityVector)
    var cancelled = false

    fun cancelAnimation() {
        cancelled = true
    }
}

object Animations {
    /**
     * Runs [animation] on the context's frame clock from [startNanos] (Long.MIN_VALUE: from the first frame), writing
     * each frame into [state] and calling [step], until it ends, or until the step cancels it: then it throws
     * CancellationException.
     */
    fun animate(
        state: AnimationStateHolder,
        animation: DecayAnimation,
        startNanos: Long,
        step: Lambda1,
        continuation: Continuation<Any?>,
    ): Any? = callSuspend(continuation) {
        val clock = ScopeUtil.frameClock(coroutineContext)
        val scope = AnimationScope(state)
        var start = startNanos
        do {
            val nanos = clock.awaitFrame()
            if (start == Long.MIN_VALUE) start = nanos
            val playTime = nanos - start
            state.valueHolder.value = animation.valueAt(playTime)
            state.velocityVector.value = animation.velocityAt(playTime)
            step.invoke(scope)
            if (scope.cancelled) throw CancellationException("animation cancelled")
        } while (playTime < animation.durationNanos)
        Unit
    }
}
