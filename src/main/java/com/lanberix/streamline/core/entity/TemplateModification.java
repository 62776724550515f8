/*
 * Names two kinds of template change: new elements added, or elements renamed or deleted.
 */
package com.lanberix.streamline.core.entity;

public enum TemplateModification {
    ADDED_NEW_ELEMENTS, RENAMED_OR_DELETED_ELEMENTS;
}
