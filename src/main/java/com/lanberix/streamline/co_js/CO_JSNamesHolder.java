/*
 * Holds the variable names under which objects are exposed to scripts, plus three action-mode
 * strings. `FIELD_NAME_FIELD` ("field") is the default receiver in
 * `COBakedJSScriptsFactory.getFieldRequiredScript`.
 */
package com.lanberix.streamline.co_js;

public class CO_JSNamesHolder {

    public static final String FIELD_NAME_FIELD = "field";
    public static final String FIELD_NAME_ATTACHMENT = "attachment";
    public static final String FIELD_NAME_VIEW = "view";
    public static final String FIELD_NAME_FORM = "form";
    public static final String FIELD_NAME_SYSTEM = "system";
    public static final String FIELD_NAME_DT = "dt";
    public static final String FIELD_NAME_CONTEXT = "ctx";
    public static final String FIELD_NAME_WINDOW = "window";
    public static final String FIELD_NAME_NEW_VALUE = "newValue";
    public static final String FIELD_NAME_OLD_VALUE = "oldValue";
    public static final String FIELD_NAME_NEW_ATTACHMENT_VALUE = "newAttachmentValue";
    public static final String FIELD_NAME_OLD_ATTACHMENT_VALUE = "oldAttachmentValue";
    public static final String FIELD_NAME_ACTIONS = "actions";
    public static final String FIELD_NAME_CUSTOM = "custom";

    /**
     * The update mode's script value is "edit", so scripts compare against that text, not against
     * the constant's name.
     */
    public static final String ACTION_INSTANCE_UPDATE = "edit";
    public static final String ACTION_INSTANCE_CREATE = "create";
    public static final String ACTION_INSTANCE_NONE = "none";
}
