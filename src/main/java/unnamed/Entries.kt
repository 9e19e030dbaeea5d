/*
 * Holds the entry types that a ResultCollector emits and the frames it suspends with. There is one
 * frame class per emit mode, and each one calls emit again on resume, always with a null value.
 */
package unnamed

import kotlin.coroutines.Continuation

/** A setting as stored: "name=value". */
typealias RawEntry = String

/** A stored setting split into its name and value. */
data class ParsedEntry(val name: String, val value: String)

/** Whether an entry is present, as [ResultCollector] mode 3 reports it. */
data class Edit(val present: Boolean)

/**
 * Splits at the first '=': "a=b=c" gives name "a" and value "b=c", and text with no '=' gives the
 * whole text as name with an empty value.
 */
fun SuspendHelpers.parseEntry(raw: RawEntry): ParsedEntry = ParsedEntry(raw.substringBefore('='), raw.substringAfter('=', ""))

/** The frames of [ResultCollector.emit], one per mode: on resume each calls emit again. */
class StateEmitFrame(val collector: ResultCollector, completion: Continuation<Any?>?) : FrameBase(completion) {
    override fun resume(): Any? = collector.emit(null, this)
}

class EntryEmitFrame(val collector: ResultCollector, completion: Continuation<Any?>?) : FrameBase(completion) {
    override fun resume(): Any? = collector.emit(null, this)
}

class NonNullEmitFrame(val collector: ResultCollector, completion: Continuation<Any?>?) : FrameBase(completion) {
    override fun resume(): Any? = collector.emit(null, this)
}

class PresenceEmitFrame(val collector: ResultCollector, completion: Continuation<Any?>?) : FrameBase(completion) {
    override fun resume(): Any? = collector.emit(null, this)
}

class PositiveEmitFrame(val collector: ResultCollector, completion: Continuation<Any?>?) : FrameBase(completion) {
    override fun resume(): Any? = collector.emit(null, this)
}
