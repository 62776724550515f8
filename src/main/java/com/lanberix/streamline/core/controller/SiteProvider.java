/*
 * Tracks the site the user is logged into, checks whether the user is near a site (optionally from
 * a given Position), and logs in or out of a site. It extends BackgroundAction.
 */
package com.lanberix.streamline.core.controller;

import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.DeviceLocationPointType;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.domain.entity.serialized.Position;

public interface SiteProvider extends BackgroundAction{

    /**
     * The manual login and logout methods return an int, unlike loginToSite and logoutOfSite.
     * These two constants name an online outcome and an offline outcome.
     */
    int CODE_LOGIN_LOGOUT_ONLINE = 0;
    int CODE_LOGIN_LOGOUT_OFFLINE = 1;

    Site getLoggedSite();
    boolean isLoggedToSite();
    boolean isUserNearSite(Site site);
    boolean isUserNearSite(Position position, Site site);
    void loginToSite(Site site) throws StatusException;
    void logoutOfSite(Site site) throws StatusException;
    int loginToSiteManually(Site site) throws StatusException;
    int logoutOfSiteManually(Site site) throws StatusException;
    void backgroundSendPositions(DeviceLocationPointType type);
    void userCancelledByDialog();
    void clear();
    void subscribeListenerForOffline(OfflineRequestWatcher listener);
    void restoreState();
    long getTimeOfLogin();
}
