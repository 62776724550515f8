package com.lanberix.streamline.co_core.ext.core_assignment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A link between two end items of the connector graph, given by their ids.
 */
public class LinkItem implements Serializable {

    @Expose
    @SerializedName("from")
    public String from;

    @Expose
    @SerializedName("to")
    public String to;

    public LinkItem() {
    }

    public LinkItem(String from, String to) {
        this.from = from;
        this.to = to;
    }

    /**
     * The same two ends in either direction.
     */
    public boolean connectsSame(LinkItem other) {
        return other != null
                && ((eq(from, other.from) && eq(to, other.to)) || (eq(from, other.to) && eq(to, other.from)));
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
