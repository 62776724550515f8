/*
 * Lists three connectivity levels: online, bad internet and offline.
 */
package com.lanberix.streamline.net.entity;

public enum Connection {
    ONLINE, BAD_INTERNET, OFFLINE
}
