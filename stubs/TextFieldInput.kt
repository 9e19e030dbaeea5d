// Stands for the toolkit's text field state: text, focus, offset mapping, selection, handles, toolbar and tap callbacks.
package unnamed

/** How the field's selection handles show; a tap hides them. */
enum class HandleState { None }

/** The field's text as it stands. */
class TextValue(private val text: String) {
    fun currentText(): String = text
}

/** Maps between a position in the field, the offset in the shown text, and the offset in the stored text. */
interface OffsetMapping {
    fun toOffset(position: Pair<Float, Float>): Int

    fun toOriginal(offset: Int): Int
}

object TextRangeUtils {
    /** The collapsed range at shown [offset], in the stored text. */
    fun rangeAt(mapping: OffsetMapping, offset: Int): Long = mapping.toOriginal(offset).let { TextRanges.pack(it, it) }
}

/** A text field: [selection] is a TextRanges-packed range, [handle] null until a handle state is set. */
class TextFieldState(text: String, val offsetMapping: OffsetMapping, val hasFocus: Boolean, val editable: Boolean) {
    val textValue = TextValue(text)
    var selection = TextRanges.pack(0, 0)
        private set
    var handle: HandleState? = null
        private set
    var toolbarShown = false
        private set

    fun showToolbar(shown: Boolean) {
        toolbarShown = shown
    }

    fun setHandleState(state: HandleState) {
        handle = state
    }

    fun setSelection(range: Long) {
        selection = range
    }
}

/** Runs on every release of a tap on the field. */
fun interface DownAction : Lambda0

/** Runs on a release over a focused, editable field, before its selection moves. */
fun interface SelectAction : Lambda0

/** What a tap on the field calls on release. */
class TapCallbacks(val onDown: DownAction, val fieldState: TextFieldState, val onSelect: SelectAction) : LambdaMarker
