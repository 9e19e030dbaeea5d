/*
 * Checks that a CoroutineStep built from a ReadBlock emits the block's first result and then a new
 * result after each change to the value it read. On cancellation the step removes its channel from
 * the value and clears its reader's records.
 */
package unnamed

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReadStepTest {
    @Test
    fun emitsFirstReadThenEachChangeAndCleansUpOnCancel() {
        val value = StateFactory.mutableValueOf(0)
        val seen = ArrayList<Any?>()
        var reader: ManagedReader? = null
        val collector = ValueCollector { read, step ->
            seen.add(read)
            reader = (step as CoroutineStep).holder as ManagedReader
            Unit
        }
        runBlocking {
            val job = launch { awaitCall { CoroutineStep(ReadBlock { value.getValue() }, null).invoke(collector, it) } }
            // Setting 1 twice still leaves one 1 in seen, so a repeated value shows up once.
            for (next in listOf(1, 1, 2)) {
                yield()
                value.setValue(next)
            }
            yield()
            assertEquals(listOf(0, 1, 2), seen)
            val manager = reader!!.manager!!
            job.cancelAndJoin()
            assertTrue(value.channels.isEmpty())
            assertTrue(manager.states.isEmpty())
            assertNull(reader!!.manager)
        }
    }
}
