package at.zenbetec.designer.memory

import allocation.AllocationRequest
import allocation.CleanupRequest
import allocation.MemoryMessage
import allocation.ReleaseRequest
import allocation.memoryActor
import android.app.ActivityManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.withTimeout

class MemoryManagerService : Service() {
    private val binder = LocalBinder()
    private lateinit var activityManager: ActivityManager
    private lateinit var serviceJob: Job
    private lateinit var serviceScope: CoroutineScope
    private lateinit var actor: SendChannel<MemoryMessage>

    companion object {
        // In milliseconds, as withTimeout expects.
        private const val MEMORY_CHUNK_REQUEST_TIMEOUT = 2000L
    }

    /**
     * Local binder for the service.
     *
     * Provides access to the service instance for clients.
     */
    inner class LocalBinder : Binder() {
        fun getService(): MemoryManagerService {
            return this@MemoryManagerService
        }
    }

    /**
     * Requests cleanup of memory consumers.
     *
     * Sends a cleanup request to the actor.
     */
    suspend fun requestCleanup() {
        actor.send(CleanupRequest)
    }

    /**
     * Allocates memory for a given size.
     *
     * @param size The amount of memory requested.
     * @param task The task to execute with the allocated memory.
     * @return The result of the task execution.
     * @throws MemoryUnavailableException if memory cannot be allocated within the timeout.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    suspend fun <T> allocateMemory(size: Long, task: suspend () -> T): T {
        val request = AllocationRequest(size)
        // The actor completes request.deferred when memory is granted.
        actor.send(request)
        var allocated: Long? = null
        return try {
            // allocated is set only after the grant arrives. On timeout it stays null unless the
            // grant came just then. task() runs outside the timeout.
            allocated = withTimeout(MEMORY_CHUNK_REQUEST_TIMEOUT) { request.deferred.await() }
            task()
        } catch (e: TimeoutCancellationException) {
            // Fails the pending request so a later completion attempt has no effect. A grant that
            // arrived as the timeout fired is set here, so finally releases it.
            if (!request.deferred.completeExceptionally(e)) {
                allocated = request.deferred.getCompleted()
            }
            throw MemoryUnavailableException(size)
        } finally {
            if (allocated != null) {
                // Runs whether task succeeds or throws, and releases the amount the actor granted.
                actor.send(ReleaseRequest(allocated))
            }
        }
    }

    /**
     * Returns the binder for the service.
     *
     * @param intent The intent used to bind to the service.
     * @return The service's binder.
     */
    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * Initializes the service and its actor.
     */
    override fun onCreate() {
        super.onCreate()

        activityManager = baseContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        serviceJob = Job()
        // serviceJob is the scope's parent, so cancelling it in onDestroy stops the actor's
        // coroutines.
        serviceScope = CoroutineScope(Dispatchers.Default + serviceJob)
        actor = memoryActor(serviceScope, activityManager)
    }

    /**
     * Cancels the service job when the service is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        serviceJob.cancel()
    }
}
