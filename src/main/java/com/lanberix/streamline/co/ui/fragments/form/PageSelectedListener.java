/*
 * Callbacks a paged form view sends on page selection, drag start and idle.
 */
package com.lanberix.streamline.co.ui.fragments.form;

public interface PageSelectedListener {

    void onMadeIdle();

    void onPageSelected(int position);

    void onStartDragging();

}
