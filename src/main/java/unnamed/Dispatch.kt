/*
 * Provides the Flow-based types behind CallbackDispatcher: the growable array that holds its
 * sources, the collector that forwards each value to the target, the bridge that collects a source
 * in explicit form, and the frame that keeps dispatchAll's loop position.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.Continuation

/** A source of values that a [CallbackDispatcher] collects. */
typealias EventSource = Flow<*>

/** Where a [CallbackDispatcher] sends the values of its sources. */
typealias DispatchTarget = FlowCollector<Any?>

/** A growable array: the first [size] cells of [content] are in use. */
class ArrayVector<T>(var size: Int, var content: Array<T?>) {
    fun add(item: T) {
        // Example: when all 16 cells are in use, the 17th add copies content into a new array of
        // 32 and writes at index 16; arrays read earlier keep their old length.
        if (size == content.size) content = content.copyOf(size * 2)
        content[size++] = item
    }
}

/** Hands each value of a source on to [target]; 9 is the only [variant] created. */
class TargetCollector(val variant: Int, val target: DispatchTarget) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = target.emit(value)
}

/** Collects [source] into [collector]: Unit, or the suspended marker while it runs. */
fun CommonOps.collectInto(source: EventSource, collector: TargetCollector, continuation: Continuation<Any?>): Any? =
    callSuspend(continuation) { source.collect(collector) }

/** The frame of [CallbackDispatcher.dispatchAll]: the loop position across a suspended source. */
class DispatchFrame(val dispatcher: CallbackDispatcher, completion: Continuation<Any?>?) : FrameBase(completion) {
    lateinit var target: DispatchTarget
    lateinit var items: Array<*>
    var index: Int = 0
    var count: Int = 0

    override fun resume(): Any? = dispatcher.dispatchAll(target, this)
}
