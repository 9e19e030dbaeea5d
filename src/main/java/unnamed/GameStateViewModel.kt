/*
 * Keeps the state of a remote-controlled toy and turns state changes into device commands. Local
 * edits go through updateState, which swaps a new ToyState into stateFlow and publishes a
 * PendingRequest with a new id in pendingEvent. handleRequest sends one such request through the
 * repository. On failure it either marks the device offline and may emit an offline event, or
 * emits a retry event and refreshes. refreshConnection marks a refresh in the state and signals
 * the commands channel.
 */
package unnamed

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * The exposed state combines stateFlow with transformed settings and is shared as stateProducer.
 */
class GameStateViewModel(
    val repository: DeviceService,
    settings: SettingsStore
) : ViewModel() {
    val stateFlow: MutableStateFlow<Any?>
    val eventsChannel: Channel<Any?>
    val eventsSender: Flow<Any?>
    val commands: Channel<Any?>
    val pendingEvent: MutableStateFlow<Any?>
    val stateProducer: StateFlow<Any?>
    /**
     * Incremented by updateState to number the requests it publishes.
     */
    var eventCounter: Long = 0
    /**
     * The id of the last request whose device call has returned, whatever the outcome.
     */
    var lastEventId: Long = 0
    /**
     * The last non-zero intensity accepted by setIntensity; starts at 40.
     */
    var progress: Int = 40

    init {
        // 0x7f has bits 1 through 0x40 set, so every test takes its first value: null, "",
        // Checking, 0, PRELUDE.
        this.stateFlow = MutableStateFlow(
            ToyState(
                if ((0x7f and 1) != 0) null
                else "\u0414\u0435\u043c\u043e-\u0438\u0433\u0440\u0443\u0448\u043a\u0430",
                if ((0x7f and 2) != 0) "" else "123456",
                if ((0x7f and 4) != 0) ConnectionStatus.Checking else null,
                if ((0x7f and 8) != 0) 0 else 64,
                if ((0x7f and 0x10) != 0) PatternMode.PRELUDE else PatternMode.PULSE,
                PatternMode.DEFAULT_PATTERN,
                false
            )
        )
        // A buffered channel lets events wait unread; receiveAsFlow gives each event to only one
        // collector.
        this.eventsChannel = Channel(Channel.BUFFERED)
        this.eventsSender = this.eventsChannel.receiveAsFlow()
        // CONFLATED keeps only the newest signal, so trySend in refreshConnection does not fail
        // for lack of room.
        this.commands = Channel(Channel.CONFLATED)
        this.pendingEvent = MutableStateFlow(null)
        val settingsFlow: Flow<Any?> = FlowOps.wrap(settings.flow)
        val transform = StatusTransform(null, this)
        val context = EmptyCoroutineContext
        val policy = BufferOverflow.SUSPEND
        val flows = arrayOf<Flow<Any?>>(stateFlow, TransformFlow(transform, settingsFlow, context, Channel.BUFFERED, policy))
        val combined = CombinedFlow(0, flows)
        // Shared while subscribed, kept for 5 s after the last subscriber leaves.
        this.stateProducer = BufferedFlow(combined, context, Channel.BUFFERED, policy).stateIn(
            CoroutineHelpers.scopeOf(this),
            SharingStarted.WhileSubscribed(5000L, Long.MAX_VALUE),
            stateFlow.value
        )
        // Two jobs start with the model and run in its scope.
        CoroutineHelpers.launchJob(CoroutineHelpers.scopeOf(this), null, ViewModelJob(this, null, 0), 3)
        CoroutineHelpers.launchJob(CoroutineHelpers.scopeOf(this), null, ViewModelJob(this, null, 1), 3)
    }

    companion object {
        @JvmStatic
        fun handleRequest(model: GameStateViewModel, request: PendingRequest, continuation: Continuation<Any?>): Any? {
            // Labels: 1 waits for the device call, 2 for the offline event send and 3 for the
            // retry event send.
            var current: PendingRequest = request
            val events: SendChannel<Any?> = model.eventsChannel
            val frame: HandleEventFrame = if (continuation is HandleEventFrame && (continuation.label and Int.MIN_VALUE) != 0) {
                continuation.label -= Int.MIN_VALUE
                continuation
            } else {
                HandleEventFrame(model, continuation)
            }
            var outcome: Any? = frame.result
            val label: Int = frame.label
            val suspended: Any = COROUTINE_SUSPENDED
            val done: Any = Unit
            if (label != 0) {
                if (label != 1) {
                    if (label != 2) {
                        if (label == 3) {
                            CoreUtils.throwOnFailure(outcome)
                            model.refreshConnection()
                            return done
                        }
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoreUtils.throwOnFailure(outcome)
                    return done
                }
                // The request is read back from the frame, where it was saved before the call.
                current = frame.request!!
                CoreUtils.throwOnFailure(outcome)
            } else {
                CoreUtils.throwOnFailure(outcome)
                val service = model.repository
                val command = request.command
                frame.request = request
                frame.label = 1
                // call does not throw when a send fails; it returns a CallResult, or the suspended
                // marker while the send runs.
                outcome = service.call(SuspendBlock(command, service, null, 9), frame)
                if (outcome === suspended) {
                    return suspended
                }
            }
            val callResult = outcome as CallResult
            // Recorded once the call returns, for success and every failure alike.
            model.lastEventId = current.id
            if (callResult !is CallFailure) {
                return done
            }
            val error = callResult.error
            if (error == OfflineError.INSTANCE) {
                // The request is cleared before a possible suspension, because a label-2 resume
                // does not read it.
                frame.request = null
                frame.label = 2
                val state = model.stateFlow
                // Read before the status change, so the event fires only on a change away from
                // Online.
                val wasOnline = (state.value as ToyState).status == ConnectionStatus.Online
                var value: Any?
                do {
                    // Retried until the swap applies to the value just read, so a concurrent
                    // update is not lost.
                    value = state.value
                } while (!state.compareAndSet(
                        value,
                        ToyState.copyWith(value as ToyState, null, null, ConnectionStatus.DeviceOffline, 0, null, null, false, 123)
                    )
                )
                // Only a device that was online reports going offline.
                val sent: Any? = if (!wasOnline) done else events.send(frame, OfflineEvent.INSTANCE)
                if (sent !== suspended) {
                    return done
                }
                return suspended
            }
            // A cancelled call changes neither the state nor the events.
            if (error == CancelledError.INSTANCE) {
                return done
            }
            frame.request = null
            // A resume at label 3 still runs refreshConnection, so refresh always follows the
            // retry event.
            frame.label = 3
            // Any other failure sends a retry event.
            if (events.send(frame, RetryEvent.INSTANCE) === suspended) {
                return suspended
            }
            model.refreshConnection()
            return done
        }
    }

    /**
     * Ignored unless Online. Levels are clamped to 0..100, so 150 becomes 100 and -5 becomes 0. An
     * unchanged level sends nothing.
     */
    fun setIntensity(level: Int) {
        val state = this.stateFlow
        if ((state.value as ToyState).status == ConnectionStatus.Online) {
            // Example: level 150 clamps to 100; if the state already holds 100, the method returns
            // here without updating.
            val clamped = level.coerceIn(0, 100)
            if (clamped == (state.value as ToyState).intensity) {
                return
            }
            // A level of 0 never overwrites progress, which keeps the last non-zero level.
            if (clamped > 0) {
                progress = clamped
            }
            // The new level goes through updateState, which also publishes the matching command.
            updateState(IntensityUpdate(clamped, 2))
        }
    }

    /**
     * transform can run more than once when writers race, so it must give the same result for the
     * same input. Each update takes the next id and publishes the stored mode and intensity.
     */
    fun updateState(transform: Lambda1) {
        var oldValue: Any?
        var newValue: Any?
        do {
            oldValue = this.stateFlow.value
            newValue = transform.invoke(oldValue)
        } while (!this.stateFlow.compareAndSet(oldValue, newValue))
        // The request carries the mode and intensity of the state that was actually stored.
        val updated: ToyState = newValue as ToyState
        val id: Long = this.eventCounter + 1
        this.eventCounter = id
        val request = PendingRequest(ToyCommand(updated.mode, updated.intensity), id)
        this.pendingEvent.publish(null, request)
    }

    fun refreshConnection() {
        val state = this.stateFlow
        // Nothing is refreshed while there is no internet.
        if ((state.value as ToyState).status == ConnectionStatus.NoInternet) {
            return
        }
        var value: Any?
        do {
            value = state.value
        } while (!state.compareAndSet(value, ToyState.copyWith(value as ToyState, null, null, null, 0, null, null, true, 63)))
        // The signal is sent after the swap, so a reader of commands sees the refreshed state.
        this.commands.trySend(Unit)
    }

}
