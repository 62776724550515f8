/*
 * Extends the generic resource contract for appearances with per-instance lookups of a background
 * colour and of a display title. The colour can be looked up by appearance ID or from an already
 * loaded Appearance.
 */
package com.lanberix.streamline.co.providers;

import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.ext.appearance.Appearance;

public interface CustomAppearancesProvider extends CustomResourceProvider<Appearance> {

    String getBackgroundForInstance(String server, CustomObject co, int appearanceID, CustomInstance instance);
    String getBackgroundForInstance(String server, CustomObject co, Appearance appearance, CustomInstance instance);
    String getTitleForInstance(String server, CustomObject customObject, Appearance appearance, CustomInstance customInstance);
}
