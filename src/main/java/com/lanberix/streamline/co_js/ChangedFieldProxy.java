package com.lanberix.streamline.co_js;

/**
 * Interface is used to hold changed ID of field and help all other classes to give permission to value recalculation
 * Interface {@code ChangedFieldProxy} is a proxy service class to hold update ID to and from its setter/getter
 * or from event listeners
 */
public interface ChangedFieldProxy {

    /**
     * Used to set {@code ChangedFieldProxy} changed field id
     *
     * @param changedFieldID field to hold changed field ID
     */
    void onIdChanged(int changedFieldID);

    /**
     * Used to verify that proxied {@code ChangedFieldProxy} value was changed to the passed id value
     * @param idToCheck id to check on comparison - is it the same that already were set or not
     * @return true, if passed ID was changed
     */
    boolean isIdChanged(int idToCheck);
}
