/*
 * Calls ResultCollector.emit directly with a hand-made continuation. It checks what each mode
 * passes to the downstream ValueCollector, and what mode 0 does with an error and with marker
 * states.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class ResultCollectorTest {
    private val seen = ArrayList<Any?>()
    private var done: Result<Any?>? = null
    private val end = Continuation<Any?>(EmptyCoroutineContext) { done = it }
    private val recorder = ValueCollector { value, _ -> seen += value }

    @Test
    fun eachModeForwardsWhatItLetsThrough() {
        // A downstream that suspends before it records.
        var resume: (() -> Unit)? = null
        // later keeps its continuation and returns the suspended marker, so emit must return the
        // marker too, and done stays null until resume runs.
        val later = ValueCollector { value, c -> resume = { seen += value; c!!.resumeWith(Result.success(Unit)) }; COROUTINE_SUSPENDED }
        assertSame(COROUTINE_SUSPENDED, ResultCollector(later, 0).emit(Success(5), end))
        assertEquals(null, done)
        resume!!()
        assertEquals(Result.success(Unit), done)

        fun emit(mode: Int, vararg values: Any?) = values.forEach { ResultCollector(recorder, mode).emit(it, end) }
        emit(1, "intensity=64", null)
        emit(2, 7, null)
        emit(3, ParsedEntry("mode", "PULSE"), null)
        emit(4, 0.9, 1.9, 2147483648L)
        // Nine values go in and six come out after the 5, so the modes filter values as well as
        // convert them. Mode 1 splits "intensity=64" at the equals sign into a ParsedEntry.
        assertEquals(listOf(5, ParsedEntry("intensity", "64"), null, 7, Edit(true), Edit(false), 1.9), seen)
    }

    @Test
    fun modeZeroFailsOnErrorClosedEmptyAndOther() {
        val collector = ResultCollector(recorder, 0)
        val cause = IOException()
        assertSame(cause, assertThrows(IOException::class.java) { collector.emit(ErrorBox(cause), end) })
        for (state in listOf(Closed, Empty, Other)) {
            val error = assertThrows(IllegalStateException::class.java) { collector.emit(state, end) }
            assertTrue(error.message!!.startsWith("This is a bug in DataStore."))
        }
        // null matches no branch of the state check, so it fails with NoWhenBranchMatchedException
        // rather than the bug message.
        assertThrows(NoWhenBranchMatchedException::class.java) { collector.emit(null, end) }
        assertTrue(seen.isEmpty())
    }
}
