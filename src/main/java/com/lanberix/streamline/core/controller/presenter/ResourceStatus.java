/*
 * Holds the sync state of one resource on one server as a row in the ORMLite table
 * "resourcestatus": an icon id, a title and a date text. The primary key is not stored separately.
 * It is a hash of server, title and resource ordinal taken in the constructor, so building an
 * entry with the same three values gives the same id, and a createOrUpdate then overwrites the
 * earlier row. sectionTitle is a plain field used only for display grouping and is not persisted.
 */
package com.lanberix.streamline.core.controller.presenter;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.streamline.core.entity.Resource;

import org.apache.commons.lang3.builder.HashCodeBuilder;

@DatabaseTable(tableName = "resourcestatus")
public class ResourceStatus {

    /**
     * Derived key; see the constructor. It is not recomputed when the title or other fields change
     * later.
     */
    @DatabaseField(columnName = "id", id = true)
    private int id;
    @DatabaseField(columnName = "server", uniqueCombo = true)
    private String server;
    @DatabaseField(columnName = "resource", dataType = DataType.ENUM_INTEGER, uniqueCombo = true)
    private Resource resource;
    @DatabaseField(columnName = "icon")
    private int icon;
    @DatabaseField(columnName = "title", uniqueCombo = true)
    private String title;
    @DatabaseField(columnName = "date")
    private String date;

    /**
     * Not a database column, so it is lost on reload; display code sets it to mark the first entry
     * of a server section.
     */
    public String sectionTitle;

    /**
     * No-argument constructor as ORMLite needs for building rows it reads; resource is null here,
     * which the id hash treats as ordinal 0.
     */
    public ResourceStatus() {
        this("", null, 0, "", "");
    }

    public ResourceStatus(String server,
                          Resource resource,
                          int icon,
                          String title,
                          String date) {
        this.server = server;
        this.resource = resource;
        this.icon = icon;
        this.title = title;
        this.date = date;
        // A null resource contributes 0, the same value as the first enum constant, so a null
        // entry and that first resource hash alike for an equal server and title.
        this.id = new HashCodeBuilder()
                .append(server)
                .append(title)
                .append(resource != null ? resource.ordinal() : 0)
                .build();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getServer() {
        return server;
    }

    public Resource getResource() {
        return resource;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getIcon() {
        return this.icon;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    @Override
    public String toString() {
        return String.format("id: %s server: %s resource: %s title:%s date: %s", id, server, resource, title, date);
    }
}
