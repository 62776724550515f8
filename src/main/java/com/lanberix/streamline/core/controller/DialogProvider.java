package com.lanberix.streamline.core.controller;

import com.lanberix.streamline.ui.dialog.BaseDialogFragment;

/**
 * Core dialogs queue
 */
@SuppressWarnings("UnusedReturnValue")
public interface DialogProvider {

    /**
     * Checks whether the top dialog previously has been shown in Activity, and shows it again
     */
    @SuppressWarnings("UnusedDeclaration")
    void checkPluginState();

    /**
     * Remove all dialogs from list
     */
    void clear();

    /**
     * Clear all dialogs from list
     */
    void clearQueue();

    /**
     * Reset all configurations to default
     */
    void resetConfiguration();

    /**
     * Shows dialog on the screen or stores into list to show later
     * @param dialogFragment BaseDialogFragment - fragment to show
     * @param dialogTag String - tag that need to assign with dialog fragment
     */
    void show(BaseDialogFragment dialogFragment, String dialogTag);

    /**
     * Shows dialog on the screen or stores into list to show later
     * When dialog with 'isCancelable = false' shown on top, it can't be closed until user clicks on dialog buttons
     * @param dialogFragment BaseDialogFragment
     * @param dialogTag String
     * @param isCancelable boolean
     */
    void show(BaseDialogFragment dialogFragment, String dialogTag, boolean isCancelable);

    /**
     * Hides dialog from the screen
     * If dialog was on the list, deletes it from list
     * @param dialogFragment BaseDialogFragment - dialog fragment to hide
     */
    void hide(BaseDialogFragment dialogFragment);

    /**
     * Hides dialog from the screen
     * If dialog with `dialogTag` was on the list, deletes it from list
     * @param dialogTag String - dialog tag to hide
     */
    void hide(String dialogTag);
}
