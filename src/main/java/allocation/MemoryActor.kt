package allocation

import android.app.ActivityManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch

sealed class MemoryMessage

/**
 * Completed with [size] once that many bytes are granted.
 */
class AllocationRequest(val size: Long) : MemoryMessage() {
    val deferred = CompletableDeferred<Long>()
}

class ReleaseRequest(val amount: Long) : MemoryMessage()

object CleanupRequest : MemoryMessage()

/**
 * One coroutine owns a budget of the app's memory class (MiB). A request that fits is granted at
 * once; the others wait in order. A release returns its amount and grants the waiting requests
 * that now fit; a cleanup drops waiting requests whose caller gave up.
 */
fun memoryActor(scope: CoroutineScope, activityManager: ActivityManager): SendChannel<MemoryMessage> {
    val channel = Channel<MemoryMessage>(Channel.UNLIMITED)
    scope.launch {
        var available = activityManager.memoryClass * 1024L * 1024L
        val waiting = ArrayDeque<AllocationRequest>()

        fun grantWaiting() {
            while (waiting.isNotEmpty()) {
                val next = waiting.first()
                if (!next.deferred.isActive) {
                    waiting.removeFirst()
                } else if (next.size <= available) {
                    waiting.removeFirst()
                    // complete is false when the caller gave up just now: nothing is granted then.
                    if (next.deferred.complete(next.size)) available -= next.size
                } else {
                    break
                }
            }
        }

        for (message in channel) {
            when (message) {
                is AllocationRequest -> {
                    waiting.addLast(message)
                    grantWaiting()
                }
                is ReleaseRequest -> {
                    available += message.amount
                    grantWaiting()
                }
                CleanupRequest -> waiting.removeAll { !it.deferred.isActive }
            }
        }
    }
    return channel
}
