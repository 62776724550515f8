/*
 * Binds the generic resource provider to CustomFilter, supplying its DAO, the CO_FILTERS network
 * command and the array class for deserialization; appearance matching builds the same
 * CustomFilter type for each rule.
 */
package com.lanberix.streamline.co.providers;

import com.lanberix.common.injector.Global;
import com.lanberix.streamline.co_core.CustomFilter;
import com.lanberix.streamline.core.db.CustomResourceDao;
import com.lanberix.streamline.net.NetCommands;

@Global
public class CustomFilterProvider extends BaseCustomResourceProvider<CustomFilter> {
    @Override
    protected CustomResourceDao<CustomFilter> getDao() {
        return dbManager.getDao(CustomFilter.class);
    }

    @Override
    protected NetCommands getNetCommand() {
        return NetCommands.CO_FILTERS;
    }

    @Override
    protected Class<CustomFilter[]> getDeserializableType() {
        return CustomFilter[].class;
    }
}
