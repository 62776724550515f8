/*
 * Head of a template: id, hash and type, stored in "templatebase" with id as the primary key and
 * exposed to Gson. Equality needs both id and hash, while hashCode uses only id, so equal objects
 * always hash alike. cloneHead reduces a Template to these three fields, and isEmpty treats a
 * missing id or hash as empty.
 */
package com.lanberix.streamline.core.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "templatebase")
public class TemplateBase implements Serializable {

    public static final String KEY_ID = "id";
    public static final String KEY_HASH = "hash";
    public static final String KEY_TYPE = "type";

    @Expose
    @SerializedName(TemplateBase.KEY_TYPE)
    @DatabaseField(columnName = TemplateBase.KEY_TYPE)
    protected String type;

    /**
     * Идентификатор шаблона
     */
    @Expose
    @SerializedName(TemplateBase.KEY_ID)
    @DatabaseField(columnName = TemplateBase.KEY_ID, generatedId = false, id = true)
    protected String id;

    /**
     * Хэш шаблона
     */
    @Expose
    @SerializedName(TemplateBase.KEY_HASH)
    @DatabaseField(columnName = TemplateBase.KEY_HASH)
    protected String hash;

    public TemplateBase(){
        // Empty strings instead of nulls keep equals and hashCode from dereferencing null, and
        // make isEmpty return true.
        this("", "");
    }

    public TemplateBase(String id, String hash){
        this.id = id;
        this.hash = hash;
        this.type = "";
    }

    /**
     * @return Идентификатор шаблона
     */
    public String getTemplateId() {
        return id;
    }

    /**
     * @return хэш шаблона
     */
    public String getHash() {
        return hash;
    }

    /**
     * Возвращает тип шаблона
     * @return тип шаблона
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Очистка {@link Template} от большого контента
     * @param source исходный тимплейт
     * @return обрезанній тимплейт
     */
    public static TemplateBase cloneHead(Template source){
        // Copies id, hash and type, without the content.
        TemplateBase head = new TemplateBase(source.id, source.hash);
        // Type is copied separately because the two-argument constructor resets it to "".
        head.type = source.type;
        return head;
    }

    public boolean isEmpty(){
        // TextUtils.isEmpty is true for both null and "".
        return TextUtils.isEmpty(id) || TextUtils.isEmpty(hash);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TemplateBase))
            return false;
        TemplateBase t = (TemplateBase) o;
        // Relies on this id and hash being non-null, which the constructors keep unless null is
        // passed in.
        return id.equals(t.getTemplateId()) && hash.equals(t.getHash());
    }

    @Override
    public int hashCode() {
        // Templates with the same id but different hashes share a hash code but stay unequal.
        return id.hashCode();
    }

}
