/*
 * Marker contract whose only members are the inherited restoreState and saveState.
 */
package com.lanberix.streamline.core.controller;

import com.lanberix.streamline.core.StateControllable;

public interface CustomFieldsProvider extends StateControllable {
}
