/*
 * Holds the state of a floating text toolbar for view and runs toolbar show requests in
 * explicit-continuation form. showMenu wraps the request in a ShowMenuBlock and runs it through
 * runScoped inside a MutateBlock on workQueue, so a later request waits until the earlier one
 * finishes. The frame's label decides whether a call is a first entry (0) or a resume after the
 * scoped run (1). The three ToolbarRunnable fields are built in init, each with this controller
 * and its own code.
 */
package unnamed

import android.view.ActionMode
import android.view.View
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Shows the text toolbar as an [ActionMode]; toolbar requests run one at a time through [workQueue].
 */
class ActionModeController(
    val view: View,
    val listener: Lambda1,
    val dispatcher: Lambda0
) : TextToolbarHost {

    var actionMode: ActionMode? = null
    /**
     * Toolbar requests run one at a time under this mutex at default priority.
     */
    val workQueue: MutationMutex = MutationMutex()
    var pendingCallback: ToolbarCallback? = null
    var hideRunnable: Runnable? = null
    val lazyTask: LazyValue
    val showRunnable: ToolbarRunnable
    val hideAction: ToolbarRunnable

    /**
     * The runnables take codes 0, 1 and 2; only the first is wrapped in a LazyValue.
     */
    init {
        lazyTask = LazyValue(ToolbarRunnable(this, 0))
        showRunnable = ToolbarRunnable(this, 1)
        hideAction = ToolbarRunnable(this, 2)
    }

    /**
     * Suspends until the show block has run under workQueue. A resume at label 1 only checks for
     * failure and returns Unit.
     */
    override fun showMenu(request: ToolbarRequest, continuation: Continuation<Any?>): Any? {
        var task: ShowMenuFrame? = null
        if (continuation is ShowMenuFrame) {
            task = continuation
            // The top bit marks a frame being resumed, and it is cleared so the frame is reused.
            // Without the bit a fresh frame is made, so a nested call never overwrites its
            // caller's frame.
            if ((task!!.label and Int.MIN_VALUE) != 0) {
                task!!.label -= Int.MIN_VALUE
            } else {
                task = ShowMenuFrame(this, continuation)
            }
        } else {
            task = ShowMenuFrame(this, continuation)
        }
        // On a first entry result is still empty, so throwOnFailure passes; on a resume it holds
        // what the scoped run ended with, and a failure there is rethrown.
        var result: Any? = task!!.result
        val currentState: Int = task!!.label
        if (currentState != 0) {
            if (currentState == 1) {
                CoreUtils.throwOnFailure(result)
                return Unit
            }
            // Labels other than 0 and 1 are never set by this function, so reaching here means the
            // frame was resumed out of order.
            Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
            return null
        } else {
            CoreUtils.throwOnFailure(result)
            val baseTask: ShowMenuBlock = ShowMenuBlock(this, request, null, 0)
            // The label is set first, so a suspended runScoped resumes at label 1.
            task!!.label = 1
            // runScoped returns the suspended marker if the block waits for workQueue or suspends
            // inside it; otherwise the block has already finished and Unit is returned at once.
            result = ScopeHelpers.runScoped(MutateBlock(MutatePriorityLevel.Default, this.workQueue, baseTask, null), task)
            if (result == COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            } else {
                return Unit
            }
        }
    }

}
