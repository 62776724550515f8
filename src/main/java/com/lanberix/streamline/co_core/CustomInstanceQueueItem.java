package com.lanberix.streamline.co_core;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@DatabaseTable(tableName = "custom_instance_queue")
public class CustomInstanceQueueItem {

    public static final String KEY_SERVER = "server";
    public static final String KEY_OBJECT = "object";
    public static final String KEY_INSTANCE = "instance";

    /**
     * The three columns together must be unique, so one instance is queued at most once per server
     * and object.
     */
    @DatabaseField(columnName = KEY_SERVER, uniqueCombo = true)
    public String server;

    @DatabaseField(columnName = KEY_OBJECT, uniqueCombo = true)
    public int object;

    @DatabaseField(columnName = KEY_INSTANCE, uniqueCombo = true)
    public int instance;

    @DatabaseField(id = true)
    private long id;

    /**
     * The no-arg constructor is used by ORMLite before it fills the columns from the row.
     */
    public CustomInstanceQueueItem() {
        this("", 0, 0);
    }

    public CustomInstanceQueueItem(String server, int object, int instance) {
        this.server = server;
        this.object = object;
        this.instance = instance;
        // The primary key is the hash of server, object and instance in its upper half and the
        // instance in its lower half, so distinct items of one server never share it. It is taken
        // at construction; changing the public fields afterwards does not update id.
        this.id = ((long) hashCode() << 32) | (instance & 0xFFFFFFFFL);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CustomInstanceQueueItem that = (CustomInstanceQueueItem) o;

        return new EqualsBuilder()
                .append(object, that.object)
                .append(instance, that.instance)
                .append(server, that.server)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(server)
                .append(object)
                .append(instance)
                .toHashCode();
    }

    @Override
    public String toString() {
        return String.format("{co: %d, ci: %d}", object, instance);
    }
}
