/*
 * Loads appearances through the shared resource provider and evaluates them against one instance.
 * Background rules are checked in list order by matching the instance against each rule's filter.
 * Titles come from the first text rule, rendered through the custom field provider. Both fall back
 * to a default: the appearance's default colour or an ID-based name.
 */
package com.lanberix.streamline.co.providers;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co.utils.CustomFilterHelper;
import com.lanberix.streamline.co_core.CustomFilter;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.ext.appearance.Appearance;
import com.lanberix.streamline.co_core.ext.appearance.AppearanceRule;
import com.lanberix.streamline.co_core.ext.appearance.AppearanceTextRule;
import com.lanberix.streamline.core.db.CustomResourceDao;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.net.NetCommands;

@Global
public class CustomAppearancesProviderImpl extends BaseCustomResourceProvider<Appearance> implements CustomAppearancesProvider {
    private static final Logger log = LoggerFactory.getLogger(CustomAppearancesProviderImpl.class);

    @Override
    protected CustomResourceDao<Appearance> getDao() {
        return dbManager.getDao(Appearance.class);
    }

    @Override
    protected NetCommands getNetCommand() {
        return NetCommands.CO_APPEARANCES;
    }

    @Override
    protected Class<Appearance[]> getDeserializableType() {
        return Appearance[].class;
    }

    @Override
    public String getBackgroundForInstance(String server, CustomObject co, int appearanceID, CustomInstance instance) {
        try {
            // A StatusException from the lookup is logged, and the method then returns null
            // instead of a colour.
            Appearance appearance = getResource(server, co.getId(), appearanceID);
            return getBackgroundForInstance(server, co, appearance, instance);
        } catch (StatusException e) {
            log.toError(e);
        }
        return null;
    }

    @Override
    public String getBackgroundForInstance(String server, CustomObject co, Appearance appearance, CustomInstance instance) {
        if (appearance.backgroundColorRules == null || appearance.backgroundColorRules.isEmpty()) {
            return appearance.defaultBackgroundColor;
        }
        // One filter object is reused, with its condition replaced before each match, so every
        // check sees only the current rule's condition.
        CustomFilter filter = new CustomFilter();
        for (AppearanceRule rule : appearance.backgroundColorRules) {
            try {
                filter.condition = rule.filter;
                // The first matching rule wins: with rules A (no match) then B (match), B's colour
                // is returned and later rules are never checked.
                if (CustomFilterHelper.matchesFilter(server, co, filter, instance))
                    return rule.color;
            } catch (StatusException e) {
                // A rule that fails to evaluate is logged and skipped rather than ending the
                // search.
                log.toError(e);
            }
        }

        return appearance.defaultBackgroundColor;
    }

    @Override
    public String getTitleForInstance(String server, CustomObject customObject, Appearance appearance, CustomInstance instance) {
        String defaultName = "ID: " + instance.getID();
        if (appearance.textRules == null || appearance.textRules.isEmpty()) {
            return defaultName;
        }

        // Only the first text rule is used; any further rules are ignored.
        AppearanceTextRule rule = appearance.textRules.get(0);

        CustomFieldProvider fieldProvider = DependencyInjector.getInstance(CustomFieldProviderImpl.class);
        if (customObject == null) {
            return defaultName;
        }
        String instanceName = fieldProvider.makeInstanceName(customObject, instance, rule.rowText);
        // A null name from the field provider falls back to the ID form, e.g. "ID: 42".
        return instanceName != null ? instanceName : defaultName;
    }
}
