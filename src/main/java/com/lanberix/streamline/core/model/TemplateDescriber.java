/*
 * Read-only counts and percentages of filled template objects, overall and for mandatory ones;
 * Serializable so a result can be stored.
 */
package com.lanberix.streamline.core.model;

import java.io.Serializable;

/**
 * Сведения о заполненности объектов шаблона
 */

public interface TemplateDescriber extends Serializable {
    int mandatoryAllCount();
    int mandatoryFilledCount();
    int allCount();
    int allFilledCount();
    boolean isComplete();
    int mandatoryPercentage();
    int mandatoryCompletedPercentage();
    int percentCompleted();
    boolean isEmpty();
}
