/*
 * Host callback that picks a location, starting from given defaults.
 */
package com.lanberix.streamline.js.wrapper;

public interface AskActualCoordinatesWrapper{
    JSPickLocationResult askActualCoordinates(double defaultLatitude,double defaultLongitude,String defaultMessage);
}
