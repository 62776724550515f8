/*
 * Adds a free-text reason, sent under "reason", to the parameters inherited from IDParameters.
 */
package com.lanberix.streamline.core.json.parameters.event;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.json.parameters.IDParameters;

public class EventUpdateParameters extends IDParameters {

    @SerializedName("reason")
    @Expose
    public String reason;

    @Override
    public int hashCode ()
    {
        // Adds the reason's hash to the inherited one, with a null reason counting as 0.
        return super.hashCode () + (reason == null ? 0 : reason.hashCode ());
    }
}
