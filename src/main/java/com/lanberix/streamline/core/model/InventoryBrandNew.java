/*
 * Describes a unit type that can be added to an inventory. Gson reads it from JSON, and Java
 * externalization writes it when an Inventory row stores it in a serialized column. writeExternal
 * and readExternal must keep the same field order. Of the compilation head, only its id survives
 * the round trip.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InventoryBrandNew implements Externalizable
{
    public static final String KEY_COMPILATION   = "compilation";
    public static final String KEY_ID            = "id";
    public static final String KEY_NAME          = "name";
    public static final String KEY_ADDITIONAL_INF = "additional";
    public static final String KEY_PROPERTIES    = "properties";

    @SerializedName( KEY_COMPILATION )
    @Expose
    protected CompilationHead                     compilationHead;
    @SerializedName( KEY_ID )
    @Expose
    protected String                              id;
    @SerializedName( KEY_NAME )
    @Expose
    protected String                              name;
    @SerializedName( KEY_ADDITIONAL_INF )
    @Expose
    protected HashMap<String, String>             additional;
    @SerializedName( KEY_PROPERTIES )
    @Expose
    protected ArrayList<InventoryProperty> properties;

    /**
     * Externalizable requires a public no-argument constructor to create the instance before
     * readExternal fills it.
     */
    public InventoryBrandNew ()
    {
    }

    public CompilationHead getCompilationHead ()
    {
        return compilationHead;
    }

    public HashMap<String, String> getAdditional ()
    {
        return additional;
    }

    public String getName ()
    {
        return name;
    }

    public ArrayList<InventoryProperty> getProperties ()
    {
        return properties;
    }

    public void setProperties ( ArrayList<InventoryProperty> properties )
    {
        this.properties = properties;
    }

    public void setId ( String id )
    {
        this.id = id;
    }

    public void setName ( String name )
    {
        this.name = name;
    }

    public void setAdditional ( HashMap<String, String> additional )
    {
        this.additional = additional;
    }

    @Override
    public String toString ()
    {
        return "InventoryBrandNew{" +
                "id='" + id + '\'' +
                ", compilationHead=" + compilationHead +
                ", name='" + name + '\'' +
                ", additional=" + additional +
                ", properties=" + properties +
                '}';
    }

    @Override
    public void writeExternal ( ObjectOutput out ) throws IOException
    {
        // Writes id, compilation id, name, additional and properties in this order. id, name and
        // compilationHead must be non-null, since writeUTF rejects null and getId is called on the
        // head.
        out.writeUTF( id );
        out.writeInt( compilationHead.getId() );
        out.writeUTF( name );
        out.writeObject( additional );
        out.writeObject( properties );
    }

    @Override
    public void readExternal ( ObjectInput in )
            throws IOException, ClassNotFoundException
    {
        id = in.readUTF();
        // Only the id is restored, into a fresh CompilationHead; its other fields stay at their
        // defaults.
        compilationHead = new CompilationHead();
        compilationHead.setId( in.readInt() );
        name = in.readUTF();
        // Fresh collections are filled from what was read, so a map or list written as null comes
        // back empty rather than null.
        additional = new HashMap<>();
        Map<String, String> readAdditional = (Map<String, String>) in.readObject();
        if ( readAdditional != null ) additional.putAll( readAdditional );
        properties = new ArrayList<>();
        List<InventoryProperty> readProperties = (List<InventoryProperty>) in.readObject();
        if ( readProperties != null ) properties.addAll( readProperties );
    }
}
