/*
 * Contract between the main screen's logic and its activity. It covers the action bar (title,
 * subtitle, icons, progress and shimmer), the drawer menu and burger/back button, fragment
 * switching, login screens, dialogs and the floating speed-dial. In the shown code,
 * MainDrawerArrowClickListener is a caller: it reads isMenuShowing and then calls showContent or
 * showMenu.
 */
package com.lanberix.streamline.ui.activity.main;

import android.view.Menu;
import android.view.View;

import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.ui.fab.FabSpeedDialView;

public interface MainView {

	void changeActionBarMenu(int menuId);

	Menu getMenu();

	void invalidateActionbarMenu();

	void hideActionBarTitleIcon();

	void showActionBarTitleIcon(int resId, View.OnClickListener clickListener);

	void setActionBarTitle(String title);

	void setActionBarTitleClickListener(View.OnClickListener clickListener);

	void setActionBarLongClickListener(View.OnLongClickListener longClickListener);

	void showActionBarTitleCentered();

	void setActionBarSubTitle(String subtitle);

	void setActionBarSubTitleClickListener(View.OnClickListener clickListener);

	void startActionBarSubTitleShimmer();

	void stopActionBarSubTitleShimmer();

	void hideActionBarSubTitle();

	void showActionBarSubTitle();

	void hideActionBarSubTitleIcon();

	void showActionBarSubTitleIcon(int resId, View.OnClickListener clickListener);

	void showActionBarCover();

	void hideActionBarCover();

	void showActionBarMainContainer();

	void hideActionBar();

	void showActionBar();

	void openFirstAllowedFragment();

	void showFragment(AboveFragment aboveFragment);

	void showBurgerButton();

	void hideDrawerButton();

	void showBackArrowButton(View.OnClickListener listener);

	void setBackgroundProgressVisibility(boolean visibility);

	void showLoginFragment();

	void showSuccessLoginMessage();

	void showActionbarProgress();

	void hideActionbarProgress();

	void setMenuEnabled(boolean isEnabled);

	/**
	 * Lets callers that are not on the main thread post UI work through the view.
	 */
	void runOnUI(Runnable runnable);

	void showContent();

	void showMenuFragment();

	void showMenu();
	
	void setSecure(boolean isSecure);

	void afterLogin();

	/**
	 * The listener's boolean result reports whether it handled the burger click.
	 */
	void setBurgerButtonClickListener(BurgerButtonClickListener listener);

	void forceBurgerButtonClick();

	/**
	 * Read by the drawer arrow click listener to decide whether a tap closes or opens the menu.
	 */
	boolean isMenuShowing();

	 boolean checkIsOpenedByCOLink();

    int getContentMaxWidth();

	int getContentMaxHeight();

	void showRestartAppDialog(String title, String message);

    void forceClose();

	void onFragmentActivityCreated();

    FabSpeedDialView getFabSpeedDial();
}
