// Stands for the toolkit's frame clock: a coroutine-context element that sends a frame 16 ms of real time after each wait begins.
package unnamed

import kotlinx.coroutines.delay
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

class FrameClock : AbstractCoroutineContextElement(FrameClock) {
    companion object Key : CoroutineContext.Key<FrameClock>

    /** Waits for the next frame and returns its time in nanoseconds. */
    suspend fun awaitFrame(): Long {
        delay(16)
        return System.nanoTime()
    }

    /** Waits for the next frame, then returns [callback] of its time; the suspended marker while it waits. */
    fun withFrame(callback: Lambda1, continuation: Continuation<Any?>): Any? =
        callSuspend(continuation) { callback.invoke(awaitFrame()) }
}

/** The frame clock of [context]. */
fun ScopeUtil.frameClock(context: CoroutineContext): FrameClock =
    context[FrameClock] ?: Errors.illegalState("no frame clock in this context")
