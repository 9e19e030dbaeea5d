/*
 * Holds the model's background work and the small blocks applied to its state. ViewModelJob
 * variant 0 hands each published request to handleRequest and waits for that call before taking
 * the next. Variant 1 loops: it checks the connection, writes the status into stateFlow, then
 * waits on commands for the next signal. HandleEventFrame re-enters handleRequest when resumed.
 * IntensityUpdate and StatusTransform are the blocks applied to the state and to the settings.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlin.coroutines.Continuation

/** The model's jobs: 0 sends each published request, 1 checks the connection at start and on each `commands` signal. */
class ViewModelJob(val model: GameStateViewModel, completion: Continuation<Any?>?, val variant: Int) : SuspendBlock2 {
    override fun invoke(value: Any?, continuation: Any?): Any? =
        callSuspend(continuation) { if (variant == 0) sendRequests() else answerChecks() }

    /**
     * This collect never returns normally, which the Nothing type relies on. A null value means no
     * request is pending and is skipped.
     */
    private suspend fun sendRequests(): Nothing = model.pendingEvent.collect { request ->
        if (request != null) awaitCall { GameStateViewModel.handleRequest(model, request as PendingRequest, it) }
    }

    private suspend fun answerChecks(): Nothing {
        while (true) {
            val status = model.repository.checkConnection()
            // update re-applies the copy if another writer changed the state between read and
            // write. Each check result also clears refreshing.
            model.stateFlow.update { (it as ToyState).copy(status = status, refreshing = false) }
            // The loop waits here. The first check runs before any signal, and each later check
            // runs once per received signal.
            model.commands.receive()
        }
    }
}

/** Variant 2: sets the state's intensity to [level]. */
class IntensityUpdate(val level: Int, variant: Int) : Lambda1 {
    override fun invoke(p1: Any?): Any? = (p1 as ToyState).copy(intensity = level)
}

/** The transformLatest block over the settings: it hands each one on, to be combined with the state. */
class StatusTransform(completion: Continuation<Any?>?, model: GameStateViewModel) {
    suspend fun invoke(collector: FlowCollector<Any?>, settings: Any?) = collector.emit(settings)
}

/** The frame of handleRequest: the request being sent, until the call returns. */
class HandleEventFrame(val model: GameStateViewModel, completion: Continuation<Any?>?) : FrameBase(completion) {
    @JvmField
    var request: PendingRequest? = null

    // Labels 2 and 3 never read the request; once it is cleared a placeholder is passed.
    override fun resume(): Any? =
        GameStateViewModel.handleRequest(model, request ?: PendingRequest(ToyCommand(PatternMode.PRELUDE, 0), 0), this)
}
