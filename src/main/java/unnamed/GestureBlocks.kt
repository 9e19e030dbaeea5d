/*
 * Provides the explicit-form blocks behind pointer gestures and device sends. PointerBlock handles
 * one gesture: it waits for a down, starts the handler for it without dispatch, then waits for a
 * release or a cancel. The press blocks start and end an InteractionState. SuspendBlock picks its
 * body by variant.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation

/**
 * Suspend blocks in explicit form; [variant] picks the body: 9 sends the command [first] to the device service
 * [second]; 21 runs the tap handler [first] in the press interaction [second] at the down [third].
 */
class SuspendBlock(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    completion: Continuation<Any?>?,
    private val variant: Int,
) : SuspendBlock2 {
    constructor(first: Any?, second: Any?, completion: Continuation<Any?>?, variant: Int) :
        this(first, second, null, completion, variant)

    override fun invoke(value: Any?, continuation: Any?): Any? = callSuspend(continuation) {
        when (variant) {
            // Any variant other than 9 takes the tap branch, so a new variant needs a branch of
            // its own.
            9 -> (second as DeviceService).send(first as ToyCommand)
            else -> (first as TapHandler).onPress(second as InteractionState, (third as PointerChange).position)
        }
    }
}

/** Starts a press in [interaction]. */
class PressStartBlock(private val interaction: InteractionState, completion: Continuation<Any?>?, variant: Int) :
    SuspendBlock2 {
    override fun invoke(value: Any?, continuation: Any?): Any? = interaction.start()
}

/** Ends the press in [interaction]: variant 1 as released, variant 0 as cancelled. */
class PressEndBlock(private val interaction: InteractionState, completion: Continuation<Any?>?, private val variant: Int) :
    SuspendBlock2 {
    /**
     * Any variant other than 1 ends the press as cancelled.
     */
    override fun invoke(value: Any?, continuation: Any?): Any? = interaction.end(variant == 1)
}

/**
 * One gesture in a pointer scope: on a down (unconsumed when [config] asks) [handler] is launched in [scope]; a
 * release is handed to [callback]; a cancelled press ends with neither.
 */
class PointerBlock(
    private val scope: CoroutineScope?,
    private val config: PointerConfig?,
    private val callback: PointerCallback?,
    private val handler: PointerHandler?,
    completion: Continuation<Any?>?,
) : SuspendBlock2 {
    override fun invoke(value: Any?, continuation: Any?): Any? = callSuspend(continuation) {
        val pointers = value as PointerScope
        val down = pointers.awaitDown(config!!.requireUnconsumed)
        // UNDISPATCHED runs the handler up to its first suspension before awaitUpOrCancel is
        // reached.
        scope!!.launch(start = CoroutineStart.UNDISPATCHED) { handler!!.onDown(down) }
        // A null from awaitUpOrCancel means the press was cancelled, and the callback is skipped.
        pointers.awaitUpOrCancel()?.let { callback!!.onRelease(it) }
        Unit
    }
}
