/*
 * Lists the two connector styles, STRAIGHT and FLOWCHART.
 */
package com.lanberix.streamline.co_core.field;

public enum ConnectorType {
    STRAIGHT,
    FLOWCHART
}
