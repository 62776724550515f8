/*
 * Plain mutable holder for a titled range: left and right values and a tick count, all listed by
 * toString.
 */
package com.lanberix.streamline.core.entity;

public class RangeDialogValue {
    public int left;
    public int right;
    public int tickCount;
    public String title;

    @Override
    public String toString() {
        return String.format("title '%s', left '%s', right '%s', ticks '%s'", title, left, right, tickCount);
    }
}
