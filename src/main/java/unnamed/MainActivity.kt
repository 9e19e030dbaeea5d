/*
 * Shows the toy model's state on one TextView. onCreate builds the model from a DeviceService and
 * a settings file, then collects the model's stateProducer and writes each state as one line of
 * text. onDestroy cancels that collecting job, so no state reaches the view after destruction.
 */
package unnamed

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import java.io.File

/** The app's one screen: the toy model's state as text, followed from creation until destruction. */
class MainActivity : Activity() {
    private lateinit var collecting: Job

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val screen = TextView(this)
        setContentView(screen)
        val model = GameStateViewModel(DeviceService(ToyDevice()), SettingsStore(File(filesDir, "settings")))
        // The scope is dispatched on the activity's main executor, so the TextView is only written
        // from the main thread.
        collecting = CoroutineScope(mainExecutor.asCoroutineDispatcher()).launch {
            model.stateProducer.collect {
                val state = it as ToyState
                screen.text = "${state.name ?: "no toy paired"}, ${state.status}, intensity ${state.intensity}"
            }
        }
    }

    override fun onDestroy() {
        collecting.cancel()
        super.onDestroy()
    }
}
