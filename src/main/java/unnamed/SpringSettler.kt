/*
 * Plays a decay animation for a fling and returns the velocity that is left over. invoke makes a
 * fresh instance through create and runs it, and invokeSuspend has a single suspension point, the
 * animate call, whose return label 1 marks. A step callback shares the velocity box with this
 * code, so after a normal run the result is whatever the callback last left in the box. If the
 * animation is cancelled, the velocity is read back from the animation state instead.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.math.abs

/** Runs a decay animation from [initialVelocity] and returns the velocity that is left. */
class SpringSettler(
    val initialVelocity: Float,
    val owner: FlingOwner,
    val target: ScrollTarget,
    completion: Continuation<Any?>?,
) : SuspendLambdaBase(2, completion), SuspendBlock2 {

    /**
     * Set at the start and saved before animate suspends, so that the resume at label 1 can read
     * it. Reading it on an instance that never reached that point throws.
     */
    lateinit var velocity: FloatBox
    /**
     * Animation state built from the initial velocity. On cancellation, its velocity vector
     * supplies the result.
     */
    lateinit var state: AnimationStateHolder
    var label: Int = 0

    override fun invoke(value: Any?, continuation: Any?): Any? {
        val scope = value as CoroutineScope?
        return (create(continuation as Continuation<Any?>?, scope) as SpringSettler).invokeSuspend(Unit)
    }

    override fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> {
        val owner = this.owner
        val target = this.target
        // A new settler starts at label 0 with only initialVelocity, owner and target. velocity and
        // state are rebuilt on entry.
        return SpringSettler(initialVelocity, owner, target, completion)
    }

    override fun invokeSuspend(result: Any?): Any? {
        val resumeLabel = this.label
        val velocity: FloatBox
        val state: AnimationStateHolder
        var cancelled = false
        if (resumeLabel != 0) {
            if (resumeLabel != 1) {
                Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            state = this.state
            velocity = this.velocity
            try {
                ResultUtil.throwOnFailure(result)
            } catch (e: CancellationException) {
                cancelled = true
            }
        } else {
            ResultUtil.throwOnFailure(result)
            val initial = initialVelocity
            // Small velocities are returned unchanged without animating, so 0.8 and -1.0 come back
            // as they are. NaN also fails the test and is returned as is.
            if (!(abs(initial) > 1.0f)) {
                return initial
            }
            velocity = FloatBox()
            velocity.value = initial
            // consumed is only handed to the step callback; this code never reads it.
            val consumed = FloatBox()
            state = MathHelpers.animationState(initial, 28)
            try {
                val owner = this.owner
                val decaySpec = owner.decaySpec
                val target = this.target
                val step = FlingStepCallback(consumed, target, velocity, owner)
                this.velocity = velocity
                this.state = state
                this.label = 1
                val value = state.valueHolder.value
                val velocityVector = state.velocityVector
                val converter = Shared.floatConverter
                var outcome = Animations.animate(
                    state,
                    DecayAnimation(decaySpec, converter, value, velocityVector),
                    Long.MIN_VALUE,
                    step,
                    this,
                )
                val suspended = COROUTINE_SUSPENDED
                // Any finished result is replaced by Unit; only a suspension returns early.
                if (outcome !== suspended) {
                    outcome = Unit
                }
                if (outcome === suspended) {
                    return suspended
                }
            } catch (e: CancellationException) {
                // Cancellation during the first run or on resume is not rethrown. It only switches
                // the result to the state's velocity.
                cancelled = true
            }
        }
        // On cancellation, report the velocity still held by the animation state
        if (cancelled) {
            velocity.value = (state.converter.fromVector.invoke(state.velocityVector) as Number).toFloat()
        }
        // The box starts at the initial velocity and is handed to the step callback. After a normal run,
        // whatever it then holds is returned.
        return velocity.value
    }
}
