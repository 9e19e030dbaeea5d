/*
 * Runs one of two pointer-input bodies as a suspend state machine. invoke builds a fresh instance
 * through create, and invokeSuspend advances by label. Before each suspending call it saves what
 * the resume needs in currentState and state. A suspending call returns COROUTINE_SUSPENDED, and
 * the same instance is later resumed with that call's result in p0, so label must already name the
 * resume step. Variant 0 hands the first down to runPressGesture. Variant 1 launches press-start,
 * tap and press-end blocks ordered after one job, and edits the text field's selection on release.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Two pointer-input bodies share this class, chosen by variant. Variant 0 waits for a down
 * and runs the press gesture. Variant 1 tracks one press and updates the text field on release.
 * The fields hold different types per variant, and create casts them back.
 */
class SuspendTask : SuspendLambdaBase, Lambda2 {

    /**
     * This is the resume point: 0 before the first step. It is set just before each suspending
     * call, so the resumed invokeSuspend picks up at the next step.
     */
    var label: Int = 0

    /**
     * Holds the PointerScope across suspensions. It is cleared once no later step reads it.
     */
    var currentState: Any? = null

    /**
     * Fixed per instance. Every when in this class branches on it, and any value other than 0
     * takes the variant 1 branch.
     */
    val variant: Int

    /**
     * In variant 0 this is the TapTracker. In variant 1 it is the CoroutineScope the press blocks
     * are launched in.
     */
    val trackerOrScope: Any

    /**
     * In variant 0 this is the onPress Lambda2. In variant 1 it is the TapHandler, which is
     * compared with NO_TAP_HANDLER.
     */
    val pressOrTapHandler: LambdaMarker

    /**
     * In variant 0 this is the onTap Lambda0. In variant 1 it is the TapCallbacks read on release.
     */
    val onTapOrCallbacks: LambdaMarker

    /**
     * In variant 0 this is the TapCallback. In variant 1 it is the InteractionState given to every
     * launched block.
     */
    val callbackOrInteraction: Any

    var state: Any? = null

    /**
     * Variant 0. state holds the PressGestureState.
     */
    constructor(pressState: PressGestureState, tracker: TapTracker, onPress: Lambda2, onTap: Lambda0, callback: TapCallback, completion: Continuation<Any?>?) : super(2, completion) {
        variant = 0
        this.state = pressState
        this.trackerOrScope = tracker
        this.pressOrTapHandler = onPress
        this.onTapOrCallbacks = onTap
        this.callbackOrInteraction = callback
    }

    /**
     * Variant 1. state starts null here and later holds the press-start job.
     */
    constructor(scope: CoroutineScope, handler: TapHandler, callbacks: TapCallbacks, interaction: InteractionState, completion: Continuation<Any?>?) : super(2, completion) {
        variant = 1
        this.trackerOrScope = scope
        this.pressOrTapHandler = handler
        this.onTapOrCallbacks = callbacks
        this.callbackOrInteraction = interaction
    }

    /**
     * Each call builds a fresh instance through create, so every pointer scope gets its own label
     * and saved values.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Unit is the starting value that the label 0 step passes to throwOnFailure.
        val result: Any = Unit
        val scope = p1 as PointerScope
        val completion = p2 as Continuation<Any?>
        when (variant) {
            // The new instance's first step runs on the caller's stack. The return is Unit when
            // the body finishes at once, or COROUTINE_SUSPENDED.
            0 -> return (create(completion, scope) as SuspendTask).invokeSuspend(result)
            else -> return (create(completion, scope) as SuspendTask).invokeSuspend(result)
        }
    }

    /**
     * Copies the captured values into a new instance bound to completion. value is the
     * PointerScope that the body reads back from currentState.
     */
    override fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> {
        // The copy starts at label 0 with its own completion, so the receiver's progress is never
        // shared between pointer scopes.
        when (variant) {
            0 -> {
                val anonymous = SuspendTask(
                    state as PressGestureState,
                    trackerOrScope as TapTracker,
                    pressOrTapHandler as Lambda2,
                    onTapOrCallbacks as Lambda0,
                    callbackOrInteraction as TapCallback,
                    completion
                )
                // The first step reads the scope back from currentState, so it must be stored
                // before invokeSuspend runs.
                anonymous.currentState = value
                return anonymous
            }
            else -> {
                val anonymous = SuspendTask(
                    trackerOrScope as CoroutineScope,
                    pressOrTapHandler as TapHandler,
                    onTapOrCallbacks as TapCallbacks,
                    callbackOrInteraction as InteractionState,
                    completion
                )
                anonymous.currentState = value
                return anonymous
            }
        }
    }

