/*
 * Adapts a signal channel and a read block for watched reads. receive lets an
 * explicit-continuation caller take the next signal, returning the suspended marker while none is
 * queued.
 */
package unnamed

import kotlinx.coroutines.channels.Channel
import kotlin.coroutines.Continuation

/** A block read inside a [ManagedReader]. */
fun interface ReadBlock {
    fun invoke(): Any?
}

/** The channel a watched read is signalled on. */
typealias SignalChannel = Channel<Any?>

/** Takes the next signal: the suspended marker while it waits. */
fun SignalChannel.receive(continuation: Continuation<Any?>): Any? = callSuspend(continuation) { receive() }
