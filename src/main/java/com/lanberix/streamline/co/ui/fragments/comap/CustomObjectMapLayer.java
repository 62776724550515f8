/*
 * Holds one map layer's settings and points. Gson fills it from the fields marked @Expose, and
 * Java object streams read and write it through Externalizable. getColor uses the explicit color
 * string when one is set; otherwise it picks a fixed hex value from the alias or the resource.
 * getParsedColor turns that string into an Android color int and keeps it until setColor clears
 * it. writeExternal and readExternal must keep the same order: the two strings, two ints, a
 * flagged resource, checked, color, parsed color, a flagged icon, then the data and points lists.
 */
package com.lanberix.streamline.co.ui.fragments.comap;

import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class CustomObjectMapLayer implements Externalizable {

    /**
     * getColor compares these alias values with equals, so the match is exact and case-sensitive.
     */
    public static final String ALIAS_USERS_OFF_SHIFT = "off_shift";
    public static final String ALIAS_USERS_ON_SHIFT = "available";
    public static final String ALIAS_USERS_ON_SITE = "on_site";
    public static final String ALIAS_USERS_BUSY = "busy";

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("alias")
    private String alias;

    @Expose
    @SerializedName("co_id")
    private int coId;

    @Expose
    @SerializedName("appearance_id")
    private int appearanceId;

    @Expose
    @SerializedName("resource")
    private MapLayerResource resource;

    @Expose
    @SerializedName("color")
    private String color;

    private Integer parsedColor;

    @Expose
    @SerializedName("icon")
    private CustomObjectMapIcon icon;

    @Expose
    @SerializedName("checked")
    private boolean checked;

    @Expose
    @SerializedName("data")
    private ArrayList<CustomObjectMapData> data;

    /**
     * Starts as an empty list, but setPoints and readExternal can replace it, and setPoints
     * accepts null.
     */
    @Expose
    @SerializedName("points")
    private ArrayList<CustomObjectMapPoint> points = new ArrayList<>(0);

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public void setCoId(int coId) {
        this.coId = coId;
    }

    public int getCoId() {
        return coId;
    }

    public int getAppearanceId() {
        return appearanceId;
    }

    public void setResource(MapLayerResource resource) {
        this.resource = resource;
    }

    public MapLayerResource getResource() {
        return resource;
    }

    public void setColor(String color) {
        this.color = color;
        // Clearing the cache makes the next getParsedColor parse the new string rather than return
        // the old int.
        this.parsedColor = null;
    }

    public String getColor() {
        // TextUtils.isEmpty treats null and "" alike, so a null color that writeExternal stored as
        // "" still falls back to the defaults after readExternal.
        if (!TextUtils.isEmpty(color)) return color;

        // The null check guards each equals call. For example, a null color with alias "busy"
        // gives "#e78ae9", a null alias with resource USER gives "#7A7A7C", and anything else
        // gives "#4C70A9".
        boolean hasAlias = alias != null;
        if (hasAlias && alias.equals(ALIAS_USERS_OFF_SHIFT)) return "#f27777";
        else if (hasAlias && alias.equals(ALIAS_USERS_ON_SHIFT)) return "#79d99a";
        else if (hasAlias && alias.equals(ALIAS_USERS_ON_SITE)) return  "#d2ab1b";
        else if (hasAlias && alias.equals(ALIAS_USERS_BUSY)) return  "#e78ae9";
        else if (resource != null && resource == MapLayerResource.USER) return "#7A7A7C";
        else return "#4C70A9";
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public ArrayList<CustomObjectMapData> getData() {
        return data;
    }

    public void setPoints(ArrayList<CustomObjectMapPoint> points) {
        this.points = points;
    }

    public ArrayList<CustomObjectMapPoint> getPoints() {
        return points;
    }

    public int getParsedColor() {
        // The value is cached after the first call and setColor clears it, so a later
        // color change is parsed again.
        if (parsedColor == null) parseColor();
        return parsedColor;
    }

    private void parseColor() {
        // Color.parseColor throws IllegalArgumentException for a string it cannot read, so a
        // malformed color string fails here rather than at drawing time.
        if (!TextUtils.isEmpty(getColor())) parsedColor = Color.parseColor(getColor());
        else parsedColor = 0;
    }

    public void setIcon(CustomObjectMapIcon icon) {
        this.icon = icon;
    }

    public CustomObjectMapIcon getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return String.format("name '%s', alias '%s', co id '%s'", name, alias, coId);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // writeUTF cannot take null, so null strings are written as "" and come back as "" instead
        // of null.
        out.writeUTF(name != null ? name : "");
        out.writeUTF(alias != null ? alias : "");
        out.writeInt(coId);
        out.writeInt(appearanceId);
        boolean hasResource = resource != null;
        // The flag tells readExternal whether an object follows, so the reader must check the
        // flags in the same positions.
        out.writeBoolean(hasResource);
        if (hasResource) out.writeObject(resource);

        out.writeBoolean(checked);
        out.writeUTF((color != null) ? color : "");
        // Calling getParsedColor here may parse and cache the color as a side effect; readExternal
        // takes the stored int back without parsing.
        out.writeInt(getParsedColor());

        boolean hasIcon = this.icon != null;
        out.writeBoolean(hasIcon);
        if (hasIcon) out.writeObject(icon);

        // Null lists are written as empty lists, so a layer read from the stream holds non-null
        // data and points.
        out.writeObject((data != null) ? data : new ArrayList<CustomObjectMapData>(0));
        out.writeObject((points != null) ? points : new ArrayList<CustomObjectMapPoint>(0));
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        name = in.readUTF();
        alias = in.readUTF();
        coId = in.readInt();
        appearanceId = in.readInt();

        boolean hasResource = in.readBoolean();
        // When the flag is false, resource keeps the value the object already had, which is null
        // for a new instance.
        if (hasResource) resource = (MapLayerResource) in.readObject();
        checked = in.readBoolean();
        color = in.readUTF();
        parsedColor = in.readInt();

        boolean hasIcon = in.readBoolean();
        if (hasIcon) icon = (CustomObjectMapIcon) in.readObject();

        // These casts are unchecked; a stream holding a different object at this position fails
        // with ClassCastException.
        data = (ArrayList<CustomObjectMapData>) in.readObject();
        points = (ArrayList<CustomObjectMapPoint>) in.readObject();
    }
}
