/*
 * Initializes logo handling and returns the partner and customer logo file names.
 */
package com.lanberix.streamline.core.controller;

public interface LogoProvider {

    /**
     * Initializes logo provider
     */
    void init();

    String getPartnerLogoFileName();

    String getCustomerLogoFileName();
}
