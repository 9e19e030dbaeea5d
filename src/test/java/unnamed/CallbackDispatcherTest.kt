/*
 * Checks that dispatchAll collects its registered flows one after another into one collector and
 * stops at the first flow that throws.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.IOException

class CallbackDispatcherTest {
    private val got = ArrayList<Any?>()

    private fun dispatch(dispatcher: CallbackDispatcher) =
        runBlocking { awaitCall { dispatcher.dispatchAll(FlowCollector { got += it }, it) } }

    @Test
    fun collectsEverySourceInOrderAndStopsAtAFailure() {
        val dispatcher = CallbackDispatcher()
        // This flow adds a source while it runs. Because 4 never reaches got, a source added
        // during a dispatch is left out of that pass.
        dispatcher.callbacks.add(flow { emit(1); yield(); emit(2); dispatcher.callbacks.add(flowOf(4)) })
        dispatcher.callbacks.add(flowOf(3))
        dispatch(dispatcher)
        assertEquals(listOf(1, 2, 3), got)

        val failing = CallbackDispatcher()
        failing.callbacks.add(flow<Int> { yield(); throw IOException() })
        failing.callbacks.add(flowOf(5))
        assertThrows(IOException::class.java) { dispatch(failing) }
        // got is unchanged: the failing flow emitted nothing, and flowOf(5) after it was never
        // collected.
        assertEquals(listOf(1, 2, 3), got)
    }
}
