@file:JvmName("b_2")
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package kotlinx.coroutines.e2

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.i0
import kotlinx.coroutines.internal.b0
import kotlinx.coroutines.internal.u
import kotlinx.coroutines.internal.w
import kotlinx.coroutines.l1
import kotlinx.coroutines.s

/**
 * Runs this block with [receiver] in the current thread, inside the context of [completion],
 * and resumes [completion] with the outcome unless the block suspended.
 */
public fun <R, T> (suspend (R) -> T).a(receiver: R, completion: Continuation<T>) {
    // The block is invoked and resumed with the continuation returned by the probe rather than
    // with completion itself.
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        // The value from b0.c is handed back to b0.a in the finally, so it runs whether the block
        // returns, suspends or throws.
        val oldValue = b0.c(context, null)
        try {
            (this as (R, Continuation<T>) -> Any?).invoke(receiver, actualCompletion)
        } finally {
            b0.a(context, oldValue)
        }
    } catch (e: Throwable) {
        // An exception from the block goes to the continuation instead of reaching the caller.
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // On suspension the block resumes the continuation later, so resuming here as well would
    // resume it twice.
    if (value !== COROUTINE_SUSPENDED) {
        actualCompletion.resumeWith(Result.success(value as T))
    }
}

/**
 * Runs [block] with [receiver] directly on this scope coroutine and returns its final value,
 * or [COROUTINE_SUSPENDED] when the coroutine still has to wait.
 */
internal fun <T, R> u<T>.b(receiver: R, block: suspend R.() -> T): Any? {
    n0()
    val result = try {
        (block as (R, Continuation<T>) -> Any?).invoke(receiver, this)
    } catch (e: Throwable) {
        s(e)
    }
    // Suspension is returned before P is applied.
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = P(result)
    // Still waiting for children to complete
    if (state === l1.b) return COROUTINE_SUSPENDED
    if (state is s) {
        val exception = state.b
        val continuation = f
        // w.a is applied only when i0.d() is true and f is a CoroutineStackFrame; otherwise the
        // exception is thrown unchanged.
        throw if (i0.d() && continuation is CoroutineStackFrame) w.a(exception, continuation) else exception
    }
    return l1.h(state)
}
