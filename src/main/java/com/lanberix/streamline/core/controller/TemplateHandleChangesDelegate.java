/*
 * One callback receiving two Template objects: the database copy and the server copy.
 */
package com.lanberix.streamline.core.controller;

import com.lanberix.streamline.core.model.Template;

public interface TemplateHandleChangesDelegate {

    void handleTemplateChanges(Template templateFromDB, Template templateFromServer);
}
