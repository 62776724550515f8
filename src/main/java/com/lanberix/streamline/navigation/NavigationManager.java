package com.lanberix.streamline.navigation;

import android.os.Bundle;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsFragment;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenter;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenterImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.ui.activity.main.MainView;
import com.lanberix.streamline.utils.Converter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * Manager of main activity's fragments. Allow to navigate to fragments and back.
 * This manager keep fragment list and instances. All navigation actions should be
 * performed by using this class.
 */
@Global
public class NavigationManager {

    public static final String SOURCE_PAGE_DETAILS = "source_page_details";
    public static final String SOURCE_PAGE_CLASS = "source_page_class";

    private static final String KEY_PAGES_SIZE = "navigation_stack_pages_size";
    private static final String KEY_PAGE_STATE_PREFIX = "navigation_stack_page_state_for_";
    private static final String KEY_FRAGMENTS_STATE_SAVED = "fragments_state_saved";

    @Dependency(type = ConfigProviderImpl.class)
    protected ConfigProvider configProvider;
    @Dependency(type = MainMenuPresenterImpl.class)
    protected MainMenuPresenter mainMenuPresenter;
    @Dependency
    protected BundleStorageProvider bundleStorageProvider;
    /**
     * Logger of this class.
     */
    private final Logger log = LoggerFactory.getLogger(NavigationManager.class);
    /**
     * Limit of pages stored in navigator.
     */
    private int pageLimit = 3;
    /**
     * Currently visible AboveFragment page.
     */
    private AboveFragment currentPage;
    /**
     * Main activity instance, our view.
     */
    private MainView mainView;
    /**
     * Applied as the lifecycle callback of pages whose NavigationPage is secure, so the flag is
     * set again each time such a page resumes.
     */
    private final FragmentLifecycleCallback enableSecureFlagCallback = new FragmentLifecycleCallback() {
        @Override
        public void onResume() {
            mainView.setSecure(true);
        }
    };
    /**
     * Counterpart for non-secure pages, clearing the flag a previous secure page may have left on.
     */
    private final FragmentLifecycleCallback disableSecureFlagCallback = new FragmentLifecycleCallback() {
        @Override
        public void onResume() {
            mainView.setSecure(false);
        }
    };

    /**
     * Index 0 is the oldest page and the top is the one on screen; entries are reused, so a page's
     * arguments Bundle is changed in place.
     */
    private Stack<NavigationPage> listPages = new Stack<>();

    /**
     * Setup main view used for fragment navigation.
     *
     * @param mainView Activity's view implemented {@code MainView} interface.
     */
    public void setMainView(MainView mainView) {
        this.mainView = mainView;
    }

    public MainView getMainView() {
        return mainView;
    }

    public void updateState() {
        // Replaces the initial limit of 3; falls back to 2 when the setting is absent.
        pageLimit = configProvider.getIntBy("settingHistoryAmount", 2);
    }

    public AboveFragment getTopPage() {
        return currentPage;
    }

    /**
     * Navigate to page with provided parameters (fragment type and arguments).
     *
     * @param fragmentDetails Parameters similar to Activity's intent. Include fragment type and arguments.
     */
    public void navigateTo(NavigationPage fragmentDetails) {
        navigateTo(fragmentDetails, true);
    }

    /**
     * Navigate to page with provided parameters (fragment type and arguments).
     * Parameter {@code uniqueMode} check if this fragment already in stack and
     * removes it.
     *
     * @param lastFragmentDetails Parameters similar to Activity's intent. Include fragment type and arguments.
     * @param uniqueMode          Check if this fragment exists in navigation stack. If exits -
     *                            remove all instance of this fragment from navigation stack.
     */
    public void navigateTo(NavigationPage lastFragmentDetails, final boolean uniqueMode) {
        navigateTo(lastFragmentDetails, new NavigateType(uniqueMode, true, true));
    }

