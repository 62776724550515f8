package com.lanberix.streamline.ui.fragments.main_menu;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.entity.Feature;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.ui.widget.Switch;

import java.io.File;

import org.apache.commons.lang3.builder.HashCodeBuilder;

@SuppressWarnings("unused")
public class MainMenuListItem {

    public static final String KEY_ID = "id";
    public static final String KEY_SERVER = "server";

    /**
     * Defaults to -1 when no id is given, and it is one of the two values that equality depends
     * on.
     */
    @Expose
    @SerializedName(KEY_ID)
    public int id = -1;
    public int order;
    @Expose
    @SerializedName(KEY_SERVER)
    public String server;
    @Expose
    @SerializedName("t")
    public String title;
    public String titleSuffix;
    public String selection;
    /**
     * -1 means "no icon resource", which is what withIconLeftResource and withIconRightResource
     * test against.
     */
    public int iconLeftResource = -1;
    public int iconRightResource = -1;
    public int count = 0;
    public File iconLeftFile;
    public File iconLargeFile;
    public String textRight;
    /**
     * 0 counts as unset for withTextRightColor, so an ARGB value of 0 (fully transparent) cannot
     * be chosen.
     */
    public int textRightColor;
    public Class<? extends AboveFragment> fragmentClass;
    public Feature feature;
    public boolean withNewSign;
    public boolean withProgressBar;
    @Expose
    @SerializedName("c")
    public String caption;
    public boolean captionProgress;
    public boolean withMainView = true;
    public int iconBgColor = 0;
    public boolean showStar = false;
    public boolean isFavorite = false;

    // animation
    public boolean spinOnOpen = false;

    // by hand listeners
    public boolean ringBell = false;
    /**
     * Whether this is set, not switchChecked, decides what withSwitch() returns.
     */
    public Switch.OnCheckedChangeByHandListener switchListener;
    public boolean switchChecked;

    //icon fonts
    public String iconFaName = null;

    public MainMenuListItem() {}

    /**
     * Copies field by field. File, Feature, listener and class references are shared with the
     * source rather than cloned.
     */
    public MainMenuListItem(MainMenuListItem another) {
        id = another.id;
        order = another.order;
        server = another.server;
        title = another.title;
        titleSuffix = another.titleSuffix;
        selection = another.selection;
        iconLeftResource = another.iconLeftResource;
        iconRightResource = another.iconRightResource;
        iconLeftFile = another.iconLeftFile;
        iconLargeFile = another.iconLargeFile;
        textRight = another.textRight;
        textRightColor = another.textRightColor;
        fragmentClass = another.fragmentClass;
        feature = another.feature;
        switchListener = another.switchListener;
        switchChecked = another.switchChecked;
        withNewSign = another.withNewSign;
        withProgressBar = another.withProgressBar;
        caption = another.caption;
        captionProgress = another.captionProgress;
        withMainView = another.withMainView;
        iconBgColor = another.iconBgColor;
        showStar = another.showStar;
        isFavorite = another.isFavorite;
        spinOnOpen = another.spinOnOpen;
        ringBell = another.ringBell;
        iconFaName = another.iconFaName;
    }

    /**
     * Wraps a single instance created up front, and each with* method writes straight into it.
     * Fields with no with* method, such as caption, titleSuffix or selection, must be set on the
     * built item directly.
     */
    public static class Builder {

        MainMenuListItem listItem = new MainMenuListItem();

        public Builder withId(int val) {
            listItem.id = val;
            return this;
        }

        public Builder withOrder(int val) {
            listItem.order = val;
            return this;
        }

        public Builder withServer(String val) {
            listItem.server = val;
            return this;
        }

        public Builder withTitle(String val) {
            listItem.title = val;
            return this;
        }

        /**
         * The int and File overloads fill separate fields, so one item can hold both a resource
         * icon and a file icon.
         */
        public Builder withIconLeft(int icon) {
            listItem.iconLeftResource = icon;
            return this;
        }

        public Builder withIconRight(int icon) {
            listItem.iconRightResource = icon;
            return this;
        }

        public Builder withCount(int val) {
            listItem.count = val;
            return this;
        }

        public Builder withIconLeft(File val) {
            listItem.iconLeftFile = val;
            return this;
        }

        public Builder withIconLarge(File val) {
            listItem.iconLargeFile = val;
            return this;
        }

        public Builder withFragment(Class<? extends AboveFragment> val) {
            listItem.fragmentClass = val;
            return this;
        }

        public Builder withFeature(Feature val) {
            listItem.feature = val;
            return this;
        }

        public Builder withTextRight(String val) {
            listItem.textRight = val;
            return this;
        }

        public Builder withTextRightColor(int val) {
            listItem.textRightColor = val;
            return this;
        }

        /**
         * A null listener leaves withSwitch() false even when val is true.
         */
        public Builder withSwitch(boolean val, Switch.OnCheckedChangeByHandListener listener) {
            listItem.switchChecked = val;
            listItem.switchListener = listener;
            return this;
        }

        public Builder withIconBgColor(int val) {
            listItem.iconBgColor = val;
            return this;
        }

        public Builder withShowStar(boolean val) {
            listItem.showStar = val;
            return this;
        }

        public Builder withIconFaName(String iconFaName) {
            listItem.iconFaName = iconFaName;
            return this;
        }

        public Builder withSpinOnOpen(boolean val) {
            listItem.spinOnOpen = val;
            return this;
        }

        /**
         * Returns the same instance on every call, so with* calls made after build keep changing
         * the item already returned.
         */
        public MainMenuListItem build() {
            return listItem;
        }


    }

    public boolean withIconLeftResource() {
        return iconLeftResource != -1;
    }

    public boolean withIconRightResource() {
        return iconRightResource != -1;
    }

    /**
     * Only positive counts report true, and both 0 and negative values read as "no count".
     */
    public boolean hasCount() {
        return count > 0;
    }

    public boolean withIconLeftFile() {
        return iconLeftFile != null;
    }

    public boolean withIconLargeFile() {
        return iconLargeFile != null;
    }

    public boolean withSwitch() {
        return switchListener != null;
    }

    /**
     * TextUtils.isEmpty is true for null and "", so a string of only whitespace still counts as
     * text.
     */
    public boolean withTextRight() {
        return !TextUtils.isEmpty(textRight);
    }

    public boolean withTextRightColor() {
        return textRightColor != 0;
    }

    public boolean withCaption() { return !TextUtils.isEmpty(caption); }

    /**
     * Combines only id and server, starting from HashCodeBuilder's default seed 17 and multiplier
     * 37. For example, id 5 with a null server gives (17*37+5)*37 = 634*37 = 23458.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(id)
                .append(server).build();
    }

    /**
     * Two items are equal when their runtime classes match exactly and their id/server hash codes
     * match. Every other field, title included, is ignored, and a subclass instance never equals a
     * base-class one.
     */
    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if ((other != null) && (other.getClass().equals(this.getClass()))) {
            return this.hashCode() == other.hashCode();
        }
        return result;
    }

}
