/*
 * Checks instances against the filter of a single custom view. The filter is looked up once in the
 * constructor: it is refreshed through the provider from the database, then fetched by server,
 * object id and filter id. If the view has no filter, or the lookup fails, a new CustomFilter is
 * used instead. A null filter or an empty condition marks the selector as unfiltered, so isInView
 * then accepts every instance without evaluating anything.
 */
package com.lanberix.streamline.co.visitors;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co.providers.CustomFilterProvider;
import com.lanberix.streamline.co.utils.CustomFilterHelper;
import com.lanberix.streamline.co_core.CustomFilter;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.Logger;

public class FilteredInstancesSelectorImpl implements FilteredInstancesSelector {
    private static final Logger log = LoggerFactory.getLogger(FilteredInstancesSelectorImpl.class);

    private CustomObject customObject;
    private CustomView customView;
    private CustomFilter customFilter;
    private boolean withoutFilter;
    private String server;

    public FilteredInstancesSelectorImpl(String server, CustomObject customObject, CustomView customView,
                                         CustomFilterProvider filterProvider) {
        this.server = server;
        this.customObject = customObject;
        this.customView = customView;
        // getFilter reads customView, server and customObject, so those fields have to be assigned
        // before this call.
        customFilter = getFilter(filterProvider);
        // The provider's result may be null, and that case is treated the same as an empty
        // condition.
        withoutFilter = (customFilter == null || customFilter.condition == null || customFilter.condition.isEmpty());
    }

    @Override
    public boolean isInView(CustomInstance instance) throws StatusException {
        // When withoutFilter is true the filter is never evaluated, so no StatusException can come
        // from this call.
        return withoutFilter || CustomFilterHelper.matchesFilter(server, customObject, customFilter, instance);
    }

    private CustomFilter getFilter(CustomFilterProvider provider) {
        try {
            if (customView.filter == null) {
                return new CustomFilter();
            }
            // The filter is refreshed first, and only then read back from the provider.
            provider.refreshFromDB(customView.filter);
            int filter_id = customView.filter.getId();
            return (CustomFilter) provider.getResource(server, customObject.getId(), filter_id);
        } catch (StatusException e) {
            // The error is logged and not rethrown, so building the selector still succeeds.
            log.toError(e);
            return new CustomFilter();
        }
    }
}
