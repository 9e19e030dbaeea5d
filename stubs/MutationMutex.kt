// Stands for the UI toolkit's mutate mutex: blocks run one at a time, and a newer one cancels the running one.
package unnamed

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.atomic.AtomicReference

/**
 * The toolkit's MutatePriority also has UserInput and PreventUserInput, but here Default is the
 * only level.
 */
enum class MutatePriorityLevel { Default }

class MutationMutex {
    private val current = AtomicReference<Job?>()
    private val mutex = Mutex()

    /** Runs [block] after the blocks before it; at the one [priority] there is, a newer block cancels the running one. */
    suspend fun <R> mutate(priority: MutatePriorityLevel, block: suspend () -> R): R = coroutineScope {
        val job = coroutineContext[Job]!!
        current.getAndSet(job)?.cancel()
        mutex.withLock {
            try {
                block()
            } finally {
                current.compareAndSet(job, null)
            }
        }
    }
}
