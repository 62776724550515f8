/*
 * Report submission parameters: event, site and activity ids, the compilation reference, start
 * time, the location where filling ended, the filled FlexDynamic values and a wrong-location
 * marker. Gson maps each field to its JSON key. writeExternal and readExternal give a binary form
 * in which both methods must keep the same field order.
 */
package com.lanberix.streamline.core.json.parameters.event;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.json.parameters.BaseRequestParameters;
import com.lanberix.streamline.core.model.LocationPoint;
import com.lanberix.streamline.core.model.flex.FlexDynamic;
import com.lanberix.streamline.core.model.flex.attrib.WrongLocation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Date;

/**
 * Класс описывает параметры, для отправки отчета
 * Содержит в себе все вспомогательные данные для идентификации запроса
 */
public class CreateReportParameters extends BaseRequestParameters implements Externalizable {

    public static final String KEY_COMPILATION = "compilation";

    public static final String KEY_EVENT_ID = "event_id";

    public static final String KEY_ACTIVITY_ID = "activity_id";

    public static final String KEY_DATA = "data";

    public static final String KEY_SITE_ID = "site_id";

    public static final String KEY_WRONG_LOCATION = "wrong_location";

    @SerializedName(KEY_EVENT_ID)
    @Expose
    public Integer eventID;

    @SerializedName(KEY_SITE_ID)
    @Expose
    public Integer siteID;


    @SerializedName(KEY_ACTIVITY_ID)
    @Expose
    public Integer activityID;

    @SerializedName(KEY_COMPILATION)
    @Expose
    public CompilationParameters compilation;

    @SerializedName("started_at")
    @Expose
    public Date startedAt;

    @SerializedName("end_fill_location")
    @Expose
    public LocationPoint completeEventFillPoint;

    @SerializedName(KEY_DATA)
    @Expose
    public ArrayList<FlexDynamic> dynamics;

    @SerializedName(KEY_WRONG_LOCATION)
    @Expose
    public WrongLocation wrongLocation;

    public CreateReportParameters ()
    {
    }

    @Override
    public int hashCode ()
    {
        // The hash equals the event id, so all reports for one event hash alike. eventID must be
        // non-null here because it is unboxed.
        return eventID;
    }

    @Override
    public void writeExternal (ObjectOutput out) throws IOException
    {
        // eventID and activityID are unboxed into plain ints and must be non-null. siteID goes
        // through writeObject and may be null.
        out.writeInt (eventID);
        out.writeObject (siteID);
        out.writeInt (activityID);

        // Nested objects go through writeObject, so each of their classes must itself be
        // Serializable or Externalizable.
        out.writeObject (compilation);

        out.writeObject (startedAt);
        out.writeObject (completeEventFillPoint);
        out.writeObject (dynamics);
        out.writeObject (wrongLocation);
    }

    @Override
    public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException
    {
        // Each read mirrors the matching write in writeExternal. Reordering either side, or
        // reading an object where an int was written, corrupts every later field.
        eventID = in.readInt ();
        siteID = (Integer) in.readObject ();
        activityID = in.readInt ();

        compilation = (CompilationParameters) in.readObject ();

        startedAt = (Date) in.readObject ();
        completeEventFillPoint = (LocationPoint) in.readObject ();
        // The cast is unchecked: the stream holds a raw ArrayList, so a wrong element type only
        // shows up when an element is used.
        dynamics = (ArrayList<FlexDynamic>) in.readObject ();
        wrongLocation = (WrongLocation) in.readObject ();
    }
}
