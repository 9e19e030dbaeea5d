/*
 * Lets hand-written explicit-continuation functions and blocks take part in Kotlin coroutines.
 * Such a function takes a Continuation and returns either its value or COROUTINE_SUSPENDED. When
 * it suspends, a FrameBase subclass holds its state. On resume, FrameBase stores the outcome (an
 * exception is wrapped in Failure), sets the top bit of label and calls the function again, which
 * clears the bit and goes on from that label. callSuspend and awaitCall connect this form to real
 * suspend lambdas, the helper objects launch, scope and lock work in the same form, and TextRanges
 * packs two Int offsets into one Long.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

fun CoroutineScope.context(): CoroutineContext = coroutineContext

/** What a resumed frame stores in its result when the call it waited for failed. */
class Failure(@JvmField val exception: Throwable)

object CoreUtils {
    fun throwOnFailure(value: Any?) {
        // Any other value, null and the suspended marker included, passes through.
        if (value is Failure) throw value.exception
    }
}
typealias ResultUtil = CoreUtils

object Errors {
    fun throwIllegalState(message: String): Nothing = throw IllegalStateException(message)

    fun illegalState(message: String): Nothing = throwIllegalState(message)

    fun unreachable(): Nothing = throw NoWhenBranchMatchedException()
}

interface LambdaMarker

fun interface Lambda0 : LambdaMarker {
    fun invoke(): Any?
}

fun interface Lambda1 : LambdaMarker {
    fun invoke(p1: Any?): Any?
}

fun interface Lambda2 : LambdaMarker {
    fun invoke(p1: Any?, p2: Any?): Any?
}

/** A suspend block in explicit form: the second argument is the caller's continuation. */
fun interface SuspendBlock2 {
    fun invoke(value: Any?, continuation: Any?): Any?
}

/** Runs [body], then hands its outcome to [completion] unless it suspended again. */
private fun resumeCompletion(completion: Continuation<Any?>?, body: () -> Any?) {
    // If body suspends again, completion is not called now; the frame that suspended calls
    // resumeWith later.
    val outcome = try {
        body()
    } catch (e: Throwable) {
        // completion has to be non-null: with a null one the !! throws NullPointerException once
        // the body finishes or throws.
        completion!!.resumeWith(Result.failure(e))
        return
    }
    if (outcome !== COROUTINE_SUSPENDED) completion!!.resumeWith(Result.success(outcome))
}

/**
 * A failed Result becomes a Failure and a successful one its plain value, so a successful null
 * stays null.
 */
private fun stored(result: Result<Any?>): Any? = result.exceptionOrNull()?.let(::Failure) ?: result.getOrNull()

/** The frame of an explicit-continuation function: on resume it records [result], marks [label] and calls [resume]. */
abstract class FrameBase(@JvmField val completion: Continuation<Any?>?) : Continuation<Any?> {
    @JvmField
    var result: Any? = null
    @JvmField
    var label: Int = 0

    override val context: CoroutineContext
        get() = completion?.context ?: EmptyCoroutineContext

    /** Calls the frame's function again with this frame. */
    abstract fun resume(): Any?

    override fun resumeWith(result: Result<Any?>) {
        this.result = stored(result)
        // The top bit lets the called function tell a resume from a fresh call that merely passes
        // this frame as its caller's continuation; the function subtracts the bit before reading
        // label.
        label = label or Int.MIN_VALUE
        resumeCompletion(completion) { resume() }
    }
}

/** A suspend lambda in explicit form, after the stdlib's: [invokeSuspend] runs again on each resume. */
abstract class SuspendLambdaBase(val arity: Int, val completion: Continuation<Any?>?) : Continuation<Any?> {
    override val context: CoroutineContext
        get() = completion?.context ?: EmptyCoroutineContext

    fun context(): CoroutineContext = context

    open fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> =
        throw UnsupportedOperationException("create(Any?;Continuation) has not been overridden")

    abstract fun invokeSuspend(result: Any?): Any?

    override fun resumeWith(result: Result<Any?>) {
        val value = stored(result)
        // No label bit is set here; invokeSuspend gets the stored value, Failure included.
        resumeCompletion(completion) { invokeSuspend(value) }
    }
}

/** Runs a suspend [body] for an explicit-continuation caller: its value, or the suspended marker. */
@Suppress("UNCHECKED_CAST")
fun callSuspend(continuation: Any?, body: suspend () -> Any?): Any? =
    body.startCoroutineUninterceptedOrReturn(continuation as Continuation<Any?>)

/** Calls an explicit-continuation function from suspend code. */
suspend fun awaitCall(call: (Continuation<Any?>) -> Any?): Any? =
    suspendCoroutineUninterceptedOrReturn { call(it) }

/**
 * launchJob example: defaults 3 has bit 2 set, so the job starts with DEFAULT; defaults 1 would
 * start UNDISPATCHED.
 */
object CoroutineHelpers {
    /** Launches [block] with its scope; a clear bit 1 of [defaults] means the start was given: undispatched. */
    fun launchJob(scope: CoroutineScope, context: CoroutineContext?, block: SuspendBlock2, defaults: Int): Job =
        scope.launch(
            context ?: EmptyCoroutineContext,
            if ((defaults and 2) != 0) CoroutineStart.DEFAULT else CoroutineStart.UNDISPATCHED
        ) { awaitCall { block.invoke(this, it) } }
}

object ScopeUtil {
    /** Runs [block] in a child scope, as coroutineScope does, and returns its result. */
    fun runInScope(block: SuspendBlock2, continuation: Continuation<Any?>): Any? =
        callSuspend(continuation) { coroutineScope { awaitCall { block.invoke(this, it) } } }
}
typealias ScopeHelpers = ScopeUtil

fun ScopeHelpers.runScoped(block: SuspendBlock2, continuation: Continuation<Any?>): Any? = runInScope(block, continuation)

/** Members of these live beside the files that call them. */
object CommonOps
object SuspendHelpers
object Shared
object MathHelpers

/** A mutex for explicit-continuation callers: [lock] returns the suspended marker while it waits. */
class SuspendMutex {
    val mutex: Mutex = Mutex()

    /**
     * The body of callSuspend starts on the caller's thread without dispatch. If the lock is held,
     * the suspended marker comes back and continuation is resumed once the lock is taken.
     */
    fun lock(continuation: Continuation<Any?>): Any? = callSuspend(continuation) { mutex.lock(null) }

    fun unlock(owner: Any?) = mutex.unlock(owner)
}
typealias AsyncLock = SuspendMutex

/** A text range packed in a Long: the start in the high half, the end in the low half. */
object TextRanges {
    /**
     * Example: pack(3, 7) gives 0x0000000300000007. The end is masked to 32 bits so that a
     * negative end cannot fill the high half with sign bits.
     */
    fun pack(start: Int, end: Int): Long = (start.toLong() shl 32) or (end.toLong() and 0xffffffffL)

    /**
     * shr keeps the sign, so a negative start comes back unchanged: pack(-1, 7) gives start -1.
     */
    fun start(range: Long): Int = (range shr 32).toInt()

    fun end(range: Long): Int = (range and 0xffffffffL).toInt()

    fun equal(first: Long, second: Long): Boolean = first == second

    /**
     * For example, pack(5, 5) is collapsed: the range covers no characters.
     */
    fun collapsed(range: Long): Boolean = start(range) == end(range)
}

/** Receives values in explicit form: the suspended marker while the value is being taken. */
fun interface ValueCollector {
    fun emit(value: Any?, continuation: Continuation<Any?>?): Any?
}
