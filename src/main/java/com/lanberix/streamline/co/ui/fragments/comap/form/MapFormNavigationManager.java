/*
 * Stands in for the app's NavigationManager while a form is shown in the map. Every kind of back
 * navigation closes the map form through the wrapper. A forward navigation is opened inside the
 * wrapper only when its page is exactly CustomFieldsFragment and its arguments carry
 * from_actions_presenter set to true; any other page goes to the wrapped manager. Main-view
 * access, stack queries and state save or restore are always passed through unchanged.
 */
package com.lanberix.streamline.co.ui.fragments.comap.form;

import android.os.Bundle;

import com.lanberix.streamline.co.ui.fragments.comap.MapFormWrapper;
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsFragment;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.activity.main.MainView;

/**
 * Special NavigationManager for work with CustomFieldsFragment as MapForm
 */
public final class MapFormNavigationManager extends NavigationManager {
    private MapFormWrapper mapFormWrapper;
    private NavigationManager navigationManager;

    public MapFormNavigationManager(MapFormWrapper mapFormWrapper, NavigationManager navigationManager) {
        this.mapFormWrapper = mapFormWrapper;
        this.navigationManager = navigationManager;
    }

    @Override
    public void navigateBack() {
        // Each back variant below ends here, ignoring lockBundle and update.
        mapFormWrapper.closeForm();
    }

    @Override
    public void navigateBackByButton() {
        navigateBack();
    }

    @Override
    public void navigateBack(Bundle lockBundle) {
        navigateBack();
    }

    @Override
    public void navigateBack(Bundle lockBundle, boolean update) {
        navigateBack();
    }

    @Override
    public void navigateTo(NavigationPage page) {
        if (!openAsMapForm(page))
            navigationManager.navigateTo(page);
    }

    /**
     * Returns true when the page was handled here. For example, a CustomFieldsFragment page with
     * from_actions_presenter=true goes to showCustomInstance and returns true. The same page
     * without the flag returns false and goes to the wrapped manager.
     */
    private boolean openAsMapForm(NavigationPage page) {
        Bundle arguments = page.getArguments();
        // The page's arguments must not be null, because they are read without a check.
        boolean redirectFromActions = arguments.getBoolean("from_actions_presenter", false);
        // This is an exact Class comparison, so subclasses of CustomFieldsFragment do not match
        // and always go to the wrapped manager.
        if (page.getPageClassName().equals(CustomFieldsFragment.class) && redirectFromActions) {
            mapFormWrapper.showCustomInstance(page.getArguments());
            return true;
        }

        return false;
    }

    @Override
    public void navigateTo(NavigationPage page, boolean checkExisting) {
        // Each forward variant checks openAsMapForm first; checkExisting only matters when the
        // page is passed on.
        if (!openAsMapForm(page))
            navigationManager.navigateTo(page, checkExisting);
    }

    @Override
    public void navigateInstead(NavigationPage page) {
        if (!openAsMapForm(page))
            navigationManager.navigateInstead(page);
    }

    @Override
    public void navigateInstead(NavigationPage page, boolean checkExisting) {
        if (!openAsMapForm(page))
            navigationManager.navigateInstead(page, checkExisting);
    }

    @Override
    public void setMainView(MainView mainView) {
        // Sets the main view on the wrapped manager, so getMainView returns what was set here.
        navigationManager.setMainView(mainView);
    }

    @Override
    public MainView getMainView() {
        return navigationManager.getMainView();
    }

    @Override
    public void updateState() {
        navigationManager.updateState();
    }

    @Override
    public AboveFragment getTopPage() {
        return navigationManager.getTopPage();
    }

    @Override
    public void removeIfExistFromStack(NavigationPage page) {
        navigationManager.removeIfExistFromStack(page);
    }

    @Override
    public boolean isPageExist(Class pageClassName) {
        return navigationManager.isPageExist(pageClassName);
    }

    @Override
    public void clearState() {
        navigationManager.clearState();
    }

    @Override
    public void saveState(Bundle saved) {
        navigationManager.saveState(saved);
    }

    @Override
    public boolean haveFragmentsInSavedState(Bundle saved) {
        return navigationManager.haveFragmentsInSavedState(saved);
    }

    @Override
    public void restoreStateAndShowTop(Bundle saved) {
        navigationManager.restoreStateAndShowTop(saved);
    }

    @Override
    public int getPagesStackSize() {
        // Counts only the wrapped manager's stack; forms opened in the wrapper are not included.
        return navigationManager.getPagesStackSize();
    }
}
