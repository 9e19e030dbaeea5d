/*
 * Feeds scripted pointer changes through a PointerScope into three gesture tasks: a press-then-tap
 * task, a text field's tap handling and a plain pointer step. Every case sends a down and an up at
 * y 20. An up consumed beforehand counts as a cancelled gesture.
 */
package unnamed

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class PointerGestureTest {
    private fun down(x: Float) = PointerChange(x to 20f, true)
    private fun up(x: Float, consumed: Boolean = false) = PointerChange(x to 20f, false).apply { if (consumed) consume() }

    /** Events come while the task waits, so it resumes at each step. */
    @Test
    fun pressThenTapOrCancel() = runBlocking {
        for (cancelled in listOf(false, true)) {
            val pointers = PointerScope(100f, 100f)
            val calls = mutableListOf<Any?>()
            val state = PressGestureState()
            val tracker = TapTracker()
            val task = SuspendTask(state, tracker, { s, p -> calls.addAll(listOf(s, p)) }, { calls += "tap" }, { calls += it }, null)
            // UNDISPATCHED starts the task at once, so it is already waiting for pointers when the
            // down and the up are sent.
            val run = async(start = CoroutineStart.UNDISPATCHED) { awaitCall { task.invoke(pointers, it) } }
            pointers.send(down(10f))
            pointers.send(up(10f, cancelled))
            assertEquals(Unit, run.await())
            // The press callback always gets the state and the down position. Only an unconsumed
            // up adds "tap" and its position.
            assertEquals(listOf(state, 10f to 20f) + if (cancelled) listOf() else listOf("tap", 10f to 20f), calls)
            assertEquals(!cancelled, state.released)
            assertEquals(if (cancelled) 0 else 1, tracker.taps)
        }
    }

    /** A focused tap, an unfocused tap and a cancelled press over offset 6 of "hello world". */
    @Test
    fun textFieldTap() = runBlocking {
        val mapping = object : OffsetMapping {
            // The offset is x divided by 10, so x 60 maps to offset 6, which is why a focused tap
            // expects the collapsed selection 6..6.
            override fun toOffset(position: Pair<Float, Float>) = (position.first / 10).toInt()
            override fun toOriginal(offset: Int) = offset
        }
        for ((focused, cancelled) in listOf(true to false, false to false, true to true)) {
            val field = TextFieldState("hello world", mapping, focused, true)
            val calls = mutableListOf<Any>()
            val interaction = InteractionState()
            val callbacks = TapCallbacks({ calls += "down" }, field, { calls += "select" })
            val handler = TapHandler { i, p -> calls.addAll(listOf(i.pressed, p)) }
            // Unlike the first test, both changes are queued before the task starts, so it reads
            // them without waiting.
            val pointers = PointerScope(200f, 100f).apply { send(down(60f)); send(up(62f, cancelled)) }
            assertEquals(Unit, awaitCall { SuspendTask(this, handler, callbacks, interaction, null).invoke(pointers, it) })
            val selected = focused && !cancelled
            // Anything but a focused release expects the selection to stay at 0..0, with no
            // toolbar and a null handle.
            assertEquals(TextRanges.pack(if (selected) 6 else 0, if (selected) 6 else 0), field.selection)
            assertEquals(selected, field.toolbarShown)
            assertEquals(if (selected) HandleState.None else null, field.handle)
            // A release always calls the down callback, and a focused field also calls select. A
            // cancelled press calls neither.
            val released = if (cancelled) listOf() else listOf("down") + if (focused) listOf("select") else listOf()
            assertEquals(listOf(true, 60f to 20f) + released, calls)
            assertEquals(!cancelled, interaction.released)
        }
    }

    /** The pointer step runs its block in the target's scope: the handler gets the down, the callback the up. */
    @Test
    fun pointerStep() = runBlocking {
        val pointers = PointerScope(100f, 100f).apply { send(down(5f)); send(up(7f)) }
        val seen = mutableListOf<PointerChange>()
        val handler = PointerHandler { seen += it }
        val step = CoroutineStep(PointerTarget(pointers), PointerConfig(true), PointerCallback { seen += it }, handler, null, 4)
        assertEquals(Unit, awaitCall { step.invoke(this, it) })
        assertEquals(listOf(5f to 20f, 7f to 20f), seen.map { it.position })
    }
}
