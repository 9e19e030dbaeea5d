/*
 * Builds the flows and adapters the model wires together. Settings pass through wrap to drop
 * repeats, then through TransformFlow, which restarts its block on each new value and buffers and
 * runs upstream in the given context. CombinedFlow then joins the latest state with the latest
 * settings into one ToyState. combine emits nothing until every flow has produced a first value.
 * publish and send let explicit-continuation callers write to a state flow or a channel. scopeOf
 * gives the model a scope on Default that shares viewModelScope's job.
 */
package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.plus
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/** Sets the value unconditionally: there is no [expected] one. */
fun MutableStateFlow<Any?>.publish(expected: Nothing?, value: Any?) {
    // A StateFlow compares values by equality, so setting a value equal to the current one emits
    // nothing to collectors.
    this.value = value
}

/** Sends [value] for an explicit-continuation caller: Unit, or the suspended marker. */
fun SendChannel<Any?>.send(continuation: Continuation<Any?>, value: Any?): Any? = callSuspend(continuation) { send(value) }

/**
 * distinctUntilChanged compares consecutive values with equals. ToySettings is a data class, so a
 * rewrite with the same name and code is dropped.
 */
object FlowOps {
    /** The settings as the model reads them: each change once. */
    fun wrap(flow: Flow<Any?>): Flow<Any?> = flow.distinctUntilChanged()
}

/** [flow] with a buffer of [capacity], run in [context]. */
fun BufferedFlow(flow: Flow<Any?>, context: CoroutineContext, capacity: Int, overflow: BufferOverflow): Flow<Any?> =
    flow.buffer(capacity, overflow).flowOn(context)

/** [flow] through [transform], restarted on each new value (transformLatest). */
fun TransformFlow(transform: StatusTransform, flow: Flow<Any?>, context: CoroutineContext, capacity: Int, overflow: BufferOverflow): Flow<Any?> =
    BufferedFlow(flow.transformLatest { transform.invoke(this, it) }, context, capacity, overflow)

/** Variant 0: the state ([flows] 0) showing the paired toy of the settings ([flows] 1). */
fun CombinedFlow(variant: Int, flows: Array<Flow<Any?>>): Flow<Any?> = combine(*flows) { (state, settings) ->
    (state as ToyState).copy(name = (settings as ToySettings).name, code = settings.code)
}

/**
 * The model's viewModelScope, dispatched on Default: this build has no Main dispatcher, and viewModelScope's
 * Main.immediate then refuses every dispatch. The scope keeps viewModelScope's job, so clearing the model cancels it.
 */
fun CoroutineHelpers.scopeOf(model: ViewModel): CoroutineScope = model.viewModelScope + Dispatchers.Default
