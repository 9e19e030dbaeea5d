/*
 * Checks that SpringSettler turns a fling velocity into a decay, feeds the scroll deltas to a
 * ScrollTarget, and returns the velocity left when the target stops taking them. A FrameClock must
 * be in the context.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs
import kotlin.math.min

class SpringSettlerTest {
    private suspend fun CoroutineScope.fling(velocity: Float, target: ScrollTarget): Float =
        awaitCall { SpringSettler(velocity, FlingOwner(DecaySpec(16.0f)), target, null).invoke(this, it) } as Float

    @Test
    fun flingDecaysIntoScrollsAndReturnsWhatIsLeft() = runBlocking(FrameClock()) {
        var total = 0.0f
        val takesAll = ScrollTarget { total += it; it }
        // With friction 16, ln(0.8 * 2 / 16) is below 0, so the decay lasts 0 ns, nothing scrolls
        // and 0.8 comes back unchanged.
        assertEquals(0.8f, fling(0.8f, takesAll))
        assertEquals(0.0f, total)
        val left = fling(2000.0f, takesAll)
        assertTrue(total > 0.0f && abs(left) < 10.0f)

        var taken = 0.0f
        val stopsAt100 = ScrollTarget { val used = min(it, 100.0f - taken); taken += used; used }
        val rest = fling(2000.0f, stopsAt100)
        assertEquals(100.0f, taken, 0.01f)
        assertTrue(rest > 0.0f && rest < 2000.0f)
    }
}
