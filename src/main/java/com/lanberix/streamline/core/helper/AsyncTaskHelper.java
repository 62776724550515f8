package com.lanberix.streamline.core.helper;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

public class AsyncTaskHelper {

    /**
     * Executes task on {@linkplain AsyncTask#THREAD_POOL_EXECUTOR default} executor.
     * @param asyncTask a task to execute
     */
    public static void execute(AsyncTask asyncTask) {
        execute(asyncTask, null);
    }

    /**
     * Executes a given task on specified executor.
     * @param asyncTask a task to execute
     * @param executor an Executor to use to execute this task. If executor is {@code null} this call is equivalent to {@link #execute(AsyncTask)}.
     */
    public static void execute(AsyncTask asyncTask, Executor executor) {
        if (executor == null) {
            executor = AsyncTask.THREAD_POOL_EXECUTOR;
        }
        // An AsyncTask instance runs only once; executing it again throws IllegalStateException.
        // Call this from the main thread.
        asyncTask.executeOnExecutor(executor);
    }
}