    public void navigateTo(final NavigationPage lastFragmentDetails, final NavigateType navigateType) {
        // Everything below runs through runOnUI, so stack changes a caller makes before this call
        // (pops in navigateInstead, navigateBack) are already in place when it runs.
        mainView.runOnUI(new Runnable() {
            @Override
            public void run() {
                final String oldPageString = currentPage != null ? currentPage.getClass().getSimpleName() : "null";
                final String newPageString = lastFragmentDetails.pageClassName.getSimpleName();
                log.toInfo(String.format(Locale.US, "Navigate from %s to %s with args %s", oldPageString, newPageString, lastFragmentDetails.arguments));
                // Must run before the unique removal and the push, because it writes into whatever
                // entry is on top; when the top is no longer the visible page, callers pass
                // saveClosedPageState false.
                if (currentPage != null && !listPages.isEmpty() && navigateType.saveClosedPageState) saveCurrentPageState();
                // The outgoing top is notified before any unique removal could drop its entry.
                if (getPagesStackSize() > 0) {
                    final NavigationPage topNavigationPage = listPages.peek();
                    if (topNavigationPage != null && topNavigationPage.eventListener != null)
                        topNavigationPage.eventListener.onNavigatingTo(lastFragmentDetails);
                }
                if (navigateType.unique) {
                    removeIfExistFromStack(lastFragmentDetails);
                }
                // The old currentPage is passed in so its details go into the new page's arguments
                // before the field is overwritten.
                currentPage = createFragmentByParameters(currentPage, lastFragmentDetails);

                final FragmentLifecycleCallback switchSecureFlagCallback = lastFragmentDetails.isSecure
                        ? enableSecureFlagCallback
                        : disableSecureFlagCallback;
                currentPage.setFragmentLifecycleCallback(switchSecureFlagCallback);
                // Drops the oldest entries while the size is at or above the limit, even when
                // nothing is pushed; with limit 3 and 3 entries, 2 remain
                // before the push.
                while (pageLimit <= listPages.size() && !listPages.isEmpty()) listPages.removeElementAt(0);
                if (navigateType.pushToHistory) listPages.push(lastFragmentDetails);

                mainView.setMenuEnabled(lastFragmentDetails.hasMenu);

                if (lastFragmentDetails.hasMenu) mainView.showBurgerButton();
                else mainView.hideDrawerButton();

                if (lastFragmentDetails.hasActionBar) mainView.showActionBar();
                else mainView.hideActionBar();

                //default back-to-menu button click listener
                mainView.setBurgerButtonClickListener(null);

                mainView.showFragment(currentPage);
                if (lastFragmentDetails.eventListener != null) lastFragmentDetails.eventListener.onPageShowed();

                if (currentPage != null) {
                    mainView.changeActionBarMenu(currentPage.getActionBarMenuID());

                    mainMenuPresenter.onScreenOpen(currentPage.getClass(),
                            currentPage.getArguments());
                }
            }
        });
    }

    /**
     * Replaces the top entry's arguments with the fragment's collected state.
     */
    private void saveCurrentPageState() {
        if (listPages == null || listPages.isEmpty()) return;
        final NavigationPage stackFragment = listPages.peek();
        if (stackFragment == null || currentPage == null) return;
        stackFragment.arguments = currentPage.collectSavedState();
        // The back-button marker is dropped so it reaches only the one page shown right after a
        // back press.
        stackFragment.arguments.remove("extra_back_button_source");
        log.toTrace(String.format("Current page state: %s", Converter.bundleToString(stackFragment.arguments)));
    }

    /**
     * Remove all occurrences of fragmentDetails from stack.
     *
     * @param fragmentDetails Page to remove from stack.
     */
    public void removeIfExistFromStack(NavigationPage fragmentDetails) {
        // Removal goes through the iterator so the loop can continue over the same stack.
        final Iterator<NavigationPage> iterator = listPages.iterator();
        while (iterator.hasNext()) {
            final NavigationPage stackFragment = iterator.next();
            // Matches by class only; entries with different arguments are removed too.
            if (stackFragment.pageClassName.equals(fragmentDetails.pageClassName)) {
                iterator.remove();
            }
        }
    }

    /**
     * Create proper fragment with provided parameters.
     *
     * @param currentPage Current fragment which would be replaced.
     * @param destPage    Destination object for new fragment.
     * @return Created instance of AboveFragment class.
     */
    private AboveFragment createFragmentByParameters(AboveFragment currentPage, NavigationPage destPage) {
        final AboveFragment result = DependencyInjector.getInstance(destPage.pageClassName);

        // Bundle does not override equals, so this matches only the shared Bundle.EMPTY instance,
        // which cannot be written to; other empty bundles are kept.
        if (destPage.arguments == null || destPage.arguments.equals(Bundle.EMPTY))
            destPage.arguments = new Bundle(1);
        if (currentPage != null) {
            destPage.arguments.putBundle(SOURCE_PAGE_DETAILS, makeSourcePageDetails(currentPage));
        } else {
            // Arguments are reused between visits, so a source left over from an earlier
            // navigation has to be cleared.
            destPage.arguments.putBundle(SOURCE_PAGE_DETAILS, null);
        }
        // The fragment and the stack entry hold the same Bundle object.
        result.setArguments(destPage.arguments);
        return result;
    }

