package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.delay

/**
 * A coroutine body on the app's own coroutines, picked by kind: 1 is an IdleTimeout's watchdog
 * (once started, waits until no activity was recorded for timeoutMillis, then runs its callback);
 * any other kind runs the owner's ChannelOwner.execute.
 */
class Action(@JvmField val owner: Any?, @JvmField val completion: Any?, @JvmField val kind: Int) : BiCallback {

    override fun apply(scope: Any?, continuation: Any?): Any? {
        val caller = continuation as Connector
        return when (kind) {
            1 -> {
                val timeout = owner as IdleTimeout
                (suspend { watch(timeout, caller) }).startCoroutineUninterceptedOrReturn(
                    Continuation(EmptyCoroutineContext) { outcome -> caller.accept(outcome.getOrElse { Failure(it) }) })
            }
            else -> (owner as ChannelOwner).execute(Step(caller))
        }
    }

    private suspend fun watch(timeout: IdleTimeout, caller: Connector): Any? {
        while (true) {
            val now = (timeout.scope.result as Number).toLong()
            val remaining = if (timeout.isStarted == 0) timeout.timeoutMillis else timeout.lastActivityTime + timeout.timeoutMillis - now
            if (remaining <= 0 && timeout.isStarted != 0) {
                break
            }
            delay(remaining)
        }
        return suspendCoroutineUninterceptedOrReturn { continuation ->
            timeout.callback.onTimeout(Step(object : Connector {
                override fun getContext(): CoroutineContext = caller.context

                override fun accept(result: Any?) {
                    continuation.resumeWith(if (result is Failure) kotlin.Result.failure(result.exception) else kotlin.Result.success(result))
                }
            }))
        }
    }

    /** The frame handed to an app-side suspend function: its outcome goes on to the caller. */
    private class Step(caller: Connector) : AbstractChildJob(caller) {
        override fun invokeSuspend(result: Any?): Any? = result
    }
}
