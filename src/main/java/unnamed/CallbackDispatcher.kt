/*
 * Sends the values of every registered source to one target, one source after another, in
 * explicit-continuation form. dispatchAll keeps its loop variables in a DispatchFrame. Before each
 * collection it stores the target, the array, the index and the count there and sets label 1. If a
 * collection suspends, DispatchFrame.resume calls dispatchAll again, and the label-1 branch
 * restores those values.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class CallbackDispatcher {

    /**
     * Starts empty with room for 16 sources.
     */
    val callbacks: ArrayVector<EventSource> = ArrayVector(0, arrayOfNulls<EventSource>(16))

    /**
     * Collects every source into target in order. A source starts only after the previous
     * collection finishes, including when that one suspended.
     */
    fun dispatchAll(target: DispatchTarget, continuation: Continuation<Any?>): Any? {
        val frame: DispatchFrame = if (continuation is DispatchFrame && (continuation.label and Int.MIN_VALUE) != 0) {
            continuation.label -= Int.MIN_VALUE
            continuation
        } else {
            DispatchFrame(this, continuation)
        }
        val outcome: Any? = frame.result
        val label: Int = frame.label
        val count: Int
        val items: Array<*>
        val current: DispatchTarget
        var index: Int
        if (label != 0) {
            if (label != 1) {
                Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            count = frame.count
            val resumedIndex: Int = frame.index
            items = frame.items
            current = frame.target
            CoreUtils.throwOnFailure(outcome)
            // Continue with the source after the one that suspended.
            index = resumedIndex + 1
        } else {
            CoreUtils.throwOnFailure(outcome)
            val list = this.callbacks
            // The array itself is taken, not a copy: if an add grows the list during dispatch,
            // this call keeps reading the old array.
            items = list.content
            // The count is read once, so sources added during dispatch are not visited by this
            // call.
            count = list.size
            current = target
            index = 0
        }
        while (index < count) {
            val source = items[index] as EventSource
            // A new collector wraps the target for each source.
            val collector = TargetCollector(9, current)
            // The loop position is saved before each collection so a suspended call resumes at the
            // right source.
            frame.target = current
            frame.items = items
            frame.index = index
            frame.count = count
            frame.label = 1
            val pending: Any? = CommonOps.collectInto(source, collector, frame)
            val suspended: Any = COROUTINE_SUSPENDED
            if (pending === suspended) {
                return suspended
            }
            index++
        }
        // Also reached at once for an empty list, without writing to the frame.
        return Unit
    }

}
