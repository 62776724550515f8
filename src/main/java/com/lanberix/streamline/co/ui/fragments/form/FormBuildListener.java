/*
 * Callback run when a form change or submit step finishes.
 */
package com.lanberix.streamline.co.ui.fragments.form;

public interface FormBuildListener {
    void onCompleted(boolean success);
}
