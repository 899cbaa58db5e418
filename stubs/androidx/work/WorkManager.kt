// Stand-in for androidx.work, which no registry here serves: only the members this app calls.
// Workers run on one background thread; unique work is kept by name, periodic work repeats at
// its interval, and a run waits while a required network is missing.
package androidx.work

import android.content.Context
import android.net.ConnectivityManager
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlinx.coroutines.runBlocking

enum class NetworkType { NOT_REQUIRED, CONNECTED }
enum class BackoffPolicy { EXPONENTIAL }
enum class ExistingWorkPolicy { REPLACE }
enum class ExistingPeriodicWorkPolicy { KEEP }

class WorkerParameters

class Constraints(val networkType: NetworkType) {
    class Builder {
        private var type = NetworkType.NOT_REQUIRED
        fun setRequiredNetworkType(type: NetworkType) = apply { this.type = type }
        fun build() = Constraints(type)
    }
}

abstract class CoroutineWorker(val applicationContext: Context, params: WorkerParameters) {
    abstract suspend fun doWork(): Result

    class Result {
        companion object {
            fun success() = Result()
        }
    }
}

typealias WorkerClass = Class<out CoroutineWorker>

open class WorkRequest(
    val worker: WorkerClass,
    val constraints: Constraints = Constraints(NetworkType.NOT_REQUIRED),
    val intervalMs: Long = 0
)

class OneTimeWorkRequest(worker: WorkerClass) : WorkRequest(worker) {
    class Builder(private val worker: WorkerClass) {
        fun build() = OneTimeWorkRequest(worker)
    }
}

class PeriodicWorkRequest(worker: WorkerClass, c: Constraints, intervalMs: Long) :
    WorkRequest(worker, c, intervalMs) {
    class Builder(private val worker: WorkerClass, private val interval: Long, private val unit: TimeUnit) {
        private var constraints = Constraints(NetworkType.NOT_REQUIRED)
        fun setConstraints(c: Constraints) = apply { constraints = c }
        fun setBackoffCriteria(policy: BackoffPolicy, delay: Long, unit: TimeUnit) = this
        fun build() = PeriodicWorkRequest(worker, constraints, unit.toMillis(interval))
    }
}

class WorkManager private constructor(private val context: Context) {
    private val executor =
        Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
    /**
     * Unique work lives only in this instance's memory, so a new instance knows none of it, unlike
     * WorkManager, which keeps enqueued work across process restarts.
     */
    private val unique = HashMap<String, Future<*>>()

    fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest) =
        enqueue(name, false) { executor.submit { run(request) } }

    fun enqueueUniquePeriodicWork(
        name: String,
        policy: ExistingPeriodicWorkPolicy,
        request: PeriodicWorkRequest
    ) = enqueue(name, policy == ExistingPeriodicWorkPolicy.KEEP) {
        // The interval is used as given, unlike WorkManager, which raises a periodic interval
        // below 15 minutes to that minimum.
        executor.scheduleAtFixedRate({ run(request) }, 0, request.intervalMs, MILLISECONDS)
    }

    /** keep leaves a pending or repeating work of that name alone; else it is cancelled. */
    @Synchronized
    private fun enqueue(name: String, keep: Boolean, schedule: () -> Future<*>) {
        val old = unique[name]
        if (old != null && !old.isDone && keep) return
        old?.cancel(false)
        unique[name] = schedule()
    }

    @Suppress("DEPRECATION")
    private fun run(request: WorkRequest) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val needsNetwork = request.constraints.networkType == NetworkType.CONNECTED
        // An unmet network constraint holds this stub's only thread, so all other work waits too;
        // WorkManager defers such work instead.
        while (needsNetwork && cm?.activeNetworkInfo?.isConnected != true) Thread.sleep(1000)
        val worker = request.worker.getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(context, WorkerParameters())
        runBlocking { worker.doWork() }
    }

    companion object {
        private var instance: WorkManager? = null

        /** One instance per application, as a process has one. */
        @Synchronized
        fun getInstance(context: Context): WorkManager {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app }
                ?: WorkManager(app).also { instance = it }
        }
    }
}
