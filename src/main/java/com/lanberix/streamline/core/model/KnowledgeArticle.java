/*
 * Holds a knowledge article that Gson reads from JSON and ORMLite keeps in the "knowledgearticle"
 * table, linked to its owning User. Only id, name, updated_at and the user reference are columns.
 * Description, category id, top-ten value and keywords exist only in memory after parsing.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable( tableName = "knowledgearticle" )
public class KnowledgeArticle
{
    /**
     * Neither a column nor a JSON field; it changes only through setStored.
     */
    protected boolean isStored;
    @Expose
    @SerializedName( "id" )
    @DatabaseField( columnName = "id", id = true, generatedId = false )
    protected int     id;
    @Expose
    @SerializedName( "name" )
    @DatabaseField( columnName = "name" )
    protected String  name;
    @Expose
    @SerializedName( "updated_at" )
    @DatabaseField( columnName = "updated_at" )
    protected Date    updated;
    @Expose
    @SerializedName( "description" )
    protected String  description;
    @Expose
    @SerializedName( "knowledge_category_id" )
    protected int     knowledgeCategoryID;
    @Expose
    @SerializedName( "top_ten" )
    protected int     topTen;
    @Expose
    @SerializedName( "key_words" )
    protected String  keyWord;
    /**
     * Foreign and non-null, so ORMLite stores the user's id in this column, and a user must be set
     * before the row is inserted.
     */
    @DatabaseField( columnName = "user_id", canBeNull = false,
            foreign = true )
    protected User user;

    public int getId ()
    {
        return id;
    }

    public void setId ( int id )
    {
        this.id = id;
    }

    public String getName ()
    {
        return name;
    }

    public void setName ( String name )
    {
        this.name = name;
    }

    public Date getUpdated ()
    {
        return updated;
    }

    public void setUpdated ( Date updated )
    {
        this.updated = updated;
    }

    public String getDescription ()
    {
        return description;
    }

    public void setDescription ( String description )
    {
        this.description = description;
    }

    public int getKnowledgeCategoryID ()
    {
        return knowledgeCategoryID;
    }

    public void setKnowledgeCategoryID ( int knowledgeCategoryID )
    {
        this.knowledgeCategoryID = knowledgeCategoryID;
    }

    public String getKeyWord ()
    {
        return keyWord;
    }

    public void setKeyWord ( String keyWord )
    {
        this.keyWord = keyWord;
    }

    public int getTopTen ()
    {
        return topTen;
    }

    public void setTopTen ( int topTen )
    {
        this.topTen = topTen;
    }

    public User getUser ()
    {
        return user;
    }

    public void setUser ( User user )
    {
        this.user = user;
    }

    public boolean isStored ()
    {
        return isStored;
    }

    public void setStored ( boolean stored )
    {
        isStored = stored;
    }
}
