/*
 * Asks a question in a text-input dialog and blocks the calling thread until its single positive
 * button is pressed, then returns the entered text. Edits arrive through onValueChanged and
 * overwrite the answer, which starts as the preset value, and the button releases a one-shot
 * CountDownLatch that show waits on.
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

public class JSPromptDialog implements CustomViewDialogFragment.OnButtonListener,
                                       SimpleDialogFragment.OnValueChangedListener {

    private Logger log = LoggerFactory.getLogger(JSPromptDialog.class);
    private CountDownLatch latch;
    private Activity activity;

    String question;
    private String answer;
    private String positiveButtonText;

    public JSPromptDialog(Activity activity) {
        latch = new CountDownLatch(1);
        this.activity = activity;
        positiveButtonText = "Yes";
        answer = "";
        question = "";
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    /**
     * Must be called off the UI thread, since the dialog is posted there and the caller then
     * blocks on the latch; one instance serves one prompt because the latch count of 1 is never
     * reset.
     */
    public String show() {
        SimpleDialogFragment dialog = DialogFragmentBuilderFactory
                .create(SimpleDialogFragment.DialogType.TEXT)
                .setTitle(question)
                .setVisualValue(answer)
                .setCancelable(false)
                .makePositiveButton(positiveButtonText)
                .setOnButtonListener(this)
                .setOnValueChangedListener(this)
                .setCheckForEmpty(false)
                .build();

        final DialogProvider dialogProvider = DependencyInjector.getInstance(DialogProviderImpl.class);

        // The question also serves as the tag passed to the dialog provider.
        activity.runOnUiThread(() -> dialogProvider.show(dialog, question));

        try {
            latch.await();
        } catch (InterruptedException e) {
            log.toError(e);
            Thread.currentThread().interrupt();
        }

        // If the text is never changed, this is the value from setAnswer, or "" by default; after
        // an interrupt it is whatever was last typed.
        return answer;
    }

    @Override
    public void onPositiveClick() {
        latch.countDown();
    }

    @Override
    public void onNegativeClick() {
        // never will be fired
    }

    @Override
    public void onClearClick() {
        // never will be fired
    }

    @Override
    public void onValueChanged(Object oldValue, Object newValue) {
        // Stores the string form of each new value; the latch's happens-before ordering publishes
        // the last one to the waiting thread.
        answer = newValue.toString();
    }
}
