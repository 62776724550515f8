/*
 * Plugs custom UI rules into BaseCustomResourceProvider by supplying the CustomUIRule DAO, the
 * CO_UI_RULES command, and the CustomUIRule[] type the response is read into.
 */
package com.lanberix.streamline.co.providers;

import com.lanberix.common.injector.Global;
import com.lanberix.streamline.co_core.CustomUIRule;
import com.lanberix.streamline.core.db.CustomResourceDao;
import com.lanberix.streamline.net.NetCommands;

@Global
public class CustomUIRuleProvider extends BaseCustomResourceProvider<CustomUIRule> {

    @Override
    protected CustomResourceDao<CustomUIRule> getDao() {
        return dbManager.getDao(CustomUIRule.class);
    }

    @Override
    protected NetCommands getNetCommand() {
        return NetCommands.CO_UI_RULES;
    }

    @Override
    protected Class<CustomUIRule[]> getDeserializableType() {
        return CustomUIRule[].class;
    }
}
