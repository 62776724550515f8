/*
 * Plain text field. Its value is the raw string, rendered as a quoted, JS-escaped literal, and
 * ordered by the shared STRING_ORDER comparator. It adds a length limit, signature, barcode and
 * geosearch flags, and a geosearch result. These are serialized after the superclass's data and
 * copied by clone.
 */
package com.lanberix.streamline.co_core.field;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.utils.StringUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CFText extends CField {

    public static final String KEY_MAX_LENGTH = "max_length";
    public static final String KEY_SIGNATURE = "signature";
    public static final String KEY_BARCODE = "barcode";
    public static final String KEY_GEOSEARCH = "geosearch";
    public static final String KEY_GEOSEARCH_RESULT = "geosearch_result";

    @Expose
    @SerializedName(KEY_MAX_LENGTH)
    protected int maxLength = Integer.MAX_VALUE;

    @Expose
    @SerializedName(KEY_SIGNATURE)
    protected boolean signature;

    @Expose
    @SerializedName(KEY_BARCODE)
    protected boolean barcode;

    @Expose
    @SerializedName(KEY_GEOSEARCH)
    protected boolean geoSearch;

    @Expose
    @SerializedName(KEY_GEOSEARCH_RESULT)
    protected String geoSearchResult = "";

    public CFText() {
        super();
    }

    public CFText(final CField toClone) {
        super(toClone);
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(final int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isSignature() {
        return signature;
    }

    public void setSignature(final boolean signature) {
        this.signature = signature;
    }

    public boolean isBarcode() {
        return barcode;
    }

    public void setBarcode(final boolean barcode) {
        this.barcode = barcode;
    }

    public boolean isGeoSearch() {
        return geoSearch;
    }

    public void setGeoSearch(final boolean geoSearch) {
        this.geoSearch = geoSearch;
    }

    public String getGeoSearchResult() {
        return geoSearchResult;
    }

    public void setGeoSearchResult(final String geoSearchResult) {
        this.geoSearchResult = geoSearchResult;
    }

    @Override
    public CFType getType() {
        return CFType.TEXT;
    }

    @Override
    public void writeExternal(final ObjectOutput objectOutput) throws IOException {
        // The order is superclass, maxLength, signature, barcode, geoSearch, geoSearchResult, and
        // readExternal consumes fields in the same order.
        super.writeExternal(objectOutput);

        objectOutput.writeInt(maxLength);
        objectOutput.writeBoolean(signature);
        objectOutput.writeBoolean(barcode);
        objectOutput.writeBoolean(geoSearch);
        objectOutput.writeUTF(geoSearchResult);
    }

    @Override
    public void readExternal(final ObjectInput objectInput) throws IOException, ClassNotFoundException {
        super.readExternal(objectInput);

        maxLength = objectInput.readInt();
        signature = objectInput.readBoolean();
        barcode = objectInput.readBoolean();
        geoSearch = objectInput.readBoolean();
        geoSearchResult = objectInput.readUTF();
    }

    @Override
    public CField clone() throws CloneNotSupportedException {
        // On top of what the copy constructor carries, clone explicitly copies this class's fields
        // plus the photo, video, comment and system flags through their setters.
        final CFText cfText = new CFText(this);

        cfText.setMaxLength(maxLength);
        cfText.setPhoto(isPhoto());
        cfText.setVideo(isVideo());
        cfText.setComment(isComment());
        cfText.setSignature(isSignature());
        cfText.setBarcode(isBarcode());
        cfText.setGeoSearch(isGeoSearch());
        cfText.setGeoSearchResult(getGeoSearchResult());
        cfText.setSystem(isSystem());

        return cfText;
    }

    @Override
    public Object getValueBySpecifyType() {
        // Returns the raw string, which can be null.
        return value;
    }

    @Override
    public String getValueAsPartOfString(final String quoteCharacter) {
        final Object specifiedValue = getValueBySpecifyType();
        // A null value yields the unquoted word null. Otherwise the escaped text is wrapped in
        // quoteCharacter, so abc with ' gives 'abc'.
        if (specifiedValue == null) {
            return "null";
        }
        return String.format("%s%s%s", quoteCharacter, StringUtils.escapeForJS(specifiedValue.toString()), quoteCharacter);
    }

    @Override
    public String getValueForJSScript() {
        return getValueAsPartOfString();
    }

    @Override
    public int compareTo(final CField cField) {
        // Both values must be Strings. A ClassCastException, or any exception from the comparator,
        // makes the two fields compare as equal.
        try {
            final String valR = (String) cField.getValueBySpecifyType();
            final String valL = (String) getValueBySpecifyType();
            return STRING_ORDER.compare(valL, valR);
        } catch (final Exception e) {
            return 0;
        }
    }
}
