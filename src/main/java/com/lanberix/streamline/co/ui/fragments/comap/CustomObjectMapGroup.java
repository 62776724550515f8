/*
 * A named, ordered group of map layers that Gson reads from "group", "order" and "items". Through
 * Externalizable it writes the name, the order and then the layer list, and readExternal reads
 * them back in that order. writeExternal turns a null name into "" and null layers into an empty
 * list, so layers is never null after a round trip. addLayer creates the list the first time a
 * layer is added.
 */
package com.lanberix.streamline.co.ui.fragments.comap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class CustomObjectMapGroup implements Externalizable {

    @SerializedName("group")
    @Expose
    private String name;
    @SerializedName("order")
    @Expose
    private int order;
    @SerializedName("items")
    @Expose
    private ArrayList<CustomObjectMapLayer> layers;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getOrder() {
        return this.order;
    }

    public void setLayers(ArrayList<CustomObjectMapLayer> layers) {
        this.layers = layers;
    }


    public ArrayList<CustomObjectMapLayer> getLayers() {
        return this.layers;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF((name == null) ? "" : name);
        out.writeInt(order);
        // Java serialization writes every layer in the list, so each CustomObjectMapLayer must be
        // serializable or NotSerializableException is thrown.
        out.writeObject((layers == null) ? new ArrayList<>(0) : layers);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        name = in.readUTF();
        order = in.readInt();
        // The unchecked cast does not check element types; a stream written by writeExternal holds
        // a list here.
        layers = (ArrayList<CustomObjectMapLayer>)in.readObject();
    }

    public void addLayer(CustomObjectMapLayer layer) {
        if (layers == null) {
            // The capacity of 3 is only a starting size; the list grows as needed.
            layers = new ArrayList<>(3);
        }
        layers.add(layer);
    }
}
