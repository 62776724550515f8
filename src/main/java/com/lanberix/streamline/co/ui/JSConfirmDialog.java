/*
 * Shows a yes/no dialog and blocks the calling thread until a button is pressed, then returns true
 * for the positive button and false for the negative one. The dialog is posted to the UI thread
 * while the caller waits on a one-shot CountDownLatch that the button callbacks release.
 */
package com.lanberix.streamline.co.ui;

import android.app.Activity;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.DialogProvider;
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;

import java.util.concurrent.CountDownLatch;

public class JSConfirmDialog implements CustomViewDialogFragment.OnButtonListener {

    private Logger log = LoggerFactory.getLogger(JSConfirmDialog.class);
    /**
     * Created with a count of 1 in the constructor and never reset, so an instance waits for one
     * answer; once released, a later show call returns at once.
     */
    private CountDownLatch latch;
    private Activity activity;

    String message;
    private Boolean result;
    private String positiveButtonText;
    private String negativeButtonText;
    private String title;

    public JSConfirmDialog(Activity activity) {
        latch = new CountDownLatch(1);
        this.activity = activity;
        positiveButtonText = "Yes";
        negativeButtonText = "No";
        title = "";
        message = "";
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Must run off the UI thread: if the caller is the UI thread, latch.await blocks it and the
     * clicks that release the latch cannot be delivered.
     */
    public Boolean show() {
        // Preset so that an interrupted wait returns false.
        result = false;

        SimpleDialogFragment dialog = DialogFragmentBuilderFactory.create()
                .setTitle(title)
                .setVisualValue(message)
                .setCancelable(false)
                .makePositiveButton(positiveButtonText)
                .makeNegativeButton(negativeButtonText)
                .setOnButtonListener(this)
                .build();

        final DialogProvider dialogProvider = DependencyInjector.getInstance(DialogProviderImpl.class);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogProvider.show(dialog, message);
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            log.toError(e);
            // Restores the interrupt flag cleared by the exception; show then returns the current
            // result.
            Thread.currentThread().interrupt();
        }

        return result;
    }

    @Override
    public void onPositiveClick() {
        // The result is written before countDown, so the latch's happens-before ordering makes it
        // visible to the waiting thread.
        result = true;
        latch.countDown();
    }

    @Override
    public void onNegativeClick() {
        result = false;
        latch.countDown();
    }

    @Override
    public void onClearClick() {
        // never will be fired
    }
}
