/*
 * Drives a floating text toolbar through an ActionMode. ShowMenuBlock puts a ToolbarRequest into
 * the host's single lazily built ToolbarCallback, then runs the show runnable. That runnable
 * either invalidates the current mode, so onPrepareActionMode rebuilds the menu from the new
 * request, or starts a floating mode. Menu item ids are the items' indexes, so a click runs the
 * action at that index. When the mode is destroyed, the host forgets it and its dispatcher is
 * called.
 */
package unnamed

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import kotlin.coroutines.Continuation

/** Shows the text toolbar for a [ToolbarRequest]. */
interface TextToolbarHost {
    fun showMenu(request: ToolbarRequest, continuation: Continuation<Any?>): Any?
}

/** The toolbar's items in order: each one's title and the action a click on it runs. */
class ToolbarRequest(val items: List<Pair<String, Lambda0>>)

/** A value built by [initializer] on first use. */
class LazyValue(initializer: Lambda0) : Lazy<Any?> by lazy(initializer::invoke)

/** The callback of [host]'s ActionMode: offers the items of [request] and runs the clicked one's action. */
class ToolbarCallback(val host: ActionModeController) : ActionMode.Callback {
    /**
     * Starts empty. ShowMenuBlock replaces it before each show, and every prepare and click reads
     * it.
     */
    var request = ToolbarRequest(emptyList())

    override fun onCreateActionMode(mode: ActionMode, menu: Menu) = true

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        // The menu is cleared first, so each invalidate rebuilds it only from the current request.
        menu.clear()
        // Example: the items ("Copy", a) and ("Paste", b) become menu items with ids and orders 0
        // and 1.
        request.items.forEachIndexed { i, item -> menu.add(Menu.NONE, i, i, item.first) }
        return true
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        // The id given in onPrepareActionMode is the index into request.items.
        request.items[item.itemId].second.invoke()
        return true
    }

    /** The mode is gone (hidden or closed by the system): the host's dispatcher is told. */
    override fun onDestroyActionMode(mode: ActionMode) {
        // Clearing actionMode makes the next show start a new floating mode instead of
        // invalidating one that is gone.
        host.actionMode = null
        host.dispatcher.invoke()
    }
}

/**
 * [host]'s runnables by [variant]: 0 builds its one ActionMode callback (for [LazyValue]); 1 shows the toolbar,
 * refreshing the shown mode or starting a floating one and handing it to the listener; 2 hides it.
 */
class ToolbarRunnable(val host: ActionModeController, val variant: Int) : Runnable, Lambda0 {
    override fun run() {
        invoke()
    }

    override fun invoke(): Any? = when (variant) {
        0 -> ToolbarCallback(host)
        1 -> {
            val mode = host.actionMode
            if (mode != null) {
                mode.invalidate()
            } else {
                // lazyTask is built once, so every mode started here shares one callback and its
                // current request. A null from startActionMode is stored and passed to the
                // listener as it is.
                host.actionMode = host.view.startActionMode(host.lazyTask.value as ToolbarCallback, ActionMode.TYPE_FLOATING)
                host.listener.invoke(host.actionMode)
            }
        }
        else -> host.actionMode?.finish()
    }
}

/** The show block: hands [request] to [host]'s callback and shows the toolbar. [completion] and [variant] go unused. */
class ShowMenuBlock(
    val host: ActionModeController,
    val request: ToolbarRequest,
    completion: Continuation<Any?>?,
    variant: Int
) : Lambda1 {
    override fun invoke(p1: Any?): Any? {
        (host.lazyTask.value as ToolbarCallback).request = request
        // The request is set before the show runs, so a new or invalidated mode prepares its menu
        // from it.
        host.showRunnable.run()
        return Unit
    }
}

/** Runs [block] (called with its continuation) under [mutex] at [priority]. [completion] goes unused. */
class MutateBlock(
    val priority: MutatePriorityLevel,
    val mutex: MutationMutex,
    val block: Lambda1,
    completion: Continuation<Any?>?
) : SuspendBlock2 {
    override fun invoke(value: Any?, continuation: Any?): Any? =
        callSuspend(continuation) { mutex.mutate(priority) { awaitCall(block::invoke) } }
}

/** The frame of [ActionModeController.showMenu]; its resumed label reads no request. */
class ShowMenuFrame(val host: ActionModeController, completion: Continuation<Any?>) : FrameBase(completion) {
    override fun resume(): Any? = host.showMenu(ToolbarRequest(emptyList()), this)
}
