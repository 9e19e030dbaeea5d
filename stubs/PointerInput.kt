// Stands for the toolkit's pointer input: a pointer scope fed events in order, the gesture awaits on it and the press state.
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.io.Serializable
import kotlin.coroutines.Continuation

/** The pass an await reads in. This scope serves one handler, so every pass sees each event in arrival order. */
enum class PointerPass { Initial, Main }

/** One pointer event: where the pointer is and whether it is down. */
class PointerChange(val position: Pair<Float, Float>, val pressed: Boolean) {
    var isConsumed = false
        private set

    /** Marks the change as used, so other handlers see it as consumed. */
    fun consume() {
        isConsumed = true
    }
}

/** A pointer area of [width] by [height] that hands the changes [send] gives it to its awaits, in order. */
class PointerScope(private val width: Float, private val height: Float) {
    private val events = Channel<PointerChange>(Channel.UNLIMITED)

    fun send(change: PointerChange) {
        events.trySend(change)
    }

    /** The next pressed change, skipping consumed ones when [requireUnconsumed]. */
    suspend fun awaitDown(requireUnconsumed: Boolean): PointerChange {
        var change: PointerChange
        do change = events.receive() while (!change.pressed || requireUnconsumed && change.isConsumed)
        return change
    }

    /** The release, or null when the press is cancelled: a change consumed elsewhere or the pointer leaving the area. */
    suspend fun awaitUpOrCancel(): PointerChange? {
        while (true) {
            val change = events.receive()
            val (x, y) = change.position
            if (change.isConsumed || x !in 0f..width || y !in 0f..height) return null
            if (!change.pressed) return change
        }
    }
}

/** A press as its press scope sees it: [pressed] while it lasts; [released] tells how the last one ended (null before). */
class PressGestureState {
    var pressed = false
    var released: Boolean? = null

    fun start() {
        pressed = true
        released = null
    }

    fun end(release: Boolean) {
        pressed = false
        released = release
    }
}

/** The text field's press interactions are tracked the same way. */
typealias InteractionState = PressGestureState

/** Counts the taps a press gesture has seen. */
class TapTracker {
    var taps = 0
}

/** Told where a tap was released. */
fun interface TapCallback {
    fun onTap(position: Pair<Float, Float>)
}

/** Runs on a down, in the press scope, with the down's position. */
fun interface TapHandler : LambdaMarker {
    suspend fun onPress(interaction: InteractionState, position: Pair<Float, Float>)
}

/** Whether a pointer block waits for a down no other handler consumed. */
class PointerConfig(val requireUnconsumed: Boolean) : Serializable

/** Runs on the down of a pointer block's gesture. */
fun interface PointerHandler {
    suspend fun onDown(change: PointerChange)
}

/** Told of the release that ends a pointer block's gesture. */
fun interface PointerCallback {
    fun onRelease(change: PointerChange)
}

/** The node whose pointer scope pointer blocks read. */
class PointerTarget(val scope: PointerScope)

object PointerHelpers {
    /** Runs [block] in the target's pointer scope; explicit form. */
    fun awaitPointer(target: PointerTarget?, block: SuspendBlock2, continuation: Continuation<Any?>): Any? =
        block.invoke(target!!.scope, continuation)
}

/** The gesture awaits in explicit form: each returns its change, or the suspended marker while it waits. */
object PointerGestures {
    /** Stands for "no tap handler given". */
    val NO_TAP_HANDLER = TapHandler { _, _ -> }

    /**
     * The pass is ignored: downs come in arrival order whatever pass is asked, unlike Compose,
     * which reads each event in the given pass.
     */
    fun awaitDown(scope: PointerScope?, requireUnconsumed: Boolean, pass: PointerPass, continuation: Continuation<Any?>): Any? =
        callSuspend(continuation) { scope!!.awaitDown(requireUnconsumed) }

    /** [awaitDown] with both parameters left to their defaults (mask [defaults] = 3): unconsumed downs, main pass. */
    fun awaitDownWithDefaults(scope: PointerScope?, continuation: Continuation<Any?>, defaults: Int): Any? =
        awaitDown(scope, true, PointerPass.Main, continuation)

    /**
     * The pass is ignored here too, unlike Compose, which reads the event in the given pass.
     */
    fun awaitUpOrCancel(scope: PointerScope?, pass: PointerPass, continuation: Continuation<Any?>): Any? =
        callSuspend(continuation) { scope!!.awaitUpOrCancel() }

    /** Launches [block] in [scope] to run once [after] has finished; it starts at once when [after] already has. */
    fun launchAfter(scope: CoroutineScope, after: Job, block: SuspendBlock2): Job =
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            after.join()
            awaitCall { block.invoke(this, it) }
        }
}

/**
 * Runs a press from its [down]: [onPress] gets the press scope and the down's position; a release ends the press
 * as released, counts the tap and calls [onTap] and [callback]; a cancelled press ends as cancelled, with no tap.
 */
fun CoreUtils.runPressGesture(
    scope: PointerScope?,
    down: PointerChange,
    state: PressGestureState,
    tracker: TapTracker,
    onPress: Lambda2,
    onTap: Lambda0,
    callback: TapCallback,
    continuation: Continuation<Any?>,
): Any? = callSuspend(continuation) {
    state.start()
    onPress.invoke(state, down.position)
    val up = scope!!.awaitUpOrCancel()
    state.end(up != null)
    if (up != null) {
        tracker.taps++
        onTap.invoke()
        callback.onTap(up.position)
    }
    Unit
}
