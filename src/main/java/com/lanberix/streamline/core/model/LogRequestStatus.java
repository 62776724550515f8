/*
 * States a log request can be in; New is its default.
 */
package com.lanberix.streamline.core.model;

public enum LogRequestStatus {
    New,
    Deferred,
    Accepted,
    Rejected
}
