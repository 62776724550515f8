/*
 * Holds a checklist's structure and values strings together with a CountDownLatch, as public
 * fields the constructor stores unchanged.
 */
package com.lanberix.streamline.co.ui.fragments.form;

import java.util.concurrent.CountDownLatch;

public class CoreInventoryChecklistData {

    public String structure;
    public String values;
    public CountDownLatch latch;

    public CoreInventoryChecklistData(String structure, String values, CountDownLatch latch) {
        this.structure = structure;
        this.values = values;
        this.latch = latch;
    }
}
