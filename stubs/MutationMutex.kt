// Stands for the UI toolkit's mutate mutex: blocks run one at a time, a newer one cancels a running one of no higher priority.
package unnamed

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

enum class MutatePriorityLevel { Default }

class MutationMutex {
    private class Mutator(val priority: MutatePriorityLevel, val job: Job)

    private val current = AtomicReference<Mutator?>()
    private val mutex = Mutex()

    /**
     * Runs [block] after the blocks before it. A running block of lower or equal priority is cancelled;
     * one of higher priority makes this call fail with a CancellationException.
     */
    suspend fun <R> mutate(priority: MutatePriorityLevel, block: suspend () -> R): R = coroutineScope {
        val mutator = Mutator(priority, coroutineContext[Job]!!)
        while (true) {
            val old = current.get()
            if (old != null && old.priority > priority) throw CancellationException("a higher priority mutation is running")
            if (current.compareAndSet(old, mutator)) {
                old?.job?.cancel()
                break
            }
        }
        mutex.withLock {
            try {
                block()
            } finally {
                current.compareAndSet(mutator, null)
            }
        }
    }
}
