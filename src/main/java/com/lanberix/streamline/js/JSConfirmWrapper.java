package com.lanberix.streamline.js;

/**
 * Interface for Js to present user with boolean choices.
 *
 */

public interface JSConfirmWrapper {
    /**
     * @param msg Message of question
     * @return <code>Boolean</code> object with <code>true</code> for yes and <code>false</code> for no
     */
    Boolean confirm(String msg);
}
