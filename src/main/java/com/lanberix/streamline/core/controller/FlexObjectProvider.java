/*
 * Declares one call returning the old values of a flex value for one object within a template; it
 * may fail with StatusException.
 */
package com.lanberix.streamline.core.controller;

import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.OldFlexValue;
import com.lanberix.streamline.core.model.Template;
import com.lanberix.streamline.core.model.flex.FlexValue;

import java.util.List;

public interface FlexObjectProvider {

    // FLEX OBJECT
    List<OldFlexValue> showHistoryForObject(FlexValue flexValue, int objectSystemId, Template template) throws StatusException;
}
