/*
 * Copies a Position into public fields that scripts can read, rounding accuracy to the nearest
 * integer. The type is "gps" when the provider equals gps ignoring case, "gls" for any other
 * non-empty provider, and "manual" when the provider is null or empty.
 */
package com.lanberix.streamline.js.wrapper;

import android.text.TextUtils;

import com.lanberix.streamline.domain.entity.serialized.Position;

public class JSLocationWrapper{
    public double latitude;
    public double longitude;
    public double altitude;
    public int accuracy;
    public String type;

    public JSLocationWrapper(Position position){
        this.latitude=position.getLatitude();
        this.longitude=position.getLongitude();
        this.altitude=position.getAltitude();
        this.accuracy=Math.round(position.getAccuracy());
        String provider=position.getProvider();
        if(!TextUtils.isEmpty(provider)){
            this.type=!(provider.equalsIgnoreCase("gps"))?"gls":"gps";
        }else{
            this.type="manual";
        }
    }
}
