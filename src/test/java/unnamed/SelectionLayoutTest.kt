/*
 * Checks that SelectionLayout reports whether its start index comes before, after or at its end
 * index, and that it prints itself in a fixed format. It also checks that awaitUpdate finishes
 * only on a change to its FloatState.
 */
package unnamed

import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SelectionLayoutTest {
    @Test
    fun crossingDescriptionAndAwaitUpdate() {
        for ((start, end, crossing) in listOf(
            Triple(3, 7, Crossing.NOT_CROSSED), Triple(7, 3, Crossing.CROSSED), Triple(5, 5, Crossing.COLLAPSED),
        )) {
            val layout = SelectionLayout(true, null, SelectionInfo(start, end))
            assertEquals(crossing, layout.crossed())
            assertEquals(
                "SingleSelectionLayout(isStartHandle=true, crossed=$crossing, info=\n\t" +
                    "SelectionInfo(startIndex=$start, endIndex=$end))",
                layout.toString(),
            )
        }
        val holder = SelectionLayout(false)
        val state = holder.info as FloatState
        runBlocking {
            val update = async { awaitCall { holder.awaitUpdate(it) } }
            yield()
            state.setValue(0f)
            yield()
            // Writing 0f leaves the wait pending while 0.5f ends it, and afterwards no channel
            // stays registered on the state.
            assertFalse(update.isCompleted)
            state.setValue(0.5f)
            assertEquals(Unit, update.await())
            assertTrue(state.channels.isEmpty())
        }
    }
}
