/*
 * Tells whether an action's template goes inside or after its path.
 */
package com.lanberix.streamline.core.model;

public enum CompilationInsertType {
    INSIDE,
    AFTER
}