    /**
     * Each step passes p0 to throwOnFailure before using it. The return is Unit when the body
     * ends, or COROUTINE_SUSPENDED when a call inside suspends.
     */
    override fun invokeSuspend(p0: Any?): Any? {
        val intrinsic: Any = COROUTINE_SUSPENDED
        val result: Any = Unit
        when (variant) {
            0 -> {
                // Waits for the first down, then hands the press over to the gesture handler.
                val scope = this.currentState as PointerScope?
                val step = label
                // Resume points: 0 starts, 1 resumes with the down change in p0, 2 resumes after
                // runPressGesture. Any other label throws.
                val down: Any?
                if (step != 0) {
                    // Label 2 only arrives after runPressGesture suspended, and label 1 only after
                    // awaitDown suspended. For example: 0 suspends in awaitDown, then 1 gets the
                    // down and suspends in runPressGesture, then 2 returns Unit.
                    if (step != 1) {
                        if (step == 2) {
                            CoreUtils.throwOnFailure(p0)
                            return result
                        }
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoreUtils.throwOnFailure(p0)
                    // At label 1 the down change is the resumed value rather than a return value,
                    // and it joins the same press path below.
                    down = p0
                } else {
                    CoreUtils.throwOnFailure(p0)
                    // The scope is saved before suspending so a resume at label 1 reads it back
                    // from currentState.
                    this.currentState = scope
                    // The label is set before awaitDown, so a suspended call resumes at step 1.
                    label = 1
                    // When awaitDown returns a change directly instead of the marker, execution
                    // falls through to the press step with no resume.
                    down = PointerGestures.awaitDown(scope, false, PointerPass.Initial, this)
                    if (down === intrinsic) {
                        return intrinsic
                    }
                }
                // The captured values are cast back to the types the variant 0 constructor took.
                val change = down as PointerChange
                val pressState = state as PressGestureState
                val tracker = trackerOrScope as TapTracker
                val onPress = pressOrTapHandler as Lambda2
                val onTap = onTapOrCallbacks as Lambda0
                val callback = callbackOrInteraction as TapCallback
                // The scope is not needed after runPressGesture. Resuming at label 2 only checks
                // for failure.
                this.currentState = null
                label = 2
                // If runPressGesture finishes without suspending, the body ends at once with Unit.
                if (CoreUtils.runPressGesture(scope, change, pressState, tracker, onPress, onTap, callback, this) === intrinsic) {
                    return intrinsic
                }
                return result
            }
            else -> {
                // Tracks a press from down to release or cancellation and updates the text field on release.
                val scope = trackerOrScope as CoroutineScope
                val interaction = callbackOrInteraction as InteractionState
                val pointerScope = this.currentState as PointerScope?
                val step = label
                val job: Job
                val up: Any?
                if (step != 0 && step != 1) {
                    if (step != 2) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // At label 2 the job is read back from state, where it was stored before
                    // awaitUpOrCancel.
                    job = state as Job
                    CoreUtils.throwOnFailure(p0)
                    up = p0
                } else {
                    val down: Any?
                    if (step != 0) {
                        // At label 1 the press-start job is read back from state, where it was
                        // stored before the down was awaited.
                        job = state as Job
                        CoreUtils.throwOnFailure(p0)
                        down = p0
                    } else {
                        CoreUtils.throwOnFailure(p0)
                        // The press-start block is launched first. Its job is kept in state so
                        // later blocks launched with launchAfter follow it.
                        job = CoroutineHelpers.launchJob(scope, null, PressStartBlock(interaction, null, 0), 1)
                        this.currentState = pointerScope
                        this.state = job
                        label = 1
                        down = PointerGestures.awaitDownWithDefaults(pointerScope, this, 3)
                        if (down === intrinsic) {
                            return intrinsic
                        }
                    }
                    val change = down as PointerChange
                    // The down is consumed, so other handlers see it as consumed.
                    change.consume()
                    val handler = pressOrTapHandler as TapHandler
                    // The tap handler runs only when one was given, ordered after the press-start
                    // job.
                    if (handler !== PointerGestures.NO_TAP_HANDLER) {
                        // The tap block gets the interaction state and the consumed down. It is
                        // launched without waiting, and this body goes on to await the release.
                        PointerGestures.launchAfter(scope, job, SuspendBlock(handler, interaction, change, null, 21))
                    }
                    // After the release, this body reads only the resumed value and the job, so
                    // the scope is not kept.
                    this.currentState = null
                    // The job is stored again because the resume at label 2 reads it from state.
                    this.state = job
                    label = 2
                    // The result is the release change, or null on cancellation. It comes either
                    // as the direct return or as p0 at label 2.
                    up = PointerGestures.awaitUpOrCancel(pointerScope, PointerPass.Main, this)
                    if (up === intrinsic) {
                        return intrinsic
                    }
                }
                // A null result means the press was cancelled. It ends with PressEndBlock variant
                // 0 and leaves the text field untouched.
                val release = up as PointerChange?
                if (release == null) {
                    PointerGestures.launchAfter(scope, job, PressEndBlock(interaction, null, 0))
                } else {
                    // The release is consumed before any callback runs, so other handlers see it
                    // as consumed.
                    release.consume()
                    // The release path ends the press with PressEndBlock variant 1, again ordered
                    // after the press-start job.
                    PointerGestures.launchAfter(scope, job, PressEndBlock(interaction, null, 1))
                    val callbacks = onTapOrCallbacks as TapCallbacks
                    val position = release.position
                    // These casts fix the callbacks' concrete types; a value of another type
                    // throws ClassCastException here.
                    val onDown: Lambda0 = callbacks.onDown as DownAction
                    val fieldState = callbacks.fieldState as TextFieldState
                    val onSelect: Lambda0 = callbacks.onSelect as SelectAction
                    // onDown runs on every release. Selection changes follow only when the field
                    // is focused and editable.
                    onDown.invoke()
                    // hasFocus and offsetMapping are read after onDown runs, so they reflect any
                    // change onDown made.
                    val hasFocus = fieldState.hasFocus
                    val mapping = fieldState.offsetMapping
                    if (hasFocus && fieldState.editable) {
                        onSelect.invoke()
                        // The toolbar is shown only for non-empty text.
                        if (fieldState.textValue.currentText().length > 0) {
                            fieldState.showToolbar(true)
                        }
                        // The handle state is set to None before setSelection, so the new
                        // selection is set with no handle state active.
                        fieldState.setHandleState(HandleState.None)
                        // The release position is mapped through offsetMapping to a text offset
                        // before the selection is set.
                        fieldState.setSelection(TextRangeUtils.rangeAt(mapping, mapping.toOffset(position)))
                    }
                }
                // The cancel path and the release path both end here with Unit.
                return result
            }
        }
    }

}
