package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlin.coroutines.Continuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.plus
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.DEFAULT_CONCURRENCY
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope

typealias ViewModelBase = ViewModel
typealias DataFlow = Flow<Any?>
typealias MutableFlowState = MutableStateFlow<Any?>
typealias SharedState = StateFlow<Any?>
typealias EventSink = SendChannel<Any?>
typealias EventChannel = Channel<Any?>
typealias ChannelEvents = Flow<Any?>
typealias OverflowPolicy = BufferOverflow

object EmptyContext {
    @JvmField
    val INSTANCE: CoroutineContext = EmptyCoroutineContext
}

object FlowDefaults {
    @OptIn(FlowPreview::class)
    val CONCURRENCY: Int = DEFAULT_CONCURRENCY
}

object StateFlows {
    fun mutable(value: Any?): MutableFlowState = MutableStateFlow(value)
}

fun MutableFlowState.getValue(): Any? = value

/** Sets the value unconditionally: there is no [expected] one. */
fun MutableFlowState.publish(expected: Nothing?, value: Any?) {
    this.value = value
}

object Channels {
    /** A channel of [capacity] (-2 buffered, -1 conflated); [defaults] 6 leaves overflow and undelivered handling at theirs. */
    fun create(capacity: Int, defaults: Int, onUndelivered: Nothing?): EventChannel = Channel(capacity)
}

/** The events of [channel], as the screen receives them. */
fun ChannelEvents(channel: EventChannel): ChannelEvents = channel.receiveAsFlow()

/** Sends [value] for an explicit-continuation caller: Unit, or the suspended marker. */
fun EventSink.send(continuation: Continuation<Any?>, value: Any?): Any? = callSuspend(continuation) { send(value) }

object FlowOps {
    /** The settings as the model reads them: each change once. */
    fun wrap(flow: DataFlow): DataFlow = flow.distinctUntilChanged()

    fun shareAsState(flow: DataFlow, scope: CoroutineScope, started: SharingStarted, initial: Any?): SharedState =
        flow.stateIn(scope, started, initial)
}

fun WhileSubscribedPolicy(stopTimeoutMillis: Long, replayExpirationMillis: Long): SharingStarted =
    SharingStarted.WhileSubscribed(stopTimeoutMillis, replayExpirationMillis)

/** [flow] with a buffer of [capacity], run in [context]. */
fun BufferedFlow(flow: DataFlow, context: CoroutineContext, capacity: Int, overflow: OverflowPolicy): DataFlow =
    flow.buffer(capacity, overflow).flowOn(context)

/** [flow] through [transform], restarted on each new value (transformLatest). */
fun TransformFlow(transform: StatusTransform, flow: DataFlow, context: CoroutineContext, capacity: Int, overflow: OverflowPolicy): DataFlow =
    BufferedFlow(flow.transformLatest { transform.invoke(this, it) }, context, capacity, overflow)

/** Variant 0: the state ([flows] 0) showing the paired toy of the settings ([flows] 1). */
fun CombinedFlow(variant: Int, flows: Array<DataFlow>): DataFlow = combine(*flows) { (state, settings) ->
    (state as ToyState).copy(name = (settings as ToySettings).name, code = settings.code)
}

/**
 * The model's viewModelScope, dispatched on Default: this build has no Main dispatcher, and viewModelScope's
 * Main.immediate then refuses every dispatch. The scope keeps viewModelScope's job, so clearing the model cancels it.
 */
fun CoroutineHelpers.scopeOf(model: ViewModel): CoroutineScope = model.viewModelScope + Dispatchers.Default
