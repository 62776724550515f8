/*
 * Answers whether a record's form is open, and removes the stack page that holds it.
 * isFormInNavigationStack checks the top page first: a field form compared by its arguments, or a
 * map page showing a form for an equal record. Failing that, it scans the saved navigation stack.
 * Stack pages are matched through their argument bundles, using the object ID and record ID stored
 * under fixed keys. removeNavigationPage uses the same scan and asks the navigation manager to
 * remove the page it finds.
 */
package com.lanberix.streamline.co.providers;

import android.os.Bundle;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.Global;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapFragment;
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsFragment;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;

import java.util.List;

@Global
public class OpenedFormsProviderImpl implements OpenedFormsProvider {

    private static final Logger log = LoggerFactory.getLogger(OpenedFormsProviderImpl.class);

    @Dependency(type = NavigationManager.class)
    private NavigationManager navigationManager;

    /**
     * Returned by the index search when nothing matches; it can never be a valid list index.
     */
    private final int PAGE_NOT_FOUND = -1;

    @Override
    public boolean isFormInNavigationStack(CustomInstance instance) {
        AboveFragment topPage = navigationManager.getTopPage();
        if (topPage != null) {
            boolean added = false;
            // Exact class comparison, so a subclass of either fragment is not handled here.
            if (topPage.getClass().equals(CustomFieldsFragment.class)
                    && topPage.getArguments() != null) {
                added = containsInArguments(CustomFieldsFragment.class, topPage.getArguments(), instance);
                if (added) {
                    log.toTrace(String.format("Form is opened for %s", instance));
                }
            } else if (topPage.getClass().equals(CustomObjectMapFragment.class)) {
                CustomObjectMapFragment customObjectFragment = (CustomObjectMapFragment) topPage;
                // The map page is compared with the whole record through equals, not through
                // argument IDs.
                added = customObjectFragment.isMapFormShown()
                        && customObjectFragment.getMapFormInstance() != null
                        && customObjectFragment.getMapFormInstance().equals(instance);
                if (added) {
                    log.toTrace(String.format("Form is opened on map for %s", instance));
                }
            }
            if (added) return true;
        }
        List<NavigationPage> stack = navigationManager.getStack();
        int fragmentsCount = stack.size();
        // With a top page, the last stack entry is left out of the scan. For 4 entries, indexes 0
        // to 2 are checked; with no top page, all 4 are.
        int i = topPage != null ? fragmentsCount - 1 : fragmentsCount;
        int navigationPageIndex = findNavigationPageIndex(instance, stack, i);
        if (navigationPageIndex != PAGE_NOT_FOUND) {
            NavigationPage navigationPage = stack.get(navigationPageIndex);
            log.toTrace(String.format("Form is opened in stack for %s, page: %s", instance, navigationPage.getPageClassName()));
            return true;
        }
        return false;
    }

    @Override
    public NavigationPage removeNavigationPage(CustomInstance instance) {
        List<NavigationPage> stack = navigationManager.getStack();
        // Unlike the check above, every stack entry is scanned, including the last.
        int navigationPageIndex = findNavigationPageIndex(instance, stack, stack.size());
        if (navigationPageIndex != PAGE_NOT_FOUND) {
            return navigationManager.removeFromStack(navigationPageIndex);
        }
        // Null means no page matched and the stack is unchanged.
        return null;
    }

    private int findNavigationPageIndex(CustomInstance instance, List<NavigationPage> stack, int i) {
        // Scans up from index 0 and returns the first match, so the lowest matching index wins.
        for (int j = 0; j < i; j++) {
            NavigationPage page = stack.get(j);
            if (page.getArguments() != null
                    && containsInArguments(page.getPageClassName(),
                            page.getArguments(), instance)
            ) {
                return j;
            }
        }
        return PAGE_NOT_FOUND;
    }

    /**
     * A missing key reads as -1, so it matches only a record whose ID is also -1. Both the object
     * ID and the record ID must match.
     */
    private boolean containsInArguments(Class<? extends AboveFragment> pageClass, Bundle args, CustomInstance instance) {
        if (pageClass.equals(CustomFieldsFragment.class)) {
            return args.getInt("form_co_id", -1) == instance.getCoID() &&
                    args.getInt("form_ci_id", -1) == instance.getCiID();
        }
        if (pageClass.equals(CustomObjectMapFragment.class)) {
            // For map pages, the form IDs live in a nested bundle; if that bundle is missing or
            // null, there is no match.
            return args.containsKey("map_form_args") &&
                    args.getBundle("map_form_args") != null &&
                    args.getBundle("map_form_args").getInt("form_co_id", -1) == instance.getCoID() &&
                    args.getBundle("map_form_args").getInt("form_ci_id", -1) == instance.getCiID();
        }

        // Pages of any other class never match.
        return false;
    }
}
