/*
 * Holds the shared thread pools and coroutine scopes used for background work: a texture-loading
 * executor, a large general-purpose scope, a single-threaded network scope and a main-thread
 * scope. Every scope combines its dispatcher with a SupervisorJob and one shared handler that
 * prints uncaught exceptions. loaderMultyTask keeps each submitted task as a job in mainLoader,
 * while runItParallelThread starts the task on the same scope without keeping it.
 */
package ru.elvetec.gamelib

import java.text.MessageFormat
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

object MyThreads {

    var mainLoader = ConcurrentLinkedQueue<Job>()
    /**
     * Because the work queue is unbounded, tasks wait in the queue once the four core threads are
     * busy, instead of more threads being started.
     */
    var multyThreadTextureLoader =
        ThreadPoolExecutor(
            4, max(4, Runtime.getRuntime().availableProcessors()),
            3L, TimeUnit.SECONDS,
            LinkedBlockingQueue<Runnable>(),
            object : ThreadFactory {
                // Threads are non-daemon, lowest priority, and named with a running counter, for
                // example multyThreadTextureLoader-0, multyThreadTextureLoader-1.
                override fun newThread(r: Runnable?): Thread? {
                    return Thread(r)?.apply {
                        isDaemon = false
                        priority = Thread.MIN_PRIORITY
                        name = MessageFormat.format("{0}-{1}", namePreffix, count.andIncrement)
                    }
                }
                val count = AtomicLong(0)
                private val namePreffix = "multyThreadTextureLoader"
            }
        )

    val exceptionHandler = CoroutineExceptionHandler {_, exception -> exception.printStackTrace()}
    /**
     * The pool size is four threads per processor with a floor of 16, so 8 cores give 32 threads
     * and 2 cores give 16.
     */
    val scopeDef = CoroutineScope(
        Executors.newFixedThreadPool(
            max(16,
                Runtime.getRuntime().availableProcessors() * 4
            )
        ).
        asCoroutineDispatcher() + SupervisorJob() + exceptionHandler
    )

    /**
     * There is only one thread, so network tasks run one at a time in the order they were
     * submitted.
     */
    val scopeNet = CoroutineScope(
        Executors.newSingleThreadExecutor().
                asCoroutineDispatcher() + SupervisorJob() + exceptionHandler
    )

    val scopeMain = CoroutineScope(
        Dispatchers.Main + SupervisorJob() + exceptionHandler
    )

    /**
     * With async, an exception from the runnable is stored in the job and does not reach
     * exceptionHandler.
     */
    fun loaderMultyTask(runnable: Runnable) {
        mainLoader.add(
            scopeDef.async { runnable.run() }
        )
    }

    fun runItParallelThread(runnable: Runnable) {
        scopeDef.launch { runnable.run() }
    }

}
