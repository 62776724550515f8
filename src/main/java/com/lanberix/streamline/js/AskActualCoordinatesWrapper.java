package com.lanberix.streamline.js;

/**
 * Interface for Js to present activity for overwriting position of campaign site.
 *
 */
public interface AskActualCoordinatesWrapper {
    /**
     * Present user with options to choose actual position of a point.
     *
     * @param x     In latitude
     * @param y     In longitude
     * @param label Label of the question
     * @return A <code>JSPickLocationResult</code> with the chosen location or the canceled flag.
     */
    JSPickLocationResult askActualCoordinates(double x, double y, String label);
}
