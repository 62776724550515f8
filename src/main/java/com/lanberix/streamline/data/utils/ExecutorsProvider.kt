/*
 * Interface for obtaining fixed-size thread pools with a requested thread count.
 */
package com.lanberix.streamline.data.utils

import java.util.concurrent.ExecutorService

interface ExecutorsProvider {

    fun newFixedThreadPool(nThreads: Int): ExecutorService

}
