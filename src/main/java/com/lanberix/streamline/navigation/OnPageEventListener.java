package com.lanberix.streamline.navigation;

import android.os.Bundle;

/**
 * Interface on navigation page event
 */
public interface OnPageEventListener {

    /**
     * Called when page closed
     *
     * @param result result passed to page
     */
    void onPageClosed(Bundle result);

    /**
     * Called when navigation manager navigates user from this page to given page
     *
     * @param page page to navigate to
     */
    void onNavigatingTo(NavigationPage page);


    /**
     * Called when page showed
     */
    void onPageShowed();

}
