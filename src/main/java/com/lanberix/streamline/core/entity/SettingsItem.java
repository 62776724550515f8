/*
 * Describes one setting shown for editing: key, title, current value, kind of input, visibility
 * and read-only state, plus optional validation data and variants for multi-choice items. The
 * constructor fixes key, type, reload flag and visibility. Everything else starts null or false
 * and is filled in through setters or, since most fields are package-private, directly by code in
 * the same package. The untyped validation field can hold any object, such as an instance of the
 * nested NumericValidation or TextValidation.
 */
package com.lanberix.streamline.core.entity;

import com.lanberix.streamline.ui.dialog.MultiVariantDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class SettingsItem {
    public enum Type {TEXT, NUMERIC, PERCENT, VARIANT, MULTI_VARIANT, INFO, CHECK};
    String key;
    String title;
    String value;
    String wrongReason;
    String readOnlyReason;
    String info;
    String dependentFrom;
    boolean needReload;
    Type type;
    boolean visible;
    boolean changeRuntime;
    boolean readOnly;
    List<MultiVariantDialogFragment.VariantItem> multiVariants;
    /**
     * Typed as Object, so readers must check and cast the held instance before use.
     */
    Object validation;

    private boolean allowEmpty = false;

    private boolean needRebuild;

    /**
     * key, type, needReload and visible have no setters, so outside this package they keep the
     * values passed here.
     */
    public SettingsItem(String key, Type type, boolean needReload, boolean visible) {
        this.key = key;
        this.type = type;
        this.needReload = needReload;
        this.visible = visible;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public String getInfo() {
        return info;
    }

    public Type getType() {
        return type;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getKey() {
        return key;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getWrongReason() {
        return wrongReason;
    }

    public boolean needReload() {
        return needReload;
    }

    public Object getValidation() {
        return validation;
    }

    public void setValidation(Object validationInfo) {
        this.validation = validationInfo;
    }

    public void setWrongReason(String wrongReason) {
        this.wrongReason = wrongReason;
    }

    public boolean isChangeRuntime() {
        return changeRuntime;
    }

    public void setChangeRuntime(boolean changeRuntime) {
        this.changeRuntime = changeRuntime;
    }

    public List<MultiVariantDialogFragment.VariantItem> getMultiVariants() {
        return multiVariants;
    }

    public void setMultiVariants(List<MultiVariantDialogFragment.VariantItem> multiVariants) {
        this.multiVariants = multiVariants;
    }

    public void setReadOnly(boolean isReadOnly) {
        this.readOnly = isReadOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnlyReason(String reason) {
        readOnlyReason = reason;
    }

    public String getReadOnlyReason() {
        return readOnlyReason;
    }

    public void setDependentFrom(String dependentFrom) {
        this.dependentFrom = dependentFrom;
    }

    public String getDependentFrom() {
        return dependentFrom;
    }

    /**
     * The Boolean is unboxed into a primitive field, so passing null throws NullPointerException;
     * needRebuild boxes the value back.
     */
    public void setNeedRebuild(Boolean needRebuild) {
        this.needRebuild = needRebuild;
    }

    public Boolean needRebuild() {
        return needRebuild;
    }

    public boolean isAllowEmpty() {
        return allowEmpty;
    }

    public void setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
    }

    /**
     * Both bounds default to the full int range, so a side left unset places no limit.
     */
    public static class NumericValidation {
        Integer min = Integer.MIN_VALUE;
        Integer max = Integer.MAX_VALUE;

        public void setMin(Integer min) {
            this.min = min;
        }

        public void setMax(Integer max) {
            this.max = max;
        }

        public Integer getMin() {
            return min;
        }

        public Integer getMax() {
            return max;
        }
    }

    /**
     * The list is created on the first addPattern, so getPatterns returns null, not an empty list,
     * until a pattern is added.
     */
    public static class TextValidation {
        List<String> patterns;

        public void addPattern(String pattern) {
            if (patterns == null) {
                patterns = new ArrayList<>(3);
            }
            patterns.add(pattern);
        }

        public List<String> getPatterns() {
            return patterns;
        }

    }
}
