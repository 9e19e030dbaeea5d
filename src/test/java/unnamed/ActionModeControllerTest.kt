/*
 * Checks under Robolectric that ActionModeController shows one floating action mode for a list of
 * titled actions and runs an action's lambda when its item is performed. Showing again replaces
 * the items in the same mode, and hideAction clears the mode and reports the close.
 */
package unnamed

import android.app.Activity
import android.view.ActionMode
import android.view.View
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActionModeControllerTest {
    @Test
    fun showsClicksRefreshesAndHidesOneActionMode() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = View(activity)
        activity.setContentView(view)
        val events = mutableListOf<Any?>()
        val controller = ActionModeController(view, { events += it }, { events += "closed" })
        fun show(vararg titles: String) = runBlocking {
            awaitCall { controller.showMenu(ToolbarRequest(titles.map { t -> t to Lambda0 { events += t } }), it) }
        }

        show("Copy", "Share")
        val mode = controller.actionMode!!
        fun titles() = (0 until mode.menu.size()).map { "${mode.menu.getItem(it).title}" }
        assertEquals(ActionMode.TYPE_FLOATING, mode.type)
        assertEquals(listOf("Copy", "Share"), titles())
        // Id 1 reaches Share, so item ids follow the list order from 0.
        mode.menu.performIdentifierAction(1, 0)
        show("Paste")
        assertSame(mode, controller.actionMode)
        assertEquals(listOf("Paste"), titles())
        controller.hideAction.run()
        assertNull(controller.actionMode)
        // The first callback got the mode when it started, the Share item's lambda added "Share",
        // and the close callback added "closed" on hide.
        assertEquals(listOf(mode, "Share", "closed"), events)
    }
}
