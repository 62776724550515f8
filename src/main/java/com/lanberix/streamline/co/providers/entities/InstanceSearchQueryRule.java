/*
 * A search rule: one key with a list of string values, printed as {key: values}.
 */
package com.lanberix.streamline.co.providers.entities;

import java.util.ArrayList;

public class InstanceSearchQueryRule {
    public int id;
    public String key;
    public ArrayList<String> values;

    public InstanceSearchQueryRule() {
    }

    @Override
    public String toString() {
        return String.format("{%s: %s}", key, values);
    }
}
