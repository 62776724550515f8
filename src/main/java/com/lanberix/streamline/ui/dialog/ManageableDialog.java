/*
 * Declares controls for a dialog's cancel permission, message, progress value and labelled info
 * entries.
 */
package com.lanberix.streamline.ui.dialog;

import java.util.Map;

public interface ManageableDialog {
    void forbidCancel();
    void addInfo(String key, String label);
    void showMessage();
    void updateProgress(int progress);
    void updateMessage(String message);
    void updateInfo(Map<String, String> info);
}
