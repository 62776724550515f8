/*
 * Lists resource kinds, each with an order value; the values run from 0 to 13 and match each
 * constant's declaration position.
 */
package com.lanberix.streamline.core.entity;

public enum Resource {
    SETTINGS(0), SITES(1), ACTIVITIES(2), USERS(3), CHATS(4), INVENTORY(5), TT_TEMPLATES(6), CO_MODELS(7), CO_PRIVILEGES(8), CO_RECORDS(9), CO_JOURNALS(10), CO_RECORDS_CUSTOM_SYNC(11), TRANSLATIONS(12), GLOBAL_ACTIONS(13);

    private int order;

    Resource(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }

}
