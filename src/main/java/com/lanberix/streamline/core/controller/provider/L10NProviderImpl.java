/*
 * Looks up localized strings in Android resources loaded for a language chosen at runtime.
 * setLanguage builds those resources and must run before the other lookups, because resources
 * stays null until then.
 */
package com.lanberix.streamline.core.controller.provider;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.Global;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.utils.Converter;

import java.util.Locale;

@Global
public class L10NProviderImpl implements L10NProvider {

    public static final String DEFAULT_STRING = "default_string";
    private static final Logger log = LoggerFactory.getLogger(L10NProviderImpl.class);

    @Dependency
    protected Context context;

    private Resources resources;

    @Override
    public String getStringFor(int id) {
        // Before setLanguage is called this returns an empty string instead of throwing.
        if (resources == null)
            return "";
        return resources.getString(id);
    }

    @Override
    public String getStringFor(String name) {
        String packageName = context.getPackageName();
        int resId = resources.getIdentifier(name, "string", packageName);
        // getIdentifier returns 0 when no string resource has that name, and the DEFAULT_STRING
        // constant is returned in that case.
        if(resId == 0) return DEFAULT_STRING;
        return resources.getString(resId);
    }

    @Override
    public String getLocaleNameByLanguage(String language) {
        return Converter.getLocaleNameByLanguage(language);
    }

    @Override
    public void setLanguage(String language) {
        log.toTrace(String.format("Set language to L10N: %s", language));
        resources = getResources(language);
    }

    @Override
    public String getCurrentLocaleName() {
        return resources.getConfiguration().locale.getLanguage();
    }

    private Resources getResources(String language) {
        // Copies the app's configuration so the shared one is not changed, then creates a context
        // for the new locale and takes its resources.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(getLocaleNameByLanguage(language)));
        return context.createConfigurationContext(config).getResources();
    }
}
