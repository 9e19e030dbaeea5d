/*
 * Drives GameStateViewModel with a ToyDevice behind DeviceService and settings in a temporary
 * folder. It checks that the model goes online by itself, clamps intensity to 0..100 and sends
 * only changed commands. It also checks that an offline or unreachable device gives one event
 * each. The tests poll every 5 ms for up to 5 s because the model updates its state
 * asynchronously.
 */
package unnamed

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class GameStateViewModelTest {
    @get:Rule
    val files = TemporaryFolder()
    private val device = ToyDevice()
    private lateinit var model: GameStateViewModel

    private fun state() = model.stateFlow.value as ToyState

    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(5)
        }
    }

    @Before
    fun reachesOnlineByItself() {
        model = GameStateViewModel(DeviceService(device), SettingsStore(File(files.root, "settings")))
        until { state().status == ConnectionStatus.Online }
    }

    @Test
    fun exposesStateClampsAndSendsOnlyChanges() {
        val shown = runBlocking { withTimeout(5000) { model.stateProducer.first { (it as ToyState).status == ConnectionStatus.Online } } }
        assertEquals(ToyState(null, "", ConnectionStatus.Online, 0, PatternMode.PRELUDE, PatternMode.DEFAULT_PATTERN, false), shown)
        model.setIntensity(150)
        until { device.received.lastOrNull() == "PRELUDE 100" }
        model.setIntensity(-5)
        until { device.received.lastOrNull() == "PRELUDE 0" }
        // -5 clamps to 0 again, the level already sent, so eventCounter stays at 2 and the device
        // keeps its two commands.
        model.setIntensity(-5)
        assertEquals(2L, model.eventCounter)
        assertEquals(listOf("PRELUDE 100", "PRELUDE 0"), device.received)
    }

    @Test
    fun offlineDeviceGivesDeviceOfflineAndOneOfflineEvent() {
        device.online = false
        model.setIntensity(30)
        assertSame(OfflineEvent.INSTANCE, runBlocking { withTimeout(5000) { model.eventsChannel.receive() } })
        assertEquals(ConnectionStatus.DeviceOffline, state().status)
        // A second change while DeviceOffline raises nothing: the counter stays at 1 and no
        // further event is queued.
        model.setIntensity(40)
        assertEquals(1L, model.eventCounter)
        assertTrue(model.eventsChannel.tryReceive().isFailure)
    }

    @Test
    fun failingDeviceGivesRetryEventAndRefresh() {
        device.reachable = false
        model.setIntensity(30)
        assertSame(RetryEvent.INSTANCE, runBlocking { withTimeout(5000) { model.eventsChannel.receive() } })
        // After the retry event the model refreshes, and it settles at NoInternet with refreshing
        // cleared.
        until { state().status == ConnectionStatus.NoInternet && !state().refreshing }
    }
}
