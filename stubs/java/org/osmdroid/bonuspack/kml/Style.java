// Stand-in for osmdroid bonuspack's org.osmdroid.bonuspack.kml.Style (bonuspack is served by no
// registry here). The app passes no KML style to buildOverlay (it styles through a
// KmlFeature.Styler), so this holds nothing.
package org.osmdroid.bonuspack.kml;

public class Style {
}
