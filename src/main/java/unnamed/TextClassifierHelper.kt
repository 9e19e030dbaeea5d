/*
 * Classifies a range of text with the platform TextClassifier and caches the last result.
 * generateLinks skips empty text and collapsed ranges, and otherwise runs a classify block through
 * owner. classifyTextSuspend is a suspend state machine: it checks the cache under the mutex,
 * classifies outside it, then locks again to store the result. createResult pairs each suggested
 * action with an icon slot. buildLocaleList supplies the request's default locales.
 */
package unnamed

import android.app.RemoteAction
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.os.LocaleList
import android.view.textclassifier.TextClassification
import android.view.textclassifier.TextClassifier

import java.util.ArrayList
import java.util.Arrays
import java.util.Locale

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Classifies a text range and keeps the last result in cachedResult. mutex guards reading and
 * writing that cache.
 */
class TextClassifierHelper(
    val owner: WorkContext,
    val context: Context,
    val classificationTimeout: ClassifierSettings,
    val localeSource: LocaleSource
) {

    var classifier: TextClassifier? = null
    val mutex: SuspendMutex = SuspendMutex()
    /**
     * Starts null, so the first classification always runs. After that it holds the last stored
     * ClassificationResult.
     */
    val cachedResult: MutableValue = StateFactory.mutableValueOf(null)
    val lifecycleLock: Any = Any()

    /**
     * Builds one icon slot per action, in the same order, so icons[i] belongs to actions[i]. A
     * slot stays null when the icon is hidden or cannot be loaded.
     */
    fun createResult(sequence: CharSequence, range: Long, classification: TextClassification): ClassificationResult {
        // Example: three actions where the second hides its icon give the icons [d0, null, d2].
        // Any slot whose icon is missing, or whose loadDrawable returns null, also stays null.
        val size = classification.actions.size
        val icons = ArrayList<Drawable?>(size)
        for (index in 0 until size) {
            val action: RemoteAction = classification.actions[index]
            var drawable: Drawable? = null
            // Only the first action always shows its icon.
            val shown: RemoteAction? = if (index != 0 && !action.shouldShowIcon()) null else action
            if (shown != null) {
                val icon: Icon? = shown.icon
                if (icon != null) {
                    drawable = icon.loadDrawable(context)
                }
            }
            icons.add(drawable)
        }
        return ClassificationResult(sequence, range, classification, icons)
    }

    fun buildLocaleList(): LocaleList {
        val source = this.localeSource
        // The size is only a capacity hint; the list still grows to fit every locale.
        val list = ArrayList<Locale>(CollectionUtils.sizeOrDefault(source, 10))
        @Suppress("UNCHECKED_CAST")
        for (item in source.locales as List<LocaleItem>) {
            list.add(item.locale)
        }
        // The source order is kept. LocaleList treats its first entry as the most preferred.
        val locales: Array<Locale> = list.toTypedArray()
        // An empty source gives an empty LocaleList.
        return LocaleList(*Arrays.copyOf(locales, locales.size))
    }

    companion object {
        /**
         * Locks to check the cache and unlocks. Classifies without the lock. Locks again to store
         * the result. Label 1 resumes after the first lock, label 2 after the second.
         */
        @JvmStatic
        fun classifyTextSuspend(
            helper: TextClassifierHelper,
            sequence: CharSequence,
            range: Long,
            textClassifier: TextClassifier,
            continuation: Continuation<Any?>
        ): Any? {
            // At label 2 this is reassigned from the frame, because a resumed call starts with
            // fresh locals.
            var mutex: SuspendMutex = helper.mutex
            val cache: MutableValue = helper.cachedResult
            // A frame with the top bit set is being resumed and is reused with the bit cleared.
            // Otherwise a new frame is made.
            val frame: ClassifyFrame = if (continuation is ClassifyFrame && (continuation.label and Int.MIN_VALUE) != 0) {
                // Example: a frame suspended at label 1 arrives as 1 or MIN_VALUE and leaves here
                // as 1, so the branches below see the plain label.
                continuation.label -= Int.MIN_VALUE
                continuation
            } else {
                ClassifyFrame(helper, continuation)
            }
            // This is the value the suspended lock resumed with. Each branch checks it with
            // throwOnFailure before continuing.
            val outcome: Any? = frame.result
            val label: Int = frame.label
            val done: Any = Unit
            val suspended: Any = COROUTINE_SUSPENDED
            var currentRange: Long = range
            val classified: ClassificationResult
            if (label != 0 && label != 1) {
                if (label != 2) {
                    Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
                // At label 2 the result has already been computed. All that remains is storing it.
                mutex = frame.heldMutex
                classified = frame.classified
                ClassifierApi.checkType(frame.lockedMutex)
                CoreUtils.throwOnFailure(outcome)
            } else {
                val lockedMutex: SuspendMutex
                val classifier: TextClassifier
                val text: CharSequence
                if (label != 0) {
                    currentRange = frame.range
                    // The !! relies on the fields saved at label 0 before the first lock.
                    lockedMutex = frame.lockedMutex!!
                    classifier = frame.classifier!!
                    text = frame.text!!
                    CoreUtils.throwOnFailure(outcome)
                } else {
                    CoreUtils.throwOnFailure(outcome)
                    text = sequence
                    frame.text = sequence
                    classifier = textClassifier
                    frame.classifier = textClassifier
                    // These values are saved before locking because a resume at label 1 reads them
                    // from the frame.
                    frame.lockedMutex = mutex
                    frame.range = currentRange
                    frame.label = 1
                    // A free lock returns without suspending, and the cache check then runs in
                    // this same call.
                    if (mutex.lock(frame) === suspended) {
                        return suspended
                    }
                    lockedMutex = mutex
                }
                // A cached result made for the same text and range is kept as it is.
                val cacheMatches: Boolean = try {
                    val value = cache.getValue() as ClassificationResult?
                    if (value == null) {
                        false
                    } else {
                        // Both the packed range and the text's characters must match. A result for
                        // the same range over different text is replaced.
                        TextRanges.equal(currentRange, value.range) && text.contentEquals(value.text)
                    }
                } finally {
                    // Unlocking in finally keeps a failed cache read from leaving the mutex held.
                    lockedMutex.unlock(null)
                }
                // A match returns without classifying and leaves the cache as it is.
                if (cacheMatches) {
                    return done
                }
                // Classification runs outside the lock, so two calls can classify at once. The
                // last one to store wins.
                ClassifierApi.checkAvailable()
                classified = helper.createResult(
                    text,
                    currentRange,
                    classifier.classifyText(
                        TextClassification.Request.Builder(text, TextRanges.start(currentRange), TextRanges.end(currentRange))
                            .setDefaultLocales(helper.buildLocaleList())
                            .build()
                    )
                )
                // Only the result, mutex and range are needed after the second lock.
                frame.text = null
                frame.classifier = null
                frame.lockedMutex = null
                frame.classified = classified
                frame.heldMutex = mutex
                frame.range = currentRange
                // Label 2 is set before the second lock, so a suspended lock resumes straight into
                // storing.
                frame.label = 2
                if (mutex.lock(frame) === suspended) {
                    return suspended
                }
            }
            try {
                // The result is stored even if another call stored one meanwhile; this one
                // replaces it.
                cache.setValue(classified)
            } finally {
                // The mutex is released even when storing fails.
                mutex.unlock(null)
            }
            // The return is Unit. Callers read the classification from cachedResult, not from this
            // return.
            return done
        }
    }

    /**
     * Empty text or a collapsed range returns at once without classifying. Otherwise the classify
     * block runs through owner and resumes at label 1.
     */
    fun generateLinks(sequence: CharSequence, range: Long, continuation: Continuation<Any?>): Any? {
        // The frame follows the same reuse rule as classifyTextSuspend: a resumed frame has the
        // top bit cleared, and any other continuation gets a new frame.
        val frame: LinksFrame = if (continuation is LinksFrame && (continuation.label and Int.MIN_VALUE) != 0) {
            continuation.label -= Int.MIN_VALUE
            continuation
        } else {
            LinksFrame(this, continuation)
        }
        val outcome: Any? = frame.result
        val label: Int = frame.label
        val done: Any = Unit
        if (label != 0) {
            // Label 1 means withContextOf suspended and has now finished. Its value is only
            // checked for failure.
            if (label == 1) {
                CoreUtils.throwOnFailure(outcome)
                return done
            }
            Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
            return null
        }
        CoreUtils.throwOnFailure(outcome)
        if (sequence.length != 0 && !TextRanges.collapsed(range)) {
            val classifyBlock = ClassifyBlock(range, null, this, sequence)
            // Label 1 is set before withContextOf, so a suspended call resumes into the label 1
            // branch.
            frame.label = 1
            val taskBlock = ClassifierTaskBlock(this, classifyBlock, null, 6)
            val pending: Any? = CoroutineHelpers.withContextOf(this.owner, taskBlock, frame)
            val suspended: Any = COROUTINE_SUSPENDED
            // Any value other than the marker means the task finished in this call, and the
            // function falls through to Unit.
            if (pending === suspended) {
                return suspended
            }
        }
        return done
    }

}
