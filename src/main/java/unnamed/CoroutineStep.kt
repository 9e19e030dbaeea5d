/*
 * Packs five resumable suspend bodies into one class, and mode chooses which body runs. invoke
 * builds a fresh copy through create, which carries the captured fields into a new instance and
 * stores the call's argument, then starts that copy with invokeSuspend. invokeSuspend reads label
 * to find where to resume. Before each suspending call it saves label and the locals it still
 * needs into the shared slots source, target, holder and input, whose meaning differs per mode.
 * Mode 0 runs an effect, 1 drives a progress transition to a target value, 2 runs one call at a
 * time per reference, 3 re-reads and emits on each channel signal, and any other mode awaits
 * pointer input.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import java.io.Serializable
import kotlinx.coroutines.channels.Channel
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.math.roundToLong

/** Several suspend blocks share this class; [mode] picks the body that runs. */
class CoroutineStep : SuspendLambdaBase, SuspendBlock2 {

    /**
     * Resume point inside the body picked by mode. 0 means not yet started, and each body treats a
     * label it never sets as an illegal state.
     */
    var label: Int = 0
    /**
     * Fixed at construction by every constructor; create passes it on, so a copy runs the same
     * body as its template.
     */
    val mode: Int
    /**
     * Mode 0 keeps the effect key here, mode 4 the pointer config, mode 2 the call factory, and
     * mode 1 the transition while waiting on its mutex.
     */
    var source: Any? = null
    /**
     * Mode 0 keeps the effect handler here, mode 4 the pointer callback, mode 2 the
     * AtomicReference of the running call, mode 1 the transition and mode 3 the collector passed
     * to invoke.
     */
    var target: Any? = null
    /**
     * The block or controller given at construction is never reassigned, so every copy made by
     * create shares it.
     */
    val captured: Any?
    var holder: Any? = null
    /**
     * Modes 0, 2 and 4 keep the scope passed to invoke here, mode 1 the value to reach and mode 3
     * the last emitted read. Modes 2 and 4 clear it before suspending because the scope has
     * already been used by then.
     */
    var input: Any? = null

    /**
     * Used for modes 0 and 4. holder takes the effect owner or pointer target, and the other three
     * arguments fill source, target and captured in that order.
     */
    constructor(
        holder: Any?,
        source: Serializable?,
        target: Any?,
        captured: Any?,
        completion: Continuation<Any?>?,
        mode: Int,
    ) : super(2, completion) {
        this.mode = mode
        this.holder = holder
        this.source = source
        this.target = target
        this.captured = captured
    }

    /**
     * Mode 2: the factory builds each call's payload from the scope, the reference holds the call
     * now running, and block is run with that payload.
     */
    constructor(
        factory: CallFactory?,
        reference: AtomicReference<*>?,
        block: SuspendBlock2?,
        completion: Continuation<Any?>?,
    ) : super(2, completion) {
        mode = 2
        source = factory
        target = reference
        captured = block
    }

    /**
     * Mode 1: input keeps the value the transition must reach, and create copies it unchanged, so
     * every copy aims at the same value.
     */
    constructor(
        transition: ProgressTransition?,
        value: Any?,
        controller: TransitionController?,
        completion: Continuation<Any?>?,
    ) : super(2, completion) {
        mode = 1
        target = transition
        input = value
        captured = controller
    }

    /**
     * Mode 3 captures only the read block; create stores the collector in target.
     */
    constructor(
        readBlock: ReadBlock?,
        completion: Continuation<Any?>?,
    ) : super(2, completion) {
        mode = 3
        captured = readBlock
    }

