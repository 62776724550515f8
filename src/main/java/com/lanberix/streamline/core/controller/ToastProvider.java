/*
 * Shows error, warning, info and action toasts from text or resource ids. It keeps a log of
 * toasts, read back through getToastsLog, and releases or rebuilds its resources on request.
 */
package com.lanberix.streamline.core.controller;

import com.lanberix.streamline.core.entity.Toast;
import com.lanberix.streamline.core.exception.StatusException;

import java.util.List;

public interface ToastProvider {

    void showError(String message);
    void showError(String title, String message);
    /**
     * The int overloads take resource ids instead of text; showError(int) passes only a message
     * id.
     */
    void showError(int titleResource, int messageId);
    void showError(int messageId);
    void showErrorImmediately(String title, String message);
    void showWarning(String message);
    void showWarning(String title, String message);
    void showWarningImmediately(String title, String message);
    void showInfo(String message);
    void showInfo(String title, String message);
    void showInfoImmediately(String title, String message);
    void showActionToast(final String title, final String message, final String actionTitle, final Runnable action);
    void saveToastsToLog(Toast.Type type, String title, String message);
    List<Toast> getToastsLog() throws StatusException;
    void releaseResource();
    void rebuildConfiguration();
}
