/*
 * Stands in for the real MainView while a form is shown in the map. Most calls pass straight
 * through to the wrapped main view. Menu invalidation, the action-bar long-click listener and the
 * burger button are sent to the MapFormWrapper instead. Title, subtitle icons, progress, shimmer,
 * drawer, back arrow, centring, login message and runOnUI calls do nothing here. getMenu returns
 * null, so the form never gets the host's menu.
 */
package com.lanberix.streamline.co.ui.fragments.comap.form;

import android.view.Menu;
import android.view.View;

import com.lanberix.streamline.co.ui.fragments.comap.MapFormWrapper;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.ui.activity.main.BurgerButtonClickListener;
import com.lanberix.streamline.ui.activity.main.MainView;
import com.lanberix.streamline.ui.fab.FabSpeedDialView;

/**
 * MainViewWrapper for mapform. Need for work with actionbar
 */
public class MapFormMainViewWrapper implements MainView {
    private MapFormWrapper mapFormWrapper;
    /**
     * The real main view that receives every passed-through call.
     */
    private MainView mainView;

    public MapFormMainViewWrapper(MapFormWrapper mapFormWrapper, MainView mainView) {
        this.mapFormWrapper = mapFormWrapper;
        this.mainView = mainView;
    }

    @Override
    public void setSecure(boolean secure) {
        // Secure mode, content, menu, fragments, dialogs, login and closing are all left to the
        // real main view.
        mainView.setSecure(secure);
    }

    @Override
    public void showContent() {
        mainView.showContent();
    }

    @Override
    public void showMenu() {
        mainView.showMenu();
    }

    @Override
    public void setMenuEnabled(boolean enabled) {
        mainView.setMenuEnabled(enabled);
    }

    @Override
    public boolean isMenuShowing() {
        return mainView.isMenuShowing();
    }

    @Override
    public void changeActionBarMenu(int resId) {
        mainView.changeActionBarMenu(resId);
    }

    @Override
    public void showFragment(AboveFragment fragment) {
        mainView.showFragment(fragment);
    }

    @Override
    public void showMenuFragment() {
        mainView.showMenuFragment();
    }

    /**
     * Ignored, so the host action bar keeps its own title while the form is open.
     */
    @Override
    public void setActionBarTitle(String title) {

    }

    @Override
    public void showActionBarCover() {

    }

    @Override
    public void hideActionBarCover() {

    }

    @Override
    public void setActionBarSubTitle(String subTitle) {
        // Unlike the title, the subtitle is passed to the real main view.
        mainView.setActionBarSubTitle(subTitle);
    }

    @Override
    public void hideActionBarTitleIcon() {

    }

    @Override
    public void hideActionBarSubTitleIcon() {

    }

    @Override
    public boolean checkIsOpenedByCOLink() {
        return mainView.checkIsOpenedByCOLink();
    }

    @Override
    public void showRestartAppDialog(String title, String message) {
        mainView.showRestartAppDialog(title, message);
    }

    @Override
    public void invalidateActionbarMenu() {
        // The wrapper rebuilds its own toolbar menu; the host action bar menu is not invalidated.
        mapFormWrapper.rebuildToolbarMenu();
    }

    @Override
    public void setActionBarTitleClickListener(View.OnClickListener onClickListener) {

    }

    @Override
    public void setActionBarLongClickListener(View.OnLongClickListener onClickListener) {
        // The wrapper owns the long-click listener, so the host action bar never receives it.
        mapFormWrapper.setActionBarLongClickListener(onClickListener);
    }

    @Override
    public void showActionBarTitleIcon(int drawable, View.OnClickListener onClickListener) {

    }

    @Override
    public void setActionBarSubTitleClickListener(View.OnClickListener onClickListener) {

    }

    @Override
    public void forceClose() {
        mainView.forceClose();
    }

    @Override
    public void showLoginFragment() {
        mainView.showLoginFragment();
    }

    @Override
    public void showActionBarSubTitleIcon(int drawable, View.OnClickListener onClickListener) {

    }

    @Override
    public void showActionbarProgress() {

    }

    @Override
    public void hideActionbarProgress() {

    }

    @Override
    public void hideDrawerButton() {

    }

    @Override
    public void showBurgerButton() {

    }

    @Override
    public void hideActionBarSubTitle() {

    }

    @Override
    public void showActionBarSubTitle() {

    }

    @Override
    public Menu getMenu() {
        // Always null here; callers must cope with having no menu.
        return null;
    }

    @Override
    public void afterLogin() {
        mainView.afterLogin();
    }

    @Override
    public void showBackArrowButton(View.OnClickListener onClickListener) {

    }

    @Override
    public void setBurgerButtonClickListener(BurgerButtonClickListener listener) {
        // The burger button is the wrapper's, and forceBurgerButtonClick below triggers that same
        // button.
        mapFormWrapper.setBurgerButtonClickListener(listener);
    }

    @Override
    public void forceBurgerButtonClick() {
        mapFormWrapper.forceBurgerButtonClick();
    }

    @Override
    public int getContentMaxHeight() {
        // Size limits still come from the real main view.
        return mainView.getContentMaxHeight();
    }

    @Override
    public int getContentMaxWidth() {
        return mainView.getContentMaxWidth();
    }

    @Override
    public void openFirstAllowedFragment() {

    }

    @Override
    public void showSuccessLoginMessage() {

    }

    @Override
    public void onFragmentActivityCreated() {

    }

    /**
     * The runnable is dropped without being run.
     */
    @Override
    public void runOnUI(Runnable runnable) {

    }

    @Override
    public void showActionBarMainContainer() {

    }

    @Override
    public void showActionBarTitleCentered() {

    }

    @Override
    public void showActionBar() {
        // Showing and hiding the action bar, the background progress and the FAB speed dial still
        // act on the real main view.
        mainView.showActionBar();
    }

    @Override
    public void hideActionBar() {
        mainView.hideActionBar();
    }

    @Override
    public void setBackgroundProgressVisibility(boolean visibility) {
        mainView.setBackgroundProgressVisibility(visibility);
    }

    @Override
    public FabSpeedDialView getFabSpeedDial() {
        return mainView.getFabSpeedDial();
    }

    @Override
    public void startActionBarSubTitleShimmer() {

    }

    @Override
    public void stopActionBarSubTitleShimmer() {

    }
}
