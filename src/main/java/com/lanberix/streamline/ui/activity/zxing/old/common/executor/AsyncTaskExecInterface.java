package com.lanberix.streamline.ui.activity.zxing.old.common.executor;

import android.os.AsyncTask;

/**
 * Wrapper for {@link android.os.AsyncTask#execute(Object[])}.
 */
public interface AsyncTaskExecInterface {
    <T> void execute(AsyncTask<T, ?, ?> task, T... args);
}
