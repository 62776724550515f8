/*
 * Wraps the product elements found under the JSON key "body"; the list stays null until Gson fills
 * it.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class InventoryOldProducts
{
    private static final String KEY_BODY = "body";

    @SerializedName( KEY_BODY )
    @Expose
    public ArrayList<InventoryOldProductElement> productElements;
}
