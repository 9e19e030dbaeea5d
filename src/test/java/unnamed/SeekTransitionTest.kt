/*
 * Checks that a CoroutineStep built from a ProgressTransition, a target state and a
 * TransitionController animates the transition's progress to the new target and reports each stage
 * to the controller.
 */
package unnamed

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SeekTransitionTest {
    private val told = mutableListOf<Any?>()
    private val controller = object : TransitionController {
        override fun setTarget(state: Any?) { told += state }
        override fun setPlayTimeNanos(nanos: Long) { told += nanos }
        override fun onTargetReached() { told += "reached" }
    }

    @Test
    fun animatesProgressToTheNewTarget() {
        val transition = ProgressTransition("A", 300_000_000L)
        // No frame clock here: animating to the state already held must not wait for a frame.
        runBlocking { awaitCall { CoroutineStep(transition, "A", controller, null).invoke(this, it) } }
        assertEquals(emptyList<Any?>(), told)

        val seen = mutableListOf<Float>()
        runBlocking(FrameClock()) {
            val run = launch { awaitCall { CoroutineStep(transition, "B", controller, null).invoke(this, it) } }
            // Polling every 10 ms while the step runs samples progress between frames. A value
            // strictly between 0 and 1 shows the progress moved gradually.
            while (run.isActive) {
                seen += transition.progressHolder.currentValue()
                delay(10)
            }
        }
        assertEquals("B", transition.currentValue)
        assertEquals("B", transition.settledHolder.value)
        assertTrue(seen.any { it > 0.0f && it < 1.0f })
        // Going to B tells the controller B, a play time of 0 and "reached", in that order, while
        // the earlier run to A told it nothing.
        assertEquals(listOf("B", 0L, "reached"), told)
    }
}
