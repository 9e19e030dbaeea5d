/*
 * Provides helpers for running a call in a coroutine. CallFactory builds a payload from a scope,
 * and PendingCall pairs the running job with that payload. jobOf reads the Job out of a context,
 * and join lets an explicit-continuation caller wait for the job.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/** Makes the payload a call hands to its block. */
fun interface CallFactory {
    fun create(scope: CoroutineScope): Any?
}

/** A running call: the [job] it runs in and its [payload]. */
class PendingCall(val job: Job, val payload: Any?)

/**
 * Precondition: the context must carry a Job, otherwise the !! throws.
 */
fun ScopeUtil.jobOf(context: CoroutineContext): Job = context[Job]!!

/** Waits for the job to finish: Unit, or the suspended marker while it waits. */
fun Job.join(continuation: Continuation<Any?>): Any? = callSuspend(continuation) { join() }
