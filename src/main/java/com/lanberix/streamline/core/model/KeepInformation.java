/*
 * Describes one pending change to an object (add, connect, delete or move) together with the ids
 * it involves. It is sent through Gson and passed between Android components as a Parcelable. The
 * change kind is stored as a string but set and read as an integer code, with setType and getType
 * as the two directions of that mapping.
 */
package com.lanberix.streamline.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.security.SecureRandom;

public class KeepInformation implements Parcelable
{
    public static final String KEY_TEMP_ID    = "temp_id";
    public static final String KEY_TYPE       = "type";
    public static final String KEY_OBJ_ID     = "obj_id";
    public static final String KEY_PLACE_ID   = "place_id";
    public static final String KEY_ASSET_ID   = "asset_id";
    public static final String KEY_SITE_ID    = "site_id";
    public static final String KEY_WITH_CHILD = "with_child";
    public static final String KEY_COMMENT    = "comment";

    @SerializedName( KEY_TEMP_ID )
    @Expose
    public int     tempID  = Math.abs( new SecureRandom().nextInt() );
    @SerializedName( KEY_TYPE )
    @Expose
    public String  type;
    @SerializedName( KEY_OBJ_ID )
    @Expose
    public String  objID;
    @SerializedName( KEY_PLACE_ID )
    @Expose
    public String  placeID;
    @SerializedName( KEY_ASSET_ID )
    @Expose
    public String  assetID;
    @SerializedName( KEY_SITE_ID )
    @Expose
    public String  siteID;
    @SerializedName( KEY_WITH_CHILD )
    @Expose
    public boolean withChild;
    @SerializedName( KEY_COMMENT )
    @Expose
    public String  comment;
    /**
     * These two fields have no Gson annotations and are not written to the parcel, so they come
     * back null after parcelling.
     */
    public String  serialNumber;
    public String  flexName;

    /**
     * Each constructor converts the integer code through setType, then fills the ids that kind of
     * change needs.
     */
    public KeepInformation ( int type, String objID )
    {
        setType( type );
        this.objID = objID;
    }

    public KeepInformation ( int type, String objID, String comment )
    {
        setType( type );
        this.objID = objID;
        this.comment = comment;
    }

    public KeepInformation ( int type, String objID, String placeID,
            String assetID )
    {
        setType( type );
        this.objID = objID;
        this.placeID = placeID;
        this.assetID = assetID;
    }

    /**
     * Told apart from the placeID/assetID overload only by its boolean last parameter.
     */
    public KeepInformation ( int type, String objID, String siteId,
            boolean withChild )
    {
        setType( type );
        this.objID = objID;
        this.siteID = siteId;
        this.withChild = withChild;
    }

    public KeepInformation ( Parcel in )
    {
        // Reads in the exact order writeToParcel writes: tempID, type, objID, placeID, assetID,
        // comment, siteID, then withChild as a byte.
        tempID = in.readInt();
        type = in.readString();
        objID = in.readString();
        placeID = in.readString();
        assetID = in.readString();
        comment = in.readString();
        siteID = in.readString();
        withChild = in.readByte() != 0;
    }

    public int getType ()
    {
        // Maps the stored string back to its code: add gives 2, delete 4, connect 8, move 16; any
        // other string throws IllegalArgumentException.
        if ( type.equals( "add" ) )
        {
            return 2;
        }
        else if ( type.equals( "connect" ) )
        {
            return 8;
        }
        else if ( type.equals( "delete" ) )
        {
            return 4;
        }
        else if ( type.equals( "move" ) )
        {
            return 16;
        }
        else
        {
            throw new IllegalArgumentException( "Unknown type" );
        }
    }

    private void setType ( int type )
    {
        // Inverse of getType; a code other than 2, 4, 8 or 16 matches no case and leaves type
        // unchanged.
        switch ( type )
        {
            case 2:
                this.type = "add";
                break;
            case 8:
                this.type = "connect";
                break;
            case 4:
                this.type = "delete";
                break;
            case 16:
                this.type = "move";
                break;
        }
    }

    @Override
    public int describeContents ()
    {
        return 0;
    }

    @Override
    public void writeToParcel ( Parcel dest, int flags )
    {
        dest.writeInt( tempID );
        dest.writeString( type );
        dest.writeString( objID );
        dest.writeString( placeID );
        dest.writeString( assetID );
        dest.writeString( comment );
        dest.writeString( siteID );
        // The boolean travels as byte 1 or 0 and is read back as true for any nonzero byte.
        dest.writeByte( (byte) ( withChild ? 1 : 0 ) );
    }

    public static final Creator CREATOR = new Creator()
    {
        @Override
        public KeepInformation createFromParcel ( Parcel in )
        {
            return new KeepInformation( in );
        }

        @Override
        public KeepInformation[] newArray ( int size )
        {
            return new KeepInformation[size];
        }
    };
}
