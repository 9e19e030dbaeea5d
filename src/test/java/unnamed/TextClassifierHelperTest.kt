/*
 * Runs TextClassifierHelper under Robolectric with a PatternTextClassifier set as the system text
 * classifier. It checks what generateLinks leaves in cachedResult: the text, the range, the entity
 * type and one icon per action. Equal text and range must reuse the cached result, and empty text
 * or a collapsed range must leave nothing.
 */
package unnamed

import android.os.LocaleList
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextClassifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TextClassifierHelperTest {
    private val text = "Write to ann@example.com or see example.org"
    /**
     * The packed range 9..24 covers the e-mail address in text, and 32..43 later covers the web
     * address.
     */
    private val email = TextRanges.pack(9, 24)
    private val helper = RuntimeEnvironment.getApplication().let {
        it.getSystemService(TextClassificationManager::class.java)!!.setTextClassifier(PatternTextClassifier(it))
        val locales = LocaleSource(listOf(LocaleItem(Locale.FRANCE), LocaleItem(Locale.US)))
        TextClassifierHelper(WorkContext(Dispatchers.IO), it, ClassifierSettings(5_000), locales)
    }
    private val cached get() = helper.cachedResult.getValue() as ClassificationResult?

    private fun links(text: CharSequence, range: Long) = runBlocking { awaitCall { helper.generateLinks(text, range, it) } }

    @Test
    fun classifiesAnEmailAddressWithOneIconPerActionInLocaleOrder() {
        links(text, email)
        val result = cached!!
        assertEquals(text, result.text)
        assertEquals(email, result.range)
        assertEquals(TextClassifier.TYPE_EMAIL, result.classification.getEntity(0))
        assertEquals(result.classification.actions.size, result.icons.size)
        assertNotNull(result.icons[0])
        // buildLocaleList keeps the order of the LocaleSource, France before the US.
        assertEquals(LocaleList(Locale.FRANCE, Locale.US), helper.buildLocaleList())
    }

    @Test
    fun sameTextAndRangeKeepTheCacheANewRangeClassifiesAgain() {
        links(text, email)
        val first = cached
        // A StringBuilder with the same characters keeps the cached object, so the cache compares
        // text by content, not by identity.
        links(StringBuilder(text), email)
        assertSame(first, cached)
        links(text, TextRanges.pack(32, 43))
        assertEquals(TextClassifier.TYPE_URL, cached!!.classification.getEntity(0))
    }

    @Test
    fun emptyTextOrCollapsedRangeClassifiesNothing() {
        links("", email)
        links(text, TextRanges.pack(9, 9))
        assertNull(cached)
    }
}
