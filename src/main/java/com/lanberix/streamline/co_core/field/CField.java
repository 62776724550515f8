/*
 * Models one form field. Beside the value strings held by the superclass, it keeps configuration
 * that Gson fills from JSON through the exposed keys: alias, rule scripts, mandatory/lock/hide
 * flags, dependency and action ids, and attachment options. It also keeps per-screen state such as
 * label, focus and typed input. Subclasses supply the type, the typed value, clone, and the script
 * and string forms of the value. State also travels through writeExternal/readExternal after the
 * superclass data, and through FieldSnapshot with applySnapshot. While manual-change listening is
 * on, setMandatory, setLock and setHide raise sticky flags, and compareTo sorts fields by display
 * value.
 */
package com.lanberix.streamline.co_core.field;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class CField extends CFSubject implements Externalizable, Comparable<CField> {

    public static final String KEY_ALIAS = "alias";

    public static final String KEY_REQUIRED = "required";
    public static final String KEY_READ_ONLY = "read_only";
    public static final String KEY_HIDDEN = "hidden";

    public static final String KEY_TYPE = "type";
    /**
     * Short JSON keys for the stored mandatory, lock and hide flags, separate from the required,
     * read_only and hidden keys that carry scripts.
     */
    public static final String KEY_MANDATORY = "m";
    public static final String KEY_LOCK = "l";
    public static final String KEY_HIDE = "h";
    public static final String KEY_DEFAULT_VALUE_SCRIPT = "default_value_script";
    public static final String KEY_DEPENDENT_FROM = "dependent_from";
    public static final String KEY_CELL_EDIT = "cell_edit";
    public static final String KEY_ACTION_IDS = "action_ids";

    public static final String KEY_COMMENT = "comment";

    public static final String KEY_PHOTO = "photo";
    public static final String KEY_AUTO_DELETE_PHOTO = "auto_delete_photo";
    public static final String KEY_VIDEO = "video";
    public static final String KEY_AUDIT = "audit";
    public static final String KEY_HINT = "hint";
    public static final String KEY_SYSTEM = "system";
    public static final String KEY_FIELD_OPTIONS = "field_options";

    public static final String ALIAS_FIELD_ID = "id";
    public static final String ALIAS_FIELD_CREATED_AT = "created_at";
    public static final String ALIAS_FIELD_CREATED_BY = "created_by";
    public static final String ALIAS_FIELD_UPDATED_AT = "updated_at";
    public static final String ALIAS_FIELD_UPDATED_BY = "updated_by";
    /**
     * Private, unlike its siblings; only isParentFieldIdField reads it.
     */
    private static final String ALIAS_FIELD_PARENT_FIELD_ID = "parent_field_id";
    public static final String ALIAS_FIELD_LAST_DB_OPERATION = "__last_db_op";
    public static final String ALIAS_FIELD_SYS_POSITION_LATITUDE = "sys_position_lat";
    public static final String ALIAS_FIELD_SYS_POSITION_LONGITUDE = "sys_position_long";
    public static final String ALIAS_FIELD_SYS_POSITION_ALTITUDE = "sys_position_alt";

    /**
     * Matched by is() and by the isXxxField checks against the ALIAS_FIELD_* constants; it starts
     * as an empty string, so is() can call equals on it for a new instance.
     */
    @Expose
    @SerializedName(KEY_ALIAS)
    protected String alias = "";

    /**
     * Rule scripts stay empty strings when absent; hasAnyScript treats a non-empty required,
     * read-only, hidden or cell-edit script as present.
     */
    @Expose
    @SerializedName(KEY_REQUIRED)
    protected String requiredScript = "";

    @Expose
    @SerializedName(KEY_READ_ONLY)
    protected String readOnlyScript = "";

    @Expose
    @SerializedName(KEY_HIDDEN)
    protected String hiddenScript = "";

    @Expose
    @SerializedName(KEY_CELL_EDIT)
    protected String cellEditScript = "";

    /**
     * Stored flag only; isReadOnly combines lock with this flag and the field's emptiness.
     */
    @Expose
    @SerializedName(KEY_MANDATORY)
    protected boolean mandatory = false;

    @Expose
    @SerializedName(KEY_LOCK)
    protected boolean lock = false;

    /**
     * The raw hide flag; isHide also reports hidden whenever system is set.
     */
    @Expose
    @SerializedName(KEY_HIDE)
    protected boolean hide = false;

    @Expose
    @SerializedName(KEY_DEFAULT_VALUE_SCRIPT)
    protected String defaultValueScript = "";

    /**
     * Starts as the shared immutable empty list and is replaced, not filled, by Gson, the setter
     * or readExternal.
     */
    @Expose
    @SerializedName(KEY_DEPENDENT_FROM)
    protected List<Integer> dependentFrom = Collections.emptyList();

    @Expose
    @SerializedName(KEY_ACTION_IDS)
    protected List<Integer> actionIds = Collections.emptyList();

    /**
     * Not read from JSON; built at runtime through addDependentField and written by writeExternal.
     */
    protected List<Integer> dependentFields = Collections.emptyList();
    /**
     * Assigned only by the constructor and its setter and never serialized; it starts as an empty
     * list.
     */
    protected List<CField> dependentFromFullList;

    @Expose
    @SerializedName(KEY_COMMENT)
    protected boolean comment;

    @Expose
    @SerializedName(KEY_PHOTO)
    protected boolean photo;

    @Expose
    @SerializedName(KEY_AUTO_DELETE_PHOTO)
    protected boolean autoDeletePhoto;

    @Expose
    @SerializedName(KEY_VIDEO)
    protected boolean video;

    @Expose
    @SerializedName(KEY_AUDIT)
    protected boolean audit;

    @Expose
    @SerializedName(KEY_HINT)
    protected String hint;

    @Expose
    @SerializedName(KEY_SYSTEM)
    protected boolean system;

    @Expose
    @SerializedName(KEY_FIELD_OPTIONS)
    protected String fieldOptions;

    /**
     * Per-screen state with no Gson key, left out of writeExternal and the copy constructor; label
     * does travel through FieldSnapshot.
     */
    private String label;
    private boolean focused;
    private String inputText;
    private String inputError;
    /**
     * Both default to true and travel in FieldSnapshot, not in JSON or writeExternal.
     */
    private boolean attachmentEnabled = true;
    private boolean commentEnabled = true;

    //-- manual visibility field changes --//
    private boolean listenManualChanges;
    /**
     * Once set, these stay true; nothing in this class resets them, even after listening is
     * switched off.
     */
    private boolean manuallyChangedVisibility;
    private boolean manuallyChangedMandatory;
    private boolean manuallyChangedReadonly;


    /**
     * Puts empty strings into the inherited value fields, hint and fieldOptions, so
     * writeExternal's writeUTF calls and the emptiness checks get non-null text on a fresh
     * instance.
     */
    protected CField() {
        name = "";
        value = "";
        defaultValue = "";
        initialValue = "";
        initialDefaultValue = "";
        dependentFromFullList = Collections.emptyList();
        hint = "";
        fieldOptions = "";
    }

    @Override
    public abstract CField clone() throws CloneNotSupportedException;

    /**
     * Copies through the setters. The new object has listening off, so no manual-change flag is
     * raised. The three id lists are assigned by reference, so original and copy share them.
     * Label, focus, input text and error, and dependentFromFullList are not copied.
     */
    protected CField(CField from) {
        setId(from.getId());
        setDefaultValue(from.getDefaultValue());
        setValue(from.getValue());
        setName(from.getName());
        setAlias(from.getAlias());
        setHiddenScript(from.getHiddenScript());
        setCellEditScript(from.getCellEditScript());
        setReadOnlyScript(from.getReadOnlyScript());
        setRequiredScript(from.getRequiredScript());
        setMandatory(from.isMandatory());
        setLock(from.isLock());
        setHide(from.isHide());
        setDependentFrom(from.getDependentFrom());
        setActionIds(from.getActionIds());
        setDependentFields(from.getDependentFields());
        setInitialValue(from.getInitialValue());
        setInitialDefaultValue(from.getInitialDefaultValue());
        setComment(from.isComment());
        setPhoto(from.isPhoto());
        setAutoDeletePhoto(from.isAutoDeletePhoto());
        setVideo(from.isVideo());
        setAudit(from.isAudit());
        setDefaultValueScript(from.getDefaultValueScript());
        setHint(from.getHint());
        setSystem(from.isSystem());
        setFieldOptions(from.getFieldOptions());
        setAttachmentEnabled(from.isAttachmentEnabled());
        setCommentEnabled(from.isCommentEnabled());
    }


    /**
     * A null snapshot is ignored. The setters run under the current listening state, so applying a
     * snapshot while listening marks mandatory, read-only and visibility as manually changed.
     */
    public void applySnapshot(final FieldSnapshot snapshot) {
        if (snapshot == null) return;

        this.setMandatory(snapshot.mandatory);
        this.setLock(snapshot.locked);
        this.setHide(snapshot.hide);
        this.setValue(snapshot.value);
        this.setDefaultValue(snapshot.defaultValue);
        this.setInitialValue(snapshot.initialValue);
        this.setLabel(snapshot.label);
        this.setAttachmentEnabled(snapshot.isAttachmentEnabled);
        this.setCommentEnabled(snapshot.isCommentEnabled);
    }

    public abstract CFType getType();

    public abstract Object getValueBySpecifyType();

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getRequiredScript() {
        return requiredScript;
    }

    public void setRequiredScript(String requiredScript) {
        this.requiredScript = requiredScript;
    }

    public String getReadOnlyScript() {
        return readOnlyScript;
    }

    public void setReadOnlyScript(String readOnlyScript) {
        this.readOnlyScript = readOnlyScript;
    }


    public String getHiddenScript() {
        return hiddenScript;
    }

    public void setHiddenScript(String hiddenScript) {
        this.hiddenScript = hiddenScript;
    }

    public String getCellEditScript() {
        return cellEditScript;
    }

    public void setCellEditScript(String cellEditScript) {
        this.cellEditScript = cellEditScript;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    /**
     * The change is recorded after the assignment, even when the new value equals the old one.
     */
    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
        if (listenManualChanges) {
            manuallyChangedMandatory = true;
        }
    }

    public boolean isLock() {
        return lock;
    }

    /**
     * Lock maps to the read-only manual flag, matching isReadOnly's dependence on lock.
     */
    public void setLock(boolean lock) {
        this.lock = lock;
        if (listenManualChanges) {
            manuallyChangedReadonly = true;
        }
    }

    /**
     * Locked and optional means read-only; locked and mandatory means read-only only once a value
     * or default exists. Example: lock=true, mandatory=true, value "" and default "" gives false,
     * so the empty required field stays editable; with value "7" it gives true.
     */
    public boolean isReadOnly() {
        if (!isLock()) return false;
        if (!isMandatory()) return true;
        return !isEmpty();
    }

    /**
     * A system field reports hidden regardless of hide, and FieldSnapshot records this combined
     * result.
     */
    public boolean isHide() {
        return system || hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
        if (listenManualChanges) {
            manuallyChangedVisibility = true;
        }
    }


    /**
     * Empty means the value is null, empty or only whitespace, and the default is also empty.
     * Example: value "  " with default "" is empty, while value "" with default "x" is not.
     * isOnlySpaces runs only after TextUtils.isEmpty has ruled out null.
     */
    public boolean isEmpty() {
        return (TextUtils.isEmpty(value) || isOnlySpaces(value)) && TextUtils.isEmpty(defaultValue);
    }

    protected boolean isOnlySpaces(String value) {
        return value.trim().length() == 0;
    }

    public abstract String getValueForJSScript();



    public String getDefaultValueScript() {
        return defaultValueScript;
    }

    public void setDefaultValueScript(String defaultValueScript) {
        this.defaultValueScript = defaultValueScript;
    }

    public List<Integer> getDependentFrom() {
        return dependentFrom;
    }

    public void setDependentFrom(List<Integer> dependentFrom) {
        this.dependentFrom = dependentFrom;
    }

    public List<Integer> getDependentFields() {
        return dependentFields;
    }

    public void setDependentFields(List<Integer> dependentFields) {
        this.dependentFields = dependentFields;
    }

    /**
     * Swaps an empty list, including the immutable default, for a growable one before adding. A
     * non-empty list from setDependentFields or the copy constructor is added to in place, so
     * everyone sharing it sees the change.
     */
    public void addDependentField(Integer id){
        if(dependentFields.isEmpty()){
            dependentFields = new ArrayList<Integer>(2);
        }
        dependentFields.add(id);
    }

    public void setDependentFromFullList(List<CField> fields) {
        this.dependentFromFullList = fields;
    }

    /**
     * Calls equals on the stored alias, so it needs a non-null alias; a null argument simply gives
     * false.
     */
    public boolean is(String alias) {
        return getAlias().equals(alias);
    }

    public boolean isComment() {
        return comment;
    }

    public void setComment(boolean comment) {
        this.comment = comment;
    }

    public boolean isPhoto() {
        return photo;
    }

    public void setPhoto(boolean photo) {
        this.photo = photo;
    }

    public boolean isAutoDeletePhoto() {
        return autoDeletePhoto;
    }

    public void setAutoDeletePhoto(boolean autoDeletePhoto) {
        this.autoDeletePhoto = autoDeletePhoto;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public boolean isAudit() {
        return audit;
    }

    public void setAudit(boolean audit) {
        this.audit = audit;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public void setFieldOptions(String fieldOptions) {
        this.fieldOptions = fieldOptions;
    }

    public String getFieldOptions() {
        return fieldOptions;
    }

    public void setLabel(String label){
        this.label = label;
    }

    public String getLabel(){
        return label;
    }

    /**
     * True for any of the three sys_position aliases.
     */
    public boolean isSysPositionField() {
        return isSysPositionLatitudeField()
                || isSysPositionLongitudeField()
                || isSysPositionAltitudeField();
    }

    public boolean isSysPositionLatitudeField() {
        return ALIAS_FIELD_SYS_POSITION_LATITUDE.equals(alias);
    }

    public boolean isSysPositionLongitudeField() {
        return ALIAS_FIELD_SYS_POSITION_LONGITUDE.equals(alias);
    }

    public boolean isSysPositionAltitudeField() {
        return ALIAS_FIELD_SYS_POSITION_ALTITUDE.equals(alias);
    }

    public boolean isCreatedAtField() {
        return ALIAS_FIELD_CREATED_AT.equals(alias);
    }

    public boolean isCreatedByField() {
        return ALIAS_FIELD_CREATED_BY.equals(alias);
    }

    public boolean isParentFieldIdField() {
        return ALIAS_FIELD_PARENT_FIELD_ID.equals(alias);
    }

    public List<Integer> getActionIds() {
        return actionIds;
    }

    public void setActionIds(List<Integer> actionIds) {
        this.actionIds = actionIds;
    }

    public void setListenManualChanges(boolean listenManualChanges) {
        this.listenManualChanges = listenManualChanges;
    }

    public boolean isManuallyChangedVisibility() {
        return manuallyChangedVisibility;
    }

    public boolean isManuallyChangedMandatory() {
        return manuallyChangedMandatory;
    }

    public boolean isManuallyChangedReadonly() {
        return manuallyChangedReadonly;
    }

    /**
     * Shared, stateless comparator used by compareTo.
     */
    protected static final Comparator<String> STRING_ORDER = new StringComparator();

    // Orders symbols before digits before letters, then by char code, then by length.
    private static class StringComparator implements Comparator<String>, Serializable {
        /**
         * Example: "a1" and "a#" first differ at index 1, digit against symbol, so the method
         * returns 1-0=1 and "a1" sorts after. "ab" and "abc" match on every shared char and return
         * 2-3=-1. The digit and letter tests use Character, so non-ASCII digits and letters are
         * grouped too.
         */
        public int compare(String s1, String s2) {
            int len1 = s1.length(),
                    len2 = s2.length(),
                    lim = Math.min(len1, len2);

            int k = 0;
            while (k < lim) {
                char c1 = s1.charAt(k);
                char c2 = s2.charAt(k);
                if (c1 != c2) {

                    CharGroup cg1 = getCharGroupPosition(c1);
                    CharGroup cg2 = getCharGroupPosition(c2);
                    if (cg1 != cg2) {
                        // The ordinal difference is the group distance, from -2 to 2, given the
                        // enum order below.
                        return cg1.ordinal() - cg2.ordinal();
                    } else {
                        return c1 - c2;
                    }
                }
                k++;
            }
            return len1 - len2;
        }

        private CharGroup getCharGroupPosition(char c) {
            // Anything that is neither a digit nor a letter, including whitespace, falls into
            // Symbols.
            if (Character.isDigit(c)) {
                return CharGroup.Digit;
            } else if (Character.isLetter(c)) {
                return CharGroup.Letter;
            }
            return CharGroup.Symbols;
        }

        /**
         * Declaration order sets the sort order, so reordering these constants changes how strings
         * compare.
         */
        private enum CharGroup {
            Symbols,
            Digit,
            Letter
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads must follow the exact order writeExternal uses, superclass data first; adding a
        // field means changing both methods together.
        super.readExternal(in);
        alias = in.readUTF();
        requiredScript = in.readUTF();
        readOnlyScript = in.readUTF();
        hiddenScript = in.readUTF();
        cellEditScript = in.readUTF();
        defaultValueScript = in.readUTF();
        // Unchecked casts: whatever list object was written is returned as it is, with element
        // types unchecked.
        dependentFrom = (List<Integer>) in.readObject();
        actionIds = (List<Integer>) in.readObject();
        dependentFields = (List<Integer>) in.readObject();
        comment = in.readBoolean();
        photo = in.readBoolean();
        autoDeletePhoto = in.readBoolean();
        video = in.readBoolean();
        audit = in.readBoolean();
        hint = in.readUTF();
        system = in.readBoolean();
        // Mandatory, lock, hide, label, input state and the manual-change flags are not restored
        // here.
        fieldOptions = in.readUTF();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // writeUTF takes non-null strings; each one here starts as an empty string from its
        // initializer or the constructor.
        out.writeUTF(alias);
        out.writeUTF(requiredScript);
        out.writeUTF(readOnlyScript);
        out.writeUTF(hiddenScript);
        out.writeUTF(cellEditScript);
        out.writeUTF(defaultValueScript);
        out.writeObject(dependentFrom);
        out.writeObject(actionIds);
        out.writeObject(dependentFields);
        out.writeBoolean(comment);
        out.writeBoolean(photo);
        out.writeBoolean(autoDeletePhoto);
        out.writeBoolean(video);
        out.writeBoolean(audit);
        out.writeUTF(hint);
        out.writeBoolean(system);
        out.writeUTF(fieldOptions);
    }


    /**
     * The default-value script is not counted.
     */
    public boolean hasAnyScript() {
        return !readOnlyScript.isEmpty() || !hiddenScript.isEmpty()
                || !cellEditScript.isEmpty() || !requiredScript.isEmpty();
    }

    /**
     * Null becomes an empty string; compareTo relies on this.
     */
    public String getVisualValue() {
        return (value == null) ? "" : value;
    }

    public String getValueAsPartOfString() {
        // Passes a single quote as quoEscape to the subclass form.
        return getValueAsPartOfString("'");
    }

    public abstract String getValueAsPartOfString(String quoEscape);

    public String getInputText() {
        return inputText;
    }

    public void setInputText(String inputText) {
        this.inputText = inputText;
    }

    public String getInputError() {
        return inputError;
    }

    public void setInputError(String inputError) {
        this.inputError = inputError;
    }

    // Sets focus state to false, and clears out input text and input error.
    public void clearInputData() {
        setFocused(false);
        setInputText(null);
        setInputError(null);
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public int compareTo(final CField another) {
        // Empty display values sort first: "" against "5" gives -1, "5" against "" gives 1, and
        // two empties give 0. Otherwise STRING_ORDER decides, so "5" sorts before "a".
        String selfStr = getVisualValue();
        String anotherStr = another.getVisualValue();
        if (TextUtils.isEmpty(selfStr) && TextUtils.isEmpty(anotherStr)) {
            return 0;
        } else if (TextUtils.isEmpty(selfStr)) {
            return -1;
        } else if (TextUtils.isEmpty(anotherStr)) {
            return 1;
        }
        try {
            return STRING_ORDER.compare(selfStr, anotherStr);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * FieldSnapshot passes its Boolean fields here; the value is unboxed into the primitive field.
     */
    public void setAttachmentEnabled(Boolean isAttachmentEnabled) {
        attachmentEnabled = isAttachmentEnabled;
    }

    public boolean isAttachmentEnabled() {
        return attachmentEnabled;
    }

    public void setCommentEnabled(Boolean isCommentEnabled) {
        commentEnabled = isCommentEnabled;
    }

    public boolean isCommentEnabled() {
        return commentEnabled;
    }

}
