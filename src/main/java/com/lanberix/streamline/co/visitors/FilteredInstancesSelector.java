/*
 * Decides whether a custom instance belongs to a view; the check may throw StatusException.
 */
package com.lanberix.streamline.co.visitors;

import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.core.exception.StatusException;

public interface FilteredInstancesSelector {
    boolean isInView(CustomInstance instance) throws StatusException;
}
