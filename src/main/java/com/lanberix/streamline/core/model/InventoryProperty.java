/*
 * Holds the changed dynamic parameters of one object, keyed by its object id, and is externalized
 * when stored inside an Inventory's serialized column. Only the compilation head's id survives the
 * round trip.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.model.flex.FlexDynamic;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Represents compilation element object properties.
 */
public class InventoryProperty implements Externalizable
{
    public static final String KEY_OBJECT_ID         = "object_id";
    public static final String KEY_DYNAMIC_CHANGED   = "dynamic_changed";
    public static final String KEY_COMPILATION       = "compilation";

    @SerializedName( KEY_OBJECT_ID )
    @Expose
    protected String                              objectID;
    @SerializedName( KEY_DYNAMIC_CHANGED )
    @Expose
    protected ArrayList<FlexDynamic>              propertiesParameter
            = new ArrayList<>();
    @SerializedName( KEY_COMPILATION )
    @Expose
    protected CompilationHead                     compilationHead;
    /**
     * Held softly, so the garbage collector may clear it under memory pressure and getTemplate
     * then returns null. It is not externalized, so after a read it must be set again through
     * setTemplate before getTemplate is called.
     */
    protected SoftReference<Template>             template;

    public InventoryProperty ()
    {
    }

    public void setObjectID ( String objectID )
    {
        this.objectID = objectID;
    }

    public void setCompilationHead ( CompilationHead compilationHead )
    {
        this.compilationHead = compilationHead;
    }

    public void setTemplate ( Template template )
    {
        this.template = new SoftReference<>( template );
    }

    public Template getTemplate ()
    {
        return template.get();
    }

    public String getObjectID ()
    {
        return objectID;
    }

    public CompilationHead getCompilationHead ()
    {
        return compilationHead;
    }

    public ArrayList<FlexDynamic> getPropertiesParameter ()
    {
        return propertiesParameter;
    }

    @Override
    public void writeExternal ( ObjectOutput out ) throws IOException
    {
        // The order objectID, compilation id, parameter list must match readExternal; objectID and
        // compilationHead must be non-null.
        out.writeUTF( objectID );
        out.writeInt( compilationHead.getId() );
        out.writeObject( propertiesParameter );
    }

    @Override
    public void readExternal ( ObjectInput in )
            throws IOException, ClassNotFoundException
    {
        objectID = in.readUTF();
        compilationHead = new CompilationHead();
        compilationHead.setId( in.readInt() );
        propertiesParameter = new ArrayList<>();
        // The object read must be a non-null collection of FlexDynamic, because addAll is called
        // on it directly.
        propertiesParameter.addAll( (Collection<? extends FlexDynamic>) in.readObject() );
    }
}
