/*
 * Defines the contract between the main navigation menu's presenter and its view. The presenter
 * side exposes the menu lists (top items, a bottom list filtered by a query), the user header
 * data, and the custom-object entry points. It also takes click and screen-open notifications and
 * offers several refresh hooks. The nested MainMenuView is the callback surface the presenter
 * drives to rebuild or refresh parts of the menu, and setMainMenuView supplies that view.
 * UserHeaderInfo is an immutable value carrying what the header shows.
 */
package com.lanberix.streamline.core.controller.presenter;

import android.os.Bundle;

import com.lanberix.streamline.co_core.COServerPair;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.ui.fragments.main_menu.MainMenuListItem;
import com.lanberix.streamline.ui.widget.Switch;

import java.util.List;

public interface MainMenuPresenter {

    /**
     * String keys shared by implementations for stored favourites, the icon-view setting and the
     * last opened menu item.
     */
    public static final String KEY_CO_FAVORITES = "co_favorites";
    public static final String KEY_SETTING_CO_ICONS_VIEW = "co_icons_view";
    public static final String KEY_LAST_OPENED_MENU_ITEM = "key_last_opened_menu_item";

    void setMainMenuView(MainMenuView mainMenuView);

    MainMenuListItem getSelectedMenuItem();

    void setSafetyCheckChangedListener(Switch.OnCheckedChangeByHandListener listener);

    void setShiftCheckChangedListener(Switch.OnCheckedChangeByHandListener listener);

    void forceMenuItemClick(MainMenuListItem forceMenuItem);

    void listenEvents();

    void notifyMenuOpened();

    void refreshConnectionStatus();
    
    void refreshShiftModeItem();

    void refreshNotifications();

    void refreshMenuNotificationsCount();

    void refreshSyncResourcesStatus();

    void openFirstFragmentAfterLogin();

    UserHeaderInfo getUserHeaderInfo();

    List<MainMenuListItem> getTopMenu();

    /**
     * Returns the bottom menu narrowed by the given query text.
     */
    List<MainMenuListItem> getFilteredBottomMenu(String query);

    void rebuildMenu();

    Class<? extends AboveFragment> getFirstFragmentAllowedToOpen();

    void onMenuItemClick(MainMenuListItem menuItem);

    void onScreenOpen(Class<? extends AboveFragment> fragmentClass, Bundle arguments);

    void updateCONotifications();

    boolean hasFullyLoggedUser();

    public boolean hasCOMenu();

    List<MainMenuListItem> makeForCOMainMenuScreen();

    COServerPair getFirstCOInList();

    void openCO(COServerPair mainCO);

    void toggleFavorite(MainMenuListItem menuItem);

    /**
     * Callbacks the presenter invokes on the menu view; rebuild methods recreate a section while
     * refresh methods update what is already built.
     */
    interface MainMenuView {
        boolean isOpened();

        void onMenuOpened();

        void refreshUserHeader();

        void rebuildTopMenu();

        void refreshTopMenuItem(MainMenuListItem menu);

        void rebuildBottomMenu();

        void refreshBottomMenu();

        /**
         * Updates the bottom list's selection, given the current vertical scroll offset so the
         * view can keep its position.
         */
        void refreshBottomMenuSelection(int scrollY);

        void rebuildMenu();

        void showWarningToast(String warningToast);
    }

    /**
     * Header data for the signed-in user; both fields are final, so a new instance is created for
     * each change.
     */
    class UserHeaderInfo {
        public final String fullName;
        public final boolean online;

        public UserHeaderInfo(String fullName, boolean isOnline) {
            this.fullName = fullName;
            this.online = isOnline;
        }
    }
}