    /**
     * Generate details if given page
     *
     * @param currentPage page to save information about
     * @return details about page in {@link Bundle} instance
     */
    private Bundle makeSourcePageDetails(final AboveFragment currentPage) {
        final Bundle result = new Bundle(3);
        result.putString(SOURCE_PAGE_CLASS, currentPage.getClass().getName());

        // Exact class match; subclasses of CustomFieldsFragment get no form ids.
        if (currentPage.getClass().equals(CustomFieldsFragment.class)) {
            final CustomFieldsFragment customFieldsFragment = (CustomFieldsFragment) currentPage;
            final CustomInstance customInstance = customFieldsFragment.getInstance();
            if (customInstance != null) {
                result.putInt("form_co_id", customInstance.getCoID());
                result.putInt("form_ci_id", customInstance.getCiID());
            }
        }

        return result;
    }

    /**
     * Check if page (fragment class) with same type included to current navigation stack.
     *
     * @param pageClassName AboveFragment class type to compare.
     * @return True - this page is in stack. False - page with this type didn't found.
     */
    public boolean isPageExist(Class pageClassName) {
        for (NavigationPage stackFragment : listPages) {
            if (stackFragment.pageClassName.equals(pageClassName)) return true;
        }

        return false;
    }

    /**
     * Navigate to given page instead of page from top of navigation stack.
     *
     * @param fragmentDetails {@link NavigationPage} - destination page.
     */
    public void navigateInstead(NavigationPage fragmentDetails) {
        navigateInstead(fragmentDetails, false);
    }

    /**
     * Navigate to given page instead of page from top of navigation stack.
     *
     * @param fragmentDetails {@link NavigationPage} - destination page.
     * @param uniqueMode      flag defines removing page from history if it already exists in.
     */
    public void navigateInstead(NavigationPage fragmentDetails, boolean uniqueMode) {
        // The top is popped before navigateTo, so state saving is turned off there; it would
        // otherwise write the visible page's state into the entry below.
        if (!listPages.empty()) listPages.pop();
        navigateTo(fragmentDetails, new NavigateType(uniqueMode, false, true));
    }

    public void navigateBack() {
        navigateBack(Bundle.EMPTY);
    }

    public void navigateBackByButton() {
        navigateBack(Bundle.EMPTY, true);
    }

    public void navigateBack(Bundle arguments) {
        navigateBack(arguments, false);
    }

    /**
     * Return back to the previous page in stack.
     * If there is no previous page: if menu shown - go back to content screen,
     * if content - go back to menu.
     *
     * @param arguments Arguments which should be sent to previous page.
     * @param byButton  button actions through this flag
     */
    public void navigateBack(Bundle arguments, boolean byButton) {
        // A false return from the page cancels the back action.
        if (byButton && currentPage != null)
            if (!currentPage.onBackButtonPressed()) return;
        // With one page or none there is nothing to return to, so the drawer is toggled instead.
        if (listPages.size() <= 1) {
            if (mainView.isMenuShowing()) mainView.showContent();
            else mainView.showMenu();
            return;
        }
        final NavigationPage closedPage = listPages.pop();
        final NavigationPage peekPage = listPages.peek();

        if (closedPage.eventListener != null) closedPage.eventListener.onNavigatingTo(peekPage);
        //Pass the given arguments to the previous page.
        if (peekPage.arguments == null) {
            // A copy is needed because arguments may be the unwritable Bundle.EMPTY. putAll below
            // overwrites keys of the same name.
            peekPage.arguments = new Bundle(arguments);
        } else {
            peekPage.arguments.putAll(arguments);
        }
        if (byButton)
            peekPage.arguments.putString("extra_back_button_source", closedPage.pageClassName.getSimpleName());

        // No state save (the closed page's entry is gone) and no push, since peekPage is still on
        // the stack.
        navigateTo(peekPage, new NavigateType(false, false, false));

        // Called after navigateTo has only been handed to runOnUI.
        if (closedPage.eventListener != null) closedPage.eventListener.onPageClosed(arguments);
    }

    public void clearState() {
        log.toTrace("Perform clear NavigationManager state");
        for (NavigationPage fragment : listPages) {
            if (fragment.eventListener != null) {
                fragment.eventListener.onPageClosed(Bundle.EMPTY);
            }
        }
        listPages.clear();
        currentPage = null;
    }

