package com.lanberix.streamline.co_core.field;

import android.text.TextUtils;

import com.lanberix.streamline.co_core.ext.JournalMessage;
import com.lanberix.streamline.utils.Converter;

/**
 * Stores information about field that can contains only journal value.\n
 * Default value for this field is JSON string of {@link JournalMessage}.
 *
 * @see JournalMessage
 * @see CField
 */
public class CFJournal extends CField {

    /**
     * Default constructor
     */
    public CFJournal() {
        super();
    }

    /**
     * Copy constructor
     *
     * @param cField
     *         - parent object
     */
    public CFJournal(CField cField) {
        super(cField);
    }

    /**
     * Getter
     *
     * @return {@link CFType#JOURNAL}
     */
    @Override
    public CFType getType() {
        return CFType.JOURNAL;
    }

    /**
     * Shows the raw value, or an empty string when it is null.
     */
    @Override
    public String getVisualValue() {
        return this.value == null ? "" : this.value;
    }

    /**
     * Getter
     *
     * @return text of {@link JournalMessage}
     */
    public String getLastValue() {
        JournalMessage journalMessage;
        // Returns null when there is no default. Otherwise returns the text of the JournalMessage
        // parsed from it.
        if (!TextUtils.isEmpty(this.defaultValue)) {
            journalMessage = Converter.fromJSON(JournalMessage.class, this.defaultValue);
            return journalMessage.text;
        }
        return null;
    }

    @Override
    public CField clone() throws CloneNotSupportedException {
        return new CFJournal(this);
    }

    @Override
    public Object getValueBySpecifyType() {
        return this.value;
    }

    /**
     * An empty value yields the unquoted word null. Any other value is wrapped, with backslashes
     * and quote characters inside it escaped; for example, abc with ' gives 'abc'.
     */
    @Override
    public String getValueAsPartOfString(String quoteCharacter) {
        Object specifiedValue = getValueBySpecifyType();
        return (specifiedValue == null || TextUtils.isEmpty(specifiedValue.toString()))
               ? "null"
               : String.format("%s%s%s", quoteCharacter, escapeQuoted(specifiedValue.toString(), quoteCharacter), quoteCharacter);
    }

    private static String escapeQuoted(String text, String quoteCharacter) {
        if (TextUtils.isEmpty(quoteCharacter)) {
            return text;
        }
        return text.replace("\\", "\\\\").replace(quoteCharacter, "\\" + quoteCharacter);
    }

    @Override
    public String getValueForJSScript() {
        return getValueAsPartOfString();
    }

    /**
     * Also counts a value as empty when isOnlySpaces accepts it.
     */
    @Override
    public boolean isEmpty() {
        return TextUtils.isEmpty(this.value) || isOnlySpaces(this.value);
    }
}