    /**
     * Each branch casts the argument to what its mode expects, which is a scope or, for mode 3, a
     * collector. It then runs a fresh copy from label 0.
     */
    override fun invoke(value: Any?, continuation: Any?): Any? {
        val unit = Unit
        when (mode) {
            0 -> {
                val scope = value as CoroutineScope?
                return (create(continuation as Continuation<Any?>?, scope) as CoroutineStep).invokeSuspend(unit)
            }
            1 -> {
                val scope = value as CoroutineScope?
                return (create(continuation as Continuation<Any?>?, scope) as CoroutineStep).invokeSuspend(unit)
            }
            2 -> {
                val scope = value as CoroutineScope?
                return (create(continuation as Continuation<Any?>?, scope) as CoroutineStep).invokeSuspend(unit)
            }
            3 -> {
                val collector = value as ValueCollector?
                (create(continuation as Continuation<Any?>?, collector) as CoroutineStep).invokeSuspend(unit)
                return COROUTINE_SUSPENDED
            }
            else -> {
                val scope = value as CoroutineScope?
                return (create(continuation as Continuation<Any?>?, scope) as CoroutineStep).invokeSuspend(unit)
            }
        }
    }

    /**
     * Builds the instance that actually runs, so this one stays reusable. The incoming value
     * becomes input, except in mode 1, which keeps its own input, and mode 3, which stores it in
     * target.
     */
    override fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> {
        val captured = this.captured
        when (mode) {
            0 -> {
                val step = CoroutineStep(
                    holder as EffectOwner?,
                    source as EffectKey?,
                    target as EffectHandler?,
                    captured as EffectCallback?,
                    completion,
                    0,
                )
                step.input = value
                return step
            }
            1 -> return CoroutineStep(target as ProgressTransition?, input, captured as TransitionController?, completion)
            2 -> {
                val step = CoroutineStep(
                    source as CallFactory?,
                    target as AtomicReference<*>?,
                    captured as SuspendBlock2?,
                    completion,
                )
                step.input = value
                return step
            }
            3 -> {
                val step = CoroutineStep(captured as ReadBlock?, completion)
                step.target = value
                return step
            }
            else -> {
                val step = CoroutineStep(
                    holder as PointerTarget?,
                    source as PointerConfig?,
                    target as PointerCallback?,
                    captured as PointerHandler?,
                    completion,
                    4,
                )
                step.input = value
                return step
            }
        }
    }

