/*
 * Looks up localized strings by id or name, switches language by code and reports locale names.
 */
package com.lanberix.streamline.core.controller;

public interface L10NProvider {

    String getStringFor(int id);

    String getStringFor(String localizedValueName);

    void setLanguage(String languageCode);

    String getCurrentLocaleName();

    String getLocaleNameByLanguage(String language);
}
