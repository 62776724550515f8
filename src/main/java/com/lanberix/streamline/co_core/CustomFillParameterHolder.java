/*
 * Gives any object with an id and a list of CustomFillParameter a common interface.
 * CustomFillParameterHolderBasic is a plain implementation that keeps the list it is given rather
 * than copying it.
 */
package com.lanberix.streamline.co_core;

import java.util.ArrayList;
import java.util.List;

/**
 * Interface for objects that hold a list of {@link CustomFillParameter}.
 */
public interface CustomFillParameterHolder {

    int getID();
    List<CustomFillParameter> getFillParameters();
    /**
     * Accepts an ArrayList, although getFillParameters and the basic holder only expose it as a
     * List.
     */
    void setFillParameters(ArrayList<CustomFillParameter> fillParameters);

    class CustomFillParameterHolderBasic implements CustomFillParameterHolder {

        private int id;
        private List<CustomFillParameter> fillParameters;

        public CustomFillParameterHolderBasic(int id, List<CustomFillParameter> fillParameters) {

            this.id = id;
            this.fillParameters = fillParameters;
        }

        @Override
        public int getID() {
            return id;
        }

        @Override
        public List<CustomFillParameter> getFillParameters() {
            return fillParameters;
        }

        @Override
        public void setFillParameters(ArrayList<CustomFillParameter> fillParameters) {
            this.fillParameters = fillParameters;
        }
    }
}
