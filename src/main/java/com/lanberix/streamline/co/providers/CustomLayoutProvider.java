/*
 * Binds the base resource provider to CustomLayout by supplying its DAO from dbManager, the
 * CO_LAYOUTS network command and the CustomLayout[] class returned by getDeserializableType.
 */
package com.lanberix.streamline.co.providers;

import com.lanberix.common.injector.Global;
import com.lanberix.streamline.co_core.CustomLayout;
import com.lanberix.streamline.core.db.CustomResourceDao;
import com.lanberix.streamline.net.NetCommands;

@Global
public class CustomLayoutProvider extends BaseCustomResourceProvider<CustomLayout> {
    @SuppressWarnings("unchecked")
    @Override
    protected CustomResourceDao<CustomLayout> getDao() {
        return dbManager.getDao(CustomLayout.class);
    }

    @Override
    protected NetCommands getNetCommand() {
        return NetCommands.CO_LAYOUTS;
    }

    @Override
    protected Class<CustomLayout[]> getDeserializableType() {
        return CustomLayout[].class;
    }
}
