/*
 * Declares operations that apply new instances and deleted instance ids to the view headers of a
 * custom object on a server. Two overloads of updateByNewInstancesAndSave carry a notify flag,
 * while updateByNewInstances works on one given header and declares StatusException.
 */
package com.lanberix.streamline.co.delegates;

import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomViewHeader;
import com.lanberix.streamline.core.exception.StatusException;

import java.util.List;

public interface ViewHeadersUpdater {

    /**
     * Receives the new instances and the ids of deleted instances with a notify flag; it declares
     * no checked exception.
     */
    void updateByNewInstancesAndSave(final String server,
                                     final CustomObject customObject,
                                     final List<CustomInstance> instances,
                                     final List<Integer> deletedInstances,
                                     final boolean notify);

    /**
     * Takes the specific header to change, and callers must handle the StatusException it
     * declares.
     */
    void updateByNewInstances(final String server,
                              final CustomObject customObject,
                              final CustomViewHeader viewHeader,
                              final List<CustomInstance> instances,
                              final List<Integer> deletedInstances) throws StatusException;

    /**
     * Overload of the first method that takes an int view id instead of an id list.
     */
    void updateByNewInstancesAndSave(final String server,
                                     final CustomObject customObject,
                                     final List<CustomInstance> instances,
                                     int viewId,
                                     final boolean notify);

}
