package com.lanberix.streamline.data.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ExecutorsProviderImpl : ExecutorsProvider {

    /**
     * Delegates to Executors.newFixedThreadPool, which throws IllegalArgumentException when
     * nThreads is below one.
     */
    override fun newFixedThreadPool(nThreads: Int): ExecutorService =
        Executors.newFixedThreadPool(nThreads)

}
