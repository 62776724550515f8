/*
 * One conditional display rule: a filter, the legend text, a color, a pin icon, text styling, a
 * case transformation, what the rule applies to and a field. Appearance uses it for rules,
 * background color rules and mark rules. Gson fills it from JSON, and Java serialization uses the
 * Externalizable methods. Those methods replace null object fields with defaults, so a
 * deserialized rule never has a null pinIcon, transformation or applyTo.
 */
package com.lanberix.streamline.co_core.ext.appearance;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapIcon;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AppearanceRule implements Externalizable {

    @Expose
    @SerializedName("id")
    public int id;

    @Expose
    @SerializedName("filter")
    public String filter;

    @Expose
    @SerializedName("name_on_legend")
    public String nameOnLegend;

    @Expose
    @SerializedName("color")
    public String color;

    @Expose
    @SerializedName("pin_icon")
    public CustomObjectMapIcon pinIcon;

    @Expose
    @SerializedName("text_color")
    public String textColor;

    @Expose
    @SerializedName("bg_color")
    public String bgColor;

    @Expose
    @SerializedName("bold")
    public boolean bold;

    @Expose
    @SerializedName("italic")
    public boolean italic;

    @Expose
    @SerializedName("line_through")
    public boolean lineThrough;

    /**
     * NONE and ROW are the defaults for new rules. writeExternal uses the same values in place of
     * null.
     */
    @Expose
    @SerializedName("transformation")
    public Transformation transformation = Transformation.NONE;

    @Expose
    @SerializedName("apply_to")
    public RuleApplyTo applyTo = RuleApplyTo.ROW;

    @Expose
    @SerializedName("field")
    public String field;

    /**
     * Copies each field by plain assignment, giving a shallow copy: pinIcon refers to the same
     * object as the source's. Passing null throws a NullPointerException.
     */
    public AppearanceRule(AppearanceRule appearanceRule) {
        this.id = appearanceRule.id;
        this.filter = appearanceRule.filter;
        this.nameOnLegend = appearanceRule.nameOnLegend;
        this.color = appearanceRule.color;
        this.pinIcon = appearanceRule.pinIcon;
        this.textColor = appearanceRule.textColor;
        this.bgColor = appearanceRule.bgColor;
        this.bold = appearanceRule.bold;
        this.italic = appearanceRule.italic;
        this.lineThrough = appearanceRule.lineThrough;
        this.transformation = appearanceRule.transformation;
        this.applyTo = appearanceRule.applyTo;
        this.field = appearanceRule.field;
    }

    /**
     * Because a copy constructor is declared, Java adds no implicit default constructor.
     * Externalizable needs this public no-arg one to create the instance before readExternal runs.
     */
    public AppearanceRule() {

    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Write order: id, filter, nameOnLegend, color, pinIcon, textColor, bgColor, the three
        // style flags, transformation, applyTo, field. readExternal depends on this exact
        // sequence.
        out.writeInt(id);
        out.writeUTF(filter == null ? "" : filter);
        out.writeUTF(nameOnLegend == null ? "" : nameOnLegend);
        out.writeUTF(color == null ? "" : color);
        // No presence flag here. A null pinIcon is written as CustomObjectMapIcon.CIRCLE, so a
        // rule with no icon reads back with CIRCLE.
        out.writeObject(pinIcon == null ? CustomObjectMapIcon.CIRCLE : pinIcon);
        out.writeUTF(textColor == null ? "" : textColor);
        out.writeUTF(bgColor == null ? "" : bgColor);
        out.writeBoolean(bold);
        out.writeBoolean(italic);
        out.writeBoolean(lineThrough);
        // Null transformation and applyTo are written as NONE and ROW, matching the field
        // defaults, so readExternal never receives null for either.
        out.writeObject(transformation == null ? Transformation.NONE : transformation);
        out.writeObject(applyTo == null ? RuleApplyTo.ROW : applyTo);
        out.writeUTF(field == null ? "" : field);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Each value is read back in write order. If the stream is out of step, a readObject cast
        // fails with a ClassCastException or a read fails with an IOException.
        this.id = in.readInt();
        this.filter = in.readUTF();
        this.nameOnLegend = in.readUTF();
        this.color = in.readUTF();
        this.pinIcon = (CustomObjectMapIcon) in.readObject();
        this.textColor = in.readUTF();
        this.bgColor = in.readUTF();
        this.bold = in.readBoolean();
        this.italic = in.readBoolean();
        this.lineThrough = in.readBoolean();
        this.transformation = (Transformation) in.readObject();
        this.applyTo = (RuleApplyTo) in.readObject();
        this.field = in.readUTF();
    }
}
