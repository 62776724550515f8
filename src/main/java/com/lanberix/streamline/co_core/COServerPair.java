/*
 * A mutable pair of a server name and a custom object id.
 */
package com.lanberix.streamline.co_core;

public class COServerPair {
    public String server;
    public int coID;

    public COServerPair(String server, int coID) {
        this.server = server;
        this.coID = coID;
    }
}
