/*
 * Holds a site ID and its list of custom object headers. Gson fills it from the site_id and
 * custom_objects JSON keys, and Java serialization restores it through readExternal and
 * writeExternal, which must handle the two fields in the same order. getJobCount adds up the count
 * of every view header under every object header.
 */
package com.lanberix.streamline.co_core.near;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.co_core.CustomViewHeader;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

public class NearCustomJobHeader implements Externalizable {

    public static final String KEY_SITE_ID = "site_id";
    public static final String KEY_CO_LIST = "custom_objects";
    @SerializedName(KEY_SITE_ID)
    @Expose
    private int siteID;
    @SerializedName(KEY_CO_LIST)
    @Expose
    private List<NearCustomObjectHeader> nearJobs;

    public int getSiteID() {
        return siteID;
    }

    public List<NearCustomObjectHeader> getNearJobs() {
        return nearJobs;
    }

    /**
     * Adds count over all views of all objects. For example, one object with views counting 3 and
     * 4 and another with a view counting 5 give 12. A null nearJobs list or a null view list
     * throws NullPointerException during iteration.
     */
    public int getJobCount() {
        int count = 0;
        for (NearCustomObjectHeader coHeader : getNearJobs()) {
            for (CustomViewHeader viewHeader : coHeader.getViewHeaders()) {
                count += viewHeader.count;
            }
        }

        return count;
    }

    /**
     * Externalizable needs a public no-argument constructor, because deserialization creates the
     * instance first and then calls readExternal on it.
     */
    public NearCustomJobHeader() {

    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Reads siteID first and then the list, in the order writeExternal writes them; any other
        // order would misread the stream.
        siteID = input.readInt();
        nearJobs = (List<NearCustomObjectHeader>) input.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeInt(siteID);
        output.writeObject(nearJobs);
    }

}
