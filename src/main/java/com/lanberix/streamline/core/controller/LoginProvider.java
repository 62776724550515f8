/*
 * Declares the login lifecycle: logging in by credentials, with or without a client id and secret,
 * or by token, two-factor login codes, password reset and change, and logout locally or from the
 * server. It also exposes the last logged user's credentials and a user kept for backup, plus
 * string keys shared with callers for related settings and config entries.
 */
package com.lanberix.streamline.core.controller;

import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.ui.dialog.ManageableDialog;

public interface LoginProvider {

    /**
     * Constant key strings; changing a value stops lookups from matching entries already saved
     * under the old one.
     */
    String SETTING_SAVE_PASSWORD = "settingSavePassword";
    String KEY_START_SYNC = "settingStartSync";

    String CONFIG_LAST_LOGGED_USER = "last_logged_user";
    String CONFIG_LAST_LOGGED_USER_PASSWORD = "last_logged_user_password";
    String CONFIG_LAST_LOGGED_USER_SESSION_STATUS = "last_logged_user_session_status";

    String requestLoginCode() throws StatusException ;

    void startCoreBackgroundSync();

    /**
     * Sends request to get two-factor authentication door code from the server
     *
     * @throws StatusException
     */
    void sendLoginCode(String hardToken, ManageableDialog manageableDialog) throws StatusException;

    void resetPassword(String email) throws StatusException;

    void restoreApplicationStateForUser();

    LastLoggedUserCredentials getLastLoggedUserCredentials();

    int getUserForBackupId();

    boolean hasUserForBackup();

    void changePassword(String password, String oldPass, String newPass,
                        String repeatedPass) throws StatusException;

    boolean hasStoredUser();

    void logoutQuietly();

    void logout(boolean logoutFromServer);

    void logoutFromServer();

    void login(final String username,
               char[] password,
               final String clientId,
               String clientSecret,
               final ManageableDialog manageableDialog
    ) throws StatusException;

    void login(
            final String username,
            final char[] password,
            final ManageableDialog manageableDialog
    ) throws StatusException;

    void loginByToken(
            final String token,
            final ManageableDialog manageableDialog
    ) throws StatusException;
}
