package com.lanberix.streamline.js;

/**
 * Interface for Js to present alert message to user.
 *
 */
public interface JSAlertWrapper {
    /**
     * @param msg   Message to relay to user
     * @param level Level of message.
     */
    void alert(String msg, int level);
}
