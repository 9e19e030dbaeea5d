/*
 * Supports TextClassifierHelper's suspend classification and link making in explicit-continuation
 * form. ClassifyBlock gets the text classifier once from TextClassificationManager, caches it in
 * helper.classifier under lifecycleLock, and passes the text and range on to classifyTextSuspend.
 * ClassifierTaskBlock runs any block under withTimeoutOrNull with the helper's
 * classificationTimeout, and withContextOf runs a block in a WorkContext's coroutine context.
 * ClassifyFrame and LinksFrame keep their function's state while it is suspended and call it again
 * when resumed.
 */
package unnamed

import android.graphics.drawable.Drawable
import android.os.Build
import android.view.textclassifier.TextClassification
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextClassifier
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/** The context the helper's classification work runs in. */
class WorkContext(val context: CoroutineContext)

/** How long making links for one range may take. */
class ClassifierSettings(val timeoutMillis: Long)

class LocaleItem(val locale: Locale)

/** The preferred locales, the most preferred first. */
class LocaleSource(val locales: List<LocaleItem>) : Collection<LocaleItem> by locales

/** A classification of [text] over [range]; icons[i] is the icon of the classification's action i. */
class ClassificationResult(
    val text: CharSequence,
    val range: Long,
    val classification: TextClassification,
    val icons: List<Drawable?>
)

/**
 * sizeOrDefault gives a size hint without iterating: a list of 4 gives 4, while an Iterable that
 * isn't a Collection gives default unchanged.
 */
object CollectionUtils {
    /** The size of [items] when it is a collection, else [default]. */
    fun sizeOrDefault(items: Iterable<*>, default: Int): Int = if (items is Collection<*>) items.size else default
}

/**
 * checkAvailable throws IllegalStateException on API levels below 28.
 */
object ClassifierApi {
    /** Checks that a frame slot holds a mutex or nothing. */
    fun checkType(value: Any?) {
        // The cast passes null or a SuspendMutex and throws ClassCastException for anything else.
        value as SuspendMutex?
    }

    /** Classification requests exist from Android 9 on. */
    fun checkAvailable() = check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { "no classification requests" }
}

/** Runs [block] in the owner's context, as withContext does. */
fun CoroutineHelpers.withContextOf(owner: WorkContext, block: SuspendBlock2, continuation: Continuation<Any?>): Any? =
    callSuspend(continuation) { withContext(owner.context) { awaitCall { block.invoke(this, it) } } }

/** The frame of TextClassifierHelper.classifyTextSuspend. */
class ClassifyFrame(val helper: TextClassifierHelper, completion: Continuation<Any?>?) : FrameBase(completion) {
    /**
     * These slots keep the text, the classifier, the mutex, the range and the classification
     * across a suspension.
     */
    var text: CharSequence? = null
    var classifier: TextClassifier? = null
    var lockedMutex: SuspendMutex? = null
    var range: Long = 0
    lateinit var classified: ClassificationResult
    lateinit var heldMutex: SuspendMutex

    override fun resume(): Any? = TextClassifierHelper.classifyTextSuspend(helper, "", range, TextClassifier.NO_OP, this)
}

/** The frame of TextClassifierHelper.generateLinks. */
class LinksFrame(val helper: TextClassifierHelper, completion: Continuation<Any?>?) : FrameBase(completion) {
    override fun resume(): Any? = helper.generateLinks("", 0L, this)
}

/**
 * Classifies [sequence] over [range] with the classifier the helper's context provides, kept in
 * helper.classifier. It is invoked, never created, so [completion] goes unused.
 */
class ClassifyBlock(
    val range: Long,
    completion: Continuation<Any?>?,
    val helper: TextClassifierHelper,
    val sequence: CharSequence
) : SuspendBlock2 {
    override fun invoke(value: Any?, continuation: Any?): Any? {
        // The lock means concurrent first calls agree on one classifier: a later caller finds the
        // cached one and does not query the service again.
        val classifier = synchronized(helper.lifecycleLock) {
            // The !! makes a null from getSystemService throw NullPointerException here.
            helper.classifier ?: helper.context.getSystemService(TextClassificationManager::class.java)!!.textClassifier
                .also { helper.classifier = it }
        }
        return TextClassifierHelper.classifyTextSuspend(helper, sequence, range, classifier, continuation as Continuation<Any?>)
    }
}

/** Variant 6, the only one created: runs [block] within the helper's timeout and gives up after it. */
class ClassifierTaskBlock(
    val helper: TextClassifierHelper,
    val block: SuspendBlock2,
    completion: Continuation<Any?>?,
    variant: Int
) : SuspendBlock2 {
    override fun invoke(value: Any?, continuation: Any?): Any? = callSuspend(continuation) {
        // A block that runs longer than timeoutMillis is cancelled and the call yields null; a
        // block that finishes in time yields its own value.
        withTimeoutOrNull(helper.classificationTimeout.timeoutMillis) { awaitCall { block.invoke(this, it) } }
    }
}
