/*
 * Runs keyed suspend effects at most once per owner. runEffect records the key in the owner's set
 * before it runs anything. EffectBlock then hands the handler its scope and callback through
 * callSuspend.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/** Names an effect: its owner runs it once. */
typealias EffectKey = String

/** Runs effects: remembers the keys whose effect it started, so each runs once. */
class EffectOwner {
    /**
     * HashSet.add returns false for a key that is already there, so a repeated key, null included,
     * gives Unit without running the block. The key stays recorded even if the effect fails or
     * suspends.
     */
    val keys = HashSet<EffectKey?>()
}

/** Is told what an effect did. */
fun interface EffectCallback {
    fun invoke(value: Any?)
}

/** The effect itself: runs in [scope] and reports to [callback]. */
fun interface EffectHandler {
    suspend fun handle(scope: CoroutineScope, callback: EffectCallback)
}

/** Runs [handler] with [callback] in [scope]; 10 is the only [variant] created. */
class EffectBlock(
    val handler: EffectHandler?,
    val callback: EffectCallback?,
    val scope: CoroutineScope?,
    val completion: Continuation<Any?>?,
    val variant: Int,
) : SuspendBlock2 {
    override fun invoke(value: Any?, continuation: Any?): Any? =
        callSuspend(continuation) { handler!!.handle(scope!!, callback!!) }
}

/** Runs [block] unless [owner] already started the effect of [key]: Unit, or the suspended marker. */
fun SuspendHelpers.runEffect(owner: EffectOwner?, key: EffectKey?, block: EffectBlock, continuation: Continuation<Any?>): Any? =
    if (owner!!.keys.add(key)) block.invoke(key, continuation) else Unit
