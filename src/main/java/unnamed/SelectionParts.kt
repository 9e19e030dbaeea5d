/*
 * Defines selection value types and a wait on a layout's FloatState. AwaitUpdateFrame re-enters
 * awaitUpdate when resumed. AwaitUpdateBlock turns the state's reads into a flow, skips the value
 * read at start, and returns Unit once a later read arrives.
 */
package unnamed

import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlin.coroutines.Continuation

enum class Crossing { NOT_CROSSED, CROSSED, COLLAPSED }

/** The selected range of one selectable. */
class SelectionInfo(val startIndex: Int, val endIndex: Int) {
    override fun toString() = "SelectionInfo(startIndex=$startIndex, endIndex=$endIndex)"
}

/** The anchor a single selection layout keeps. */
class SelectionAnchor

class AwaitUpdateFrame(val layout: SelectionLayout, completion: Continuation<Any?>?) : FrameBase(completion) {
    override fun resume(): Any? = layout.awaitUpdate(this)
}

/**
 * Variant 0: waits until the holder's FloatState is written with a new value. The state is read
 * as CoroutineStep mode 3 reads it; the first changed read ends the wait.
 */
class AwaitUpdateBlock(val layout: SelectionLayout, completion: Continuation<Any?>?, variant: Int) : SuspendBlock2 {
    override fun invoke(value: Any?, continuation: Any?): Any? = callSuspend(continuation) {
        val state = layout.info as FloatState
        val step = CoroutineStep(ReadBlock { state.currentValue() }, null)
        // drop(1) discards the read taken when collection starts. first() takes the next emitted
        // read and then cancels the flow, so the wait ends without further reads.
        flow { awaitCall { step.invoke(ValueCollector { read, c -> callSuspend(c) { emit(read) } }, it) } }.drop(1).first()
        Unit
    }
}
