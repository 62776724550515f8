/*
 * Runs submitted suspend blocks strictly one at a time, in submission order. Each submit launches
 * a lazy job in a MainScope and pushes it onto an unlimited channel. One consumer coroutine pulls
 * the jobs and joins them in turn.
 */
package com.lanberix.streamline.co.presenter.quick_search

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class JobQueue {

    private val scope: CoroutineScope = MainScope()
    private val queue = Channel<Job>(Channel.UNLIMITED)

    init {
        // Runs the queued lazy jobs one after another
        scope.launch(Dispatchers.Default) {
            for (job in queue) {
                // join starts the lazy job and suspends until it finishes or is cancelled, so the
                // next job never starts early.
                job.join()
            }
        }
    }

    fun submit(context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> Unit) {
        // The lock keeps launch and send together, so channel order matches the order in which
        // submit calls took the lock.
        synchronized(this) {
            val job = scope.launch(context, CoroutineStart.LAZY, block)
            queue.trySend(job)
        }
    }

    fun cancel() {
        // Cancelling the channel ends the consumer loop, and cancelling the scope cancels every
        // job launched in it, including queued ones.
        queue.cancel()
        scope.cancel()
    }

}
