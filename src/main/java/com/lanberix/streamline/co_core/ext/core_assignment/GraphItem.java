package com.lanberix.streamline.co_core.ext.core_assignment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One node of the connector graph: a root (cable or device, drawn on one side), a middle item
 * under a root (e.g. a tube or a card) or an end item (a fibre or port) that links attach to.
 * parentItem is resolved by {@link ConnectorGraphValue} from parentId and is not stored.
 */
public class GraphItem implements Serializable {

    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("parent_id")
    public String parentId;

    @Expose
    @SerializedName("name")
    public String name;

    @Expose
    @SerializedName("index")
    public int index;

    @Expose
    @SerializedName("position")
    public Position positionType;

    @Expose
    @SerializedName("mode")
    public Mode mode;

    @Expose
    @SerializedName("line_type")
    public LineType lineType;

    /**
     * null: the item cannot be collapsed; true/false: collapsed or shown.
     */
    @Expose
    @SerializedName("collapsed")
    public Boolean collapsed;

    @Expose
    @SerializedName("color")
    public String color;

    @Expose
    @SerializedName("text_color")
    public String textColor;

    @Expose
    @SerializedName("font_size")
    public String fontSize;

    public transient GraphItem parentItem;

    /**
     * An unset mode draws as a cable.
     */
    public Mode getMode() {
        return mode == null ? Mode.CABLE : mode;
    }

    /**
     * An unset line type draws solid.
     */
    public LineType getLineType() {
        return lineType == null ? LineType.SOLID : lineType;
    }
}
