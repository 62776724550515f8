/*
 * Serves custom views through BaseCustomResourceProvider, supplying the CustomView DAO, the
 * CO_VIEWS command and the response type. It sorts the views from getResources by order, then
 * name, and finds a single view by server, coID and alias in getView. The comparator is built
 * lazily, and its direction is fixed from ConfigHelper.getCoEngine() at first use.
 */
package com.lanberix.streamline.co.providers;

import com.lanberix.common.injector.Global;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.core.db.CustomResourceDao;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.net.NetCommands;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@Global
public class CustomViewProviderImpl extends BaseCustomResourceProvider<CustomView> implements CustomViewProvider {

    protected static final Logger log = LoggerFactory.getLogger(CustomViewProviderImpl.class);

    /**
     * Cached after the first call, so a later change in the engine value does not change the sort
     * direction.
     */
    private Comparator<CustomView> viewOrderComparator;

    @Override
    protected CustomResourceDao<CustomView> getDao() {
        return dbManager.getDao(CustomView.class);
    }

    @Override
    protected NetCommands getNetCommand() {
        return NetCommands.CO_VIEWS;
    }

    @Override
    protected Class<CustomView[]> getDeserializableType() {
        return CustomView[].class;
    }

    @Override
    public List<CustomView> getResources(String server, int coID) {
        List<CustomView> customViews = super.getResources(server, coID);

        // Sorts in place, so the list returned by the superclass must be mutable.
        Collections.sort(customViews, getViewOrderComparator());

        return customViews;
    }

    @Override
    public CustomView getView(String server, int coID, String viewAlias) throws StatusException {
        try {
            List<CustomView> stored =
                    getDao().queryBuilder()
                            .where().eq("server", server)
                            .and().eq("co_id", coID)
                            .and().eq("alias", viewAlias)
                            .query();
            // Returns the first row when several share the alias, and null when there is none. An
            // SQLException also gives null.
            return stored != null && !stored.isEmpty() ? stored.get(0) : null;
        } catch (SQLException e) {
            log.toError(e);
            return null;
        }
    }

    private Comparator<CustomView> getViewOrderComparator() {
        if (viewOrderComparator != null) {
            return viewOrderComparator;
        }
        return viewOrderComparator = new Comparator<CustomView>() {
            // Engine above 1 sorts by descending order; otherwise ascending.
            final int direction = ConfigHelper.getCoEngine() > 1 ? -1 : 1;

            @Override
            public int compare(CustomView view1, CustomView view2) {
                // For example, orders 3 and 5 give -2: with engine 1 view1 comes first, with
                // engine 2 the product is 2 and view2 comes first. Equal orders fall back to
                // ascending name in both modes.
                int orderDelta = view1.order - view2.order;
                int nameDelta = view1.name.compareTo(view2.name);
                if (orderDelta == 0) {
                    return nameDelta;
                }
                return direction * orderDelta;
            }
        };
    }
}