    /**
     * Save all pages to the bundle storage and mark the given bundle as having saved state.
     *
     * @param outState out state bundle.
     */
    public void saveState(Bundle outState) {
        log.toDebug(String.format(Locale.US, "Save navigation manager state, pages size: %d", listPages.size()));
        final Bundle storage = new Bundle(listPages.size());
        // The top entry is refreshed from the live fragment before the loop copies it.
        saveCurrentPageState();
        for (int i = 0; i < listPages.size(); ++i) {
            final NavigationPage page = listPages.get(i);
            log.toTrace(String.format(Locale.US, "Page %d state: %s", i, Converter.bundleToString(page.arguments)));
            // Pages go to the bundle storage; outState only gets the flag below.
            storage.putParcelable(makePageStateBundleKey(i), page);
        }
        storage.putInt(KEY_PAGES_SIZE, listPages.size());
        outState.putBoolean(KEY_FRAGMENTS_STATE_SAVED, true);
        bundleStorageProvider.getBundleStorage().save(storage);
    }

    private String makePageStateBundleKey(int position) {
        // The prefix ends in an underscore, so position 0 gives
        // "navigation_stack_page_state_for__0".
        return String.format(Locale.US, "%s_%d", KEY_PAGE_STATE_PREFIX, position);
    }

    public boolean haveFragmentsInSavedState(Bundle instanceState) {
        return instanceState.getBoolean(KEY_FRAGMENTS_STATE_SAVED, false);
    }

    /**
     * Restore pages from the bundle storage and show the top one.
     *
     * @param restoredState not used.
     */
    public void restoreStateAndShowTop(Bundle restoredState) {
        final Bundle storage = bundleStorageProvider.getBundleStorage().restore();
        // Clearing first also nulls currentPage, so the restored top page gets no source details.
        clearState();
        // A missing key reads as 0, leaving an empty stack.
        final int fragmentsSize = storage.getInt(KEY_PAGES_SIZE);
        if (fragmentsSize <= 0) return;
        // Ascending order rebuilds index 0 as the bottom; the top is left out because navigateTo
        // pushes it.
        for (int i = 0; i < fragmentsSize - 1; ++i) {
            listPages.push((NavigationPage) storage.getParcelable(makePageStateBundleKey(i)));
        }
        final NavigationPage navigationPage = storage.getParcelable(makePageStateBundleKey(fragmentsSize - 1));
        navigationPage.getArguments().putBoolean("extra_restored_after_kill", true);
        navigateTo(navigationPage, new NavigateType(false, false, true));
    }

    public int getPagesStackSize() {
        return listPages.size();
    }

    public List<NavigationPage> getStack() {
        // Copies carry only class and arguments; listener and menu, action bar and secure flags
        // take Builder defaults, and the arguments Bundle is shared, not copied.
        final List<NavigationPage> result = new ArrayList<>(listPages.size());
        for (NavigationPage page : listPages) {
            NavigationPage pageCopy = new NavigationPage.Builder()
                    .setArguments(page.getArguments())
                    .buildForClass(page.getPageClassName());
            result.add(pageCopy);
        }
        return result;
    }

    public NavigationPage removeFromStack(int index) {
        // Index counts from the bottom; 0 is the oldest page.
        return listPages.remove(index);
    }

    /**
     * Drop the current page and go back through the stack to the nearest page
     * of the given type. If no such page is found, the bottom page of the stack is shown.
     *
     * @param targetPageClassName target result back page.
     */
    public void navigateBack(Class<? extends AboveFragment> targetPageClassName) {
        final List<Class<? extends AboveFragment>> classList = new ArrayList<>(1);
        classList.add(targetPageClassName);
        navigateBack(classList);
    }

    /**
     * Returns true only when a listed class is found. The matching entry is popped and pushed back
     * by navigateTo; if none matches, the bottom page is shown and is the only entry left.
     */
    public boolean navigateBack(List<Class<? extends AboveFragment>> pageClassNames) {
        log.toInfo(String.format("Navigate back to %s", pageClassNames));
        if (listPages.size() <= 1) {
            log.toError("Cannot navigate back to form with 1 page in stack");
            return false;
        }
        // Drops the visible page so it cannot match itself.
        listPages.pop();

        NavigationPage foundPage = null;
        while (listPages.size() > 0) {
            foundPage = listPages.pop();
            if (pageClassNames.contains(foundPage.getPageClassName())) {
                navigateTo(foundPage, new NavigateType(false, false, true));
                return true;
            }
        }
        if (foundPage != null) {
            log.toInfo(String.format("%s not found in navigation stack", pageClassNames));
            navigateTo(foundPage, new NavigateType(false, false, true));
        }

        return false;
    }

    public static final class NavigateType {

        boolean unique;
        boolean saveClosedPageState;
        boolean pushToHistory;

        public NavigateType(boolean unique, boolean saveCurrentPageState, boolean pushToHistory) {
            this.unique = unique;
            // The constructor's saveCurrentPageState is stored as saveClosedPageState.
            this.saveClosedPageState = saveCurrentPageState;
            this.pushToHistory = pushToHistory;
        }
    }
}
