/*
 * Checks two kinds of CoroutineStep. One runs an effect handler at most once per key of an
 * EffectOwner and passes on the handler's failure. The other makes a call through a shared slot:
 * it cancels and joins the call before it, and it clears the slot when its own call ends or fails.
 */
package unnamed

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference

class CoroutineStepTest {
    private suspend fun run(step: CoroutineStep) = coroutineScope { awaitCall { step.invoke(this, it) } }

    @Test
    fun effectRunsOnceForItsKeyAndRethrows() = runBlocking {
        val owner = EffectOwner()
        val seen = ArrayList<Any?>()
        val handler = EffectHandler { scope, callback -> yield(); callback.invoke(scope.isActive) }
        val callback = EffectCallback { seen += it }
        val step = CoroutineStep(owner, "k", handler, callback, null, 0)
        assertEquals(Unit, run(step))
        // The second run with key "k" returns Unit without calling the handler, so seen keeps one
        // entry. That entry is true because the handler's scope was still active after its yield.
        assertEquals(Unit, run(step))
        assertEquals(listOf(true), seen)
        val failing = CoroutineStep(owner, "other", EffectHandler { _, _ -> yield(); throw IOException() }, callback, null, 0)
        assertThrows(IOException::class.java) { runBlocking { run(failing) } }
        Unit
    }

    @Test
    fun callCancelsAndJoinsThePreviousOne() = runBlocking {
        val slot = AtomicReference<PendingCall?>()
        val factory = CallFactory { "payload" }
        val first = launch(start = CoroutineStart.UNDISPATCHED) {
            val block = SuspendBlock2 { _, c -> callSuspend(c) { awaitCancellation() } }
            awaitCall { CoroutineStep(factory, slot, block, null).invoke(this, it) }
        }
        // first is already suspended in its call when this step starts. This block running with
        // first both cancelled and completed shows the new step cancelled the old call and waited
        // for it to finish.
        val second = SuspendBlock2 { payload, _ -> assertTrue(first.isCancelled && first.isCompleted); payload }
        assertEquals("payload", awaitCall { CoroutineStep(factory, slot, second, null).invoke(this, it) })
        // The slot is emptied once a call completes, and the failing call below must leave it
        // empty as well.
        assertNull(slot.get())
        val failing = SuspendBlock2 { _, c -> callSuspend(c) { yield(); throw IOException() } }
        assertThrows(IOException::class.java) { runBlocking { run(CoroutineStep(factory, slot, failing, null)) } }
        assertNull(slot.get())
    }
}
