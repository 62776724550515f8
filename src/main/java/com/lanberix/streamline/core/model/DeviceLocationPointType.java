/*
 * Names the two values a DeviceLocationPoint type can take.
 */
package com.lanberix.streamline.core.model;

public enum DeviceLocationPointType {
    CHANGE,
    PERIODIC
}
