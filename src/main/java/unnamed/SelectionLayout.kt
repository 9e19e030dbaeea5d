/*
 * Holds the state of one selection handle in one of two shapes, chosen by the constructor. The
 * one-argument form is a plain holder with an empty AtomicReference slot and a float state at 0.
 * The three-argument form wraps an anchor and selection info, which crossed and toString read.
 * awaitUpdate suspends on an update block run in a scope and returns Unit when it completes.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** Two shapes share this class: a plain holder ([mode] 0) and a single selection layout ([mode] 1). */
class SelectionLayout {

    val mode: Int
    val isStartHandle: Boolean
    val slot: Any?
    val info: Any?

    constructor(isStartHandle: Boolean) {
        mode = 0
        this.isStartHandle = isStartHandle
        slot = AtomicReference<Any?>(null)
        info = FloatState(0.0f)
    }

    constructor(isStartHandle: Boolean, slot: SelectionAnchor?, info: SelectionInfo?) {
        mode = 1
        this.isStartHandle = isStartHandle
        this.slot = slot
        this.info = info
    }

    /**
     * Compares the start and end indexes of the info: 3 and 7 give NOT_CROSSED, 7 and 3 give
     * CROSSED, and equal indexes give COLLAPSED. The cast needs the three-argument form, because
     * in the one-argument form info is a float state.
     */
    fun crossed(): Crossing {
        val info = this.info as SelectionInfo
        val start = info.startIndex
        val end = info.endIndex
        return if (start < end) Crossing.NOT_CROSSED else if (start > end) Crossing.CROSSED else Crossing.COLLAPSED
    }

    /**
     * Label 1 marks the return from runInScope. A frame with the sign bit set is this call
     * resuming, and it is reused with the bit cleared.
     */
    fun awaitUpdate(frame: Continuation<Any?>?): Any? {
        val updateFrame = if (frame is AwaitUpdateFrame && frame.label and Int.MIN_VALUE != 0) {
            frame.label -= Int.MIN_VALUE
            frame
        } else {
            AwaitUpdateFrame(this, frame)
        }
        val result = updateFrame.result
        val resumeLabel = updateFrame.label
        if (resumeLabel != 0) {
            if (resumeLabel != 1) {
                Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            ResultUtil.throwOnFailure(result)
        } else {
            ResultUtil.throwOnFailure(result)
            val block = AwaitUpdateBlock(this, null, 0)
            updateFrame.label = 1
            val outcome = ScopeUtil.runInScope(block, updateFrame)
            val suspended = COROUTINE_SUSPENDED
            if (outcome === suspended) {
                return suspended
            }
        }
        return Unit
    }

    /**
     * Only the selection form prints its fields; the holder form falls back to the default.
     */
    override fun toString(): String {
        return when (mode) {
            1 -> {
                val crossing = crossed()
                val info = this.info as SelectionInfo?
                "SingleSelectionLayout(isStartHandle=$isStartHandle, crossed=$crossing, info=\n\t$info)"
            }

            else -> super.toString()
        }
    }
}
