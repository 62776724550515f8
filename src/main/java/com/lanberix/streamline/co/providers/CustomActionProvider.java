/*
 * Binds the generic resource provider to CustomAction by supplying the matching DAO, the
 * CO_ACTIONS network command and the array class given as the deserialization target.
 */
package com.lanberix.streamline.co.providers;

import com.lanberix.common.injector.Global;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.core.db.CustomResourceDao;
import com.lanberix.streamline.net.NetCommands;

@Global
public class CustomActionProvider extends BaseCustomResourceProvider<CustomAction> {
    @Override
    protected CustomResourceDao<CustomAction> getDao() {
        return dbManager.getDao(CustomAction.class);
    }

    @Override
    protected NetCommands getNetCommand() {
        return NetCommands.CO_ACTIONS;
    }

    @Override
    protected Class<CustomAction[]> getDeserializableType() {
        return CustomAction[].class;
    }
}
