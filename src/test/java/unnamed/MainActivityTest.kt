/*
 * Starts MainActivity under Robolectric and checks that its content view, a single TextView, shows
 * the model's state once the status is Online.
 */
package unnamed

import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun showsTheModelState() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val screen = controller.get().findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        val end = System.currentTimeMillis() + 10_000
        // Idling the main looper runs posted work so the text can change. The loop gives up after
        // 10 s, and the assertion then reports whatever text was shown.
        while (!screen.text.contains("Online") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        println("Screen: ${screen.text}")
        assertEquals("no toy paired, Online, intensity 0", screen.text.toString())
        controller.destroy()
    }
}
