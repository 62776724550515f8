/*
 * Finds and removes the navigation page that shows the form of a given record.
 */
package com.lanberix.streamline.co.providers;

import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.navigation.NavigationPage;

public interface OpenedFormsProvider {
    boolean isFormInNavigationStack(CustomInstance instance);
    NavigationPage removeNavigationPage(CustomInstance instance);
}
