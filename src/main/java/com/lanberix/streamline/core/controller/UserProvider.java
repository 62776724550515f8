/*
 * Declares user authentication across hosts: password, quick, offline, single sign-on and
 * confirmation-code logins. Each login takes the host first and declares StatusException. It also
 * covers per-host session, token and background-login state, feature checks and logout. Most
 * password-based logins take a char[], which a caller can clear after use, unlike an immutable
 * String.
 */
package com.lanberix.streamline.core.controller;

import com.lanberix.streamline.core.entity.Feature;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.events.BackgroundLoginWithErrorEvent;

import java.util.HashMap;

public interface UserProvider {

    public static final String KEY_OVERTIME_THRESHOLD = "overtime_threshold";

    boolean isTwoFactorAuthOn(String host);

    void loginQuickly(String host, char[] pass) throws StatusException;
    void loginSsoToServer(String host, String login, String sessionId) throws StatusException;
    void loginOffline(String host, char[] pass) throws StatusException;
    void loginToServer(String host, String login, char[] pass) throws StatusException;
    void loginToServer(String host, User user) throws StatusException;

    void changePassword(String host, String old, String new_, String login, String confirmationCode) throws StatusException;

    void loginToServer(String host, String user_email, char[] pass, String sessionKey, String confirmationCode) throws StatusException;

    void logout();
    void markUserCompletedLogin();

    User getCurrentUser(String host);
    User getCurrentDefaultHostUser();

    boolean hasLoggedUser();
    boolean hasApprovedLoggedUser();
    boolean isUserLoggedInOffline();

    void restartPushNotifications();
    void setLogoutInProgress(boolean inProcess);
    boolean isLogoutInProgress();

    void saveState();

    void clear();

    /**
     * Background-login state is kept per host: isLoggingBackground, setIsWaitingForLogin,
     * isWaitingForLogin and loginBackground all take the host string.
     */
    boolean isLoggingBackground(String host);

    void setIsWaitingForLogin(String host, boolean waiting);

    boolean loginBackground(String host);

    boolean isWaitingForLogin(String host);

    String getSession(String host);

    boolean isLoggedFirstTime(String host, String oldHosts);

    /**
     * Returns a char[] that the caller holds and can overwrite once it is done with it.
     */
    char[] readStoredPassword(String login, String host);

    String getJwt(String host);

    void resetSession(User user);

    boolean isReachedMaxFailedAttempts(String host);

    void restoreUserBy(int siteId) throws StatusException;

    void sendLoginCodeToServer(String host) throws StatusException;

    String requestLoginCodeFromServer() throws StatusException;

    boolean isOvertime();

    boolean isFeatureAllowed(Feature feature);

    /**
     * Returns the concrete HashMap type instead of Map, which ties implementations to that class.
     */
    HashMap<String, String> getFeatureSettings(Feature feature);

    void sendBackgroundLoginErrorEvent(String host, BackgroundLoginWithErrorEvent event);

    /**
     * The session status checks take session strings. The stored-user check also takes the login,
     * as does twoFactorIsOff.
     */
    boolean isStoredUserSessionWithApprovedStatus(String login, String currentSession);

    boolean isSessionWithApprovedStatus(String sessionKey);

    boolean isSessionWithNeedApproveStatus(String sessionKey);

    boolean twoFactorIsOff(String login, String session);


}