    /**
     * Resumes the body for mode at label. result is the value or failure from the call that
     * suspended, and throwOnFailure rethrows a failure before the body goes on.
     */
    override fun invokeSuspend(result: Any?): Any? {
        val unit = Unit
        val captured = this.captured
        val suspended = COROUTINE_SUSPENDED
        when (mode) {
            0 -> {
                var outcome: Any? = unit
                val resumeLabel = this.label
                // One suspension point: label 1 means runEffect has completed, so only its failure
                // is checked and the outcome stays Unit.
                if (resumeLabel != 0) {
                    if (resumeLabel == 1) {
                        ResultUtil.throwOnFailure(result)
                    } else {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    ResultUtil.throwOnFailure(result)
                    val scope = this.input as CoroutineScope?
                    val owner = this.holder as EffectOwner?
                    val key = this.source as EffectKey?
                    val block = EffectBlock(this.target as EffectHandler?, captured as EffectCallback?, scope, null, 10)
                    // Label is set before the call so that a later resume lands in the label 1
                    // branch.
                    this.label = 1
                    if (SuspendHelpers.runEffect(owner, key, block, this) === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
            1 -> {
                // Labels mark resume points: 1 after taking the mutex, 2 after the frame wait, 3
                // after awaitAnimationFrames, 4 after runAnimation and 5 after finishTransition.
                // The nested runs let a resume jump forward: return@framed continues at the
                // animation-frame wait, return@settling at the settled check, and return@finishing
                // at applying the target.
                val controller = captured as TransitionController
                val targetValue = this.input
                val transition = this.target as ProgressTransition
                val targetHolder = transition.targetHolder
                val progress = transition.progressHolder
                val resumeLabel = this.label
                run finishing@{
                    run settling@{
                        run framed@{
                            val lockedTransition: ProgressTransition
                            val lock: AsyncLock
                            when (resumeLabel) {
                                0 -> {
                                    ResultUtil.throwOnFailure(result)
                                    val value = targetHolder.value
                                    // Only a new target resets things. The running animation is
                                    // cancelled, fraction and play time go back to 0, the old
                                    // value is applied, and only then does targetHolder take the
                                    // new value. An equal target skips the reset and simply waits.
                                    if (targetValue != value) {
                                        ProgressTransition.cancelRunning(transition)
                                        transition.setFraction(0.0f)
                                        controller.setTarget(targetValue)
                                        controller.setPlayTimeNanos(0L)
                                        transition.applyState(value)
                                        targetHolder.value = targetValue
                                    }
                                    // The mutex and the transition are saved in holder and source
                                    // so that label 1 can restore them after lock suspends.
                                    lock = transition.mutex
                                    this.holder = lock
                                    this.source = transition
                                    this.label = 1
                                    if (lock.lock(this) === suspended) {
                                        return suspended
                                    }
                                    lockedTransition = transition
                                }
                                1 -> {
                                    lockedTransition = this.source as ProgressTransition
                                    lock = this.holder as AsyncLock
                                    ResultUtil.throwOnFailure(result)
                                }
                                2 -> {
                                    ResultUtil.throwOnFailure(result)
                                    return@framed
                                }
                                3 -> {
                                    ResultUtil.throwOnFailure(result)
                                    return@settling
                                }
                                4 -> {
                                    ResultUtil.throwOnFailure(result)
                                    return@finishing
                                }
                                5 -> {
                                    ResultUtil.throwOnFailure(result)
                                    return unit
                                }
                                else -> {
                                    Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                                    return null
                                }
                            }
                            // currentValue is read while the lock is held, and the lock is
                            // released in finally, so it is freed even if the read throws.
                            val current = try {
                                lockedTransition.currentValue
                            } finally {
                                lock.unlock(null)
                            }
                            // Already at the target: both frame waits are skipped and control goes
                            // straight to the settled check.
                            if (targetValue == current) {
                                return@settling
                            }
                            // The slots are cleared once the lock is released, because the frame
                            // wait no longer needs them.
                            this.holder = null
                            this.source = null
                            this.label = 2
                            // While lastFrameNanos still equals Long.MIN_VALUE, the frame callback
                            // runs on the next frame of the context's frame clock; otherwise
                            // awaitNextFrame is used. Any result that did not suspend is replaced
                            // by Unit.
                            var frameResult: Any?
                            if (transition.lastFrameNanos == Long.MIN_VALUE) {
                                val callback = transition.frameCallback
                                frameResult = ScopeUtil.frameClock(context()).withFrame(callback, this)
                                if (frameResult !== suspended) {
                                    frameResult = unit
                                }
                            } else {
                                frameResult = transition.awaitNextFrame(this)
                                if (frameResult !== suspended) {
                                    frameResult = unit
                                }
                            }
                            if (frameResult === suspended) {
                                return suspended
                            }
                        }
                        this.holder = null
                        // Label 3 resumes at the settling exit, which leads to the settled check.
                        this.label = 3
                        if (ProgressTransition.awaitAnimationFrames(transition, this) === suspended) {
                            return suspended
                        }
                    }
                    // If the settled value already equals the target, the body returns without
                    // running the animation, applying the state or calling onTargetReached.
                    if (transition.settledHolder.value == targetValue) {
                        return unit
                    }
                    // A new seek animation is set up only when progress is below 1 and there is
                    // either no animation or the current one still has a spec. An existing
                    // animation whose spec is null is left as it is.
                    if (progress.currentValue() < 1.0f) {
                        var animation = transition.animation
                        if (animation == null || animation.spec != null) {
                            val spec = animation?.spec
                            var velocity = ProgressTransition.DEFAULT_VECTOR
                            if (animation != null && spec != null) {
                                val playTime = animation.playTimeNanos
                                val valueVector = animation.valueVector
                                val lastVelocity = animation.velocityVector
                                val startVelocity = lastVelocity ?: velocity
                                // With a spec, the velocity is taken from the spec at the current
                                // play time, moving from the current value vector toward
                                // TARGET_VECTOR. The starting velocity is the stored one or, if
                                // none is stored, the default.
                                velocity = spec.velocityAt(
                                    playTime,
                                    valueVector,
                                    ProgressTransition.TARGET_VECTOR,
                                    startVelocity,
                                ) as FloatVector
                            } else if (animation != null && animation.playTimeNanos != 0L) {
                                val duration = animation.durationNanos
                                val seconds =
                                    (if (duration == Long.MIN_VALUE) transition.totalDurationNanos else duration).toFloat() / 1.0E9f
                                if (!(seconds <= 0.0f)) {
                                    velocity = FloatVector(1.0f / seconds)
                                }
                            }
                            if (animation == null) {
                                animation = SeekAnimation()
                            }
                            // The animation restarts from the present progress with no spec, zero
                            // play time and the full total duration.
                            val valueVector = animation.valueVector
                            animation.spec = null
                            animation.isComplete = false
                            animation.startValue = progress.currentValue()
                            valueVector.set(progress.currentValue(), 0)
                            val total = transition.totalDurationNanos
                            animation.durationNanos = total
                            animation.playTimeNanos = 0L
                            animation.velocityVector = velocity
                            // remainingNanos is the unplayed share of the total. For example,
                            // progress 0.25 with a total of 400,000,000 ns gives 0.75 ×
                            // 400,000,000 = 300,000,000 ns.
                            animation.remainingNanos = ((1.0 - progress.currentValue()) * total).roundToLong()
                            transition.animation = animation
                        }
                    }
                    this.holder = null
                    this.source = null
                    this.label = 4
                    // runAnimation plays until it is done; label 4 resumes at the finishing steps
                    // below.
                    if (ProgressTransition.runAnimation(transition, this) === suspended) {
                        return suspended
                    }
                }
                // Reached after a normal run or a resume at label 4. The target is applied, the
                // fraction is reset, the controller is notified, and then finishTransition runs as
                // the last suspension point.
                transition.applyState(targetValue)
                transition.setFraction(0.0f)
                controller.onTargetReached()
                this.holder = null
                this.label = 5
                if (ProgressTransition.finishTransition(transition, this) !== suspended) {
                    return unit
                }
                return suspended
            }
            2 -> {
                @Suppress("UNCHECKED_CAST")
                val reference = this.target as AtomicReference<Any?>
                // Labels: 1 after joining the cancelled previous call, 2 after the block has run.
                // holder keeps the running call across both.
                val resumeLabel = this.label
                val running: PendingCall
                if (resumeLabel != 0) {
                    if (resumeLabel != 1) {
                        if (resumeLabel != 2) {
                            Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                        running = this.holder as PendingCall
                    } else {
                        running = this.holder as PendingCall
                        ResultUtil.throwOnFailure(result)
                    }
                } else {
                    ResultUtil.throwOnFailure(result)
                    val scope = this.input as CoroutineScope
                    running = PendingCall(ScopeUtil.jobOf(scope.context()), (this.source as CallFactory).create(scope))
                    // getAndSet installs this call before anything else, so a later call finds it
                    // and cancels it.
                    val previous = reference.getAndSet(running) as PendingCall?
                    if (previous != null) {
                        // Cancel the earlier call and wait for it before starting this one
                        val job = previous.job
                        this.input = null
                        this.holder = running
                        this.label = 1
                        job.cancel(null)
                        // join waits for the earlier job to finish. A resume at label 1 then goes
                        // on to run the block with this call's payload.
                        val joined = job.join(this)
                        if ((if (joined === suspended) joined else unit) === suspended) {
                            return suspended
                        }
                    }
                }
                // Label 2 means the block has already finished, so result is its return value.
                val outcome: Any? = try {
                    if (resumeLabel == 2) {
                        ResultUtil.throwOnFailure(result)
                        result
                    } else {
                        val block = captured as SuspendBlock2
                        val payload = running.payload
                        this.input = null
                        this.holder = running
                        this.label = 2
                        val invoked = block.invoke(payload, this)
                        if (invoked === suspended) {
                            return suspended
                        }
                        invoked
                    }
                } catch (e: Throwable) {
                    // Clear the slot only while it still holds this call
                    while (!reference.compareAndSet(running, null) && reference.get() === running) {
                    }
                    throw e
                }
                // compareAndSet clears the slot only while it still holds running, and the loop
                // stops as soon as another call has replaced it, so a newer call's entry is never
                // removed. The failure path above does the same before rethrowing.
                while (!reference.compareAndSet(running, null) && reference.get() === running) {
                }
                return outcome
            }
            3 -> {
                // Labels: 1 after the first emit, 2 after waiting on the channel, 3 after emitting
                // a changed read. The collector, reader, channel and last value are saved before
                // every suspension.
                val readBlock = captured as ReadBlock
                val collector = this.target as ValueCollector
                val resumeLabel = this.label
                val reader: ManagedReader
                val channel: SignalChannel
                var last: Any?
                if (resumeLabel == 0) {
                    ResultUtil.throwOnFailure(result)
                    // A new reader with a fresh manager and a channel of capacity one is made only
                    // on first entry; resumes take them back from the slots.
                    reader = ManagedReader(9, false)
                    reader.manager = ChannelManager()
                    channel = Channel(1)
                    last = null
                } else if (resumeLabel == 1 || resumeLabel == 2 || resumeLabel == 3) {
                    last = this.input
                    channel = this.source as SignalChannel
                    reader = this.holder as ManagedReader
                } else {
                    Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
                try {
                    if (resumeLabel == 0) {
                        // The first read is always emitted, even when it is null.
                        last = reader.read(channel, readBlock)
                        this.target = collector
                        this.holder = reader
                        this.source = channel
                        this.input = last
                        this.label = 1
                        if (collector.emit(last, this) === suspended) {
                            return suspended
                        }
                    } else {
                        ResultUtil.throwOnFailure(result)
                    }
                    // A resume at label 2 has already received its signal, so it goes straight to
                    // reading. Labels 0, 1 and 3 wait for a signal first.
                    if (resumeLabel != 2) {
                        this.target = collector
                        this.holder = reader
                        this.source = channel
                        this.input = last
                        this.label = 2
                        if (channel.receive(this) === suspended) {
                            return suspended
                        }
                    }
                    // Emit every changed read after each signal
                    do {
                        val next = reader.read(channel, readBlock)
                        // A read equal to the last emitted value is dropped. For example, reads 5,
                        // 5, 7 emit 5 and then 7.
                        if (next != last) {
                            this.target = collector
                            this.holder = reader
                            this.source = channel
                            this.input = next
                            this.label = 3
                            if (collector.emit(next, this) === suspended) {
                                return suspended
                            }
                            last = next
                        }
                        this.target = collector
                        this.holder = reader
                        this.source = channel
                        this.input = last
                        this.label = 2
                    } while (channel.receive(this) !== suspended)
                    // Reached only when receive suspends; while signals are already waiting, the
                    // loop keeps reading.
                    return suspended
                } catch (e: Throwable) {
                    // On any failure, including cancellation, the channel is unregistered and the
                    // manager is disposed and cleared before the error is rethrown.
                    val manager = reader.manager as Manager?
                    if (manager != null) {
                        manager.unregister(channel)
                    }
                    val activeManager = reader.manager as Manager?
                    if (activeManager == null) {
                        InlineErrors.reportError("Called dispose on a manager that has been disposed of")
                    }
                    activeManager!!.dispose()
                    reader.manager = null
                    throw e
                }
            }
            else -> {
                // Any other mode awaits pointer input once, and label 1 means that wait has
                // returned.
                val scope = this.input as CoroutineScope?
                var outcome: Any? = unit
                val resumeLabel = this.label
                if (resumeLabel != 0) {
                    if (resumeLabel == 1) {
                        ResultUtil.throwOnFailure(result)
                    } else {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    ResultUtil.throwOnFailure(result)
                    val pointerTarget = this.holder as PointerTarget?
                    val block = PointerBlock(
                        scope,
                        this.source as PointerConfig?,
                        this.target as PointerCallback?,
                        captured as PointerHandler?,
                        null,
                    )
                    // The scope is already held by the block, so input is cleared before
                    // suspending.
                    this.input = null
                    this.label = 1
                    if (PointerHelpers.awaitPointer(pointerTarget, block, this) === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
        }
    }
}
