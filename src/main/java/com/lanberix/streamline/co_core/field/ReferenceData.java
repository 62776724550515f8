/*
 * Read-only contract exposing an id, a CoID, a view id and a display format.
 */
package com.lanberix.streamline.co_core.field;

public interface ReferenceData {

    public int getId();
    public int getCoID();
    public int getViewID();
    public String getDisplayFormat();
}
