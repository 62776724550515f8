/*
 * Builds calendar items for one custom object's offline-edited records so the calendar can show
 * them before they reach the server. findNotSynchronized fetches those records, then resolves the
 * object, the view, the view's appearance and copies of the appearance's start and end date
 * fields. It gives up with an empty list at the first missing piece. Each record whose start date
 * falls inside the requested period becomes an item whose title is marked as not yet synchronized
 * and whose background comes from the appearance. Providers are looked up through
 * DependencyInjector on every call instead of being kept in fields.
 */
package com.lanberix.streamline.co.delegates;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomAppearancesProvider;
import com.lanberix.streamline.co.providers.CustomAppearancesProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomCalendarViewItem;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.TextItem;
import com.lanberix.streamline.co_core.ext.appearance.Appearance;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@Global
public class CalendarRecordsRetrieverImpl implements CalendarRecordsRetriever {
    private static final Logger log = LoggerFactory.getLogger(CalendarRecordsRetrieverImpl.class);

    @Override
    public List<CustomCalendarViewItem> findNotSynchronized(String host, int coID, int viewId, Date start, Date end) {
        List<CustomCalendarViewItem> items = new ArrayList<>(3);
        List<CustomInstance> ciList = getAllNotSynchronized(host, coID);
        if (ciList.isEmpty()) {
            return items;
        }
        if (start == null || end == null) {
            log.toTrace("Start and end dates not defined");
            return items;
        }
        COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
        CustomObject co = coProvider.getCustomBy(coID, host);
        if (co == null) {
            log.toError(String.format("Object not found %d", coID));
            return items;
        }
        if (co.getFieldsSize() == 0) {
            log.toError(String.format("Object without fields %d", coID));
            return items;
        }
        CustomResourceProvider<CustomView> viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl.class);
        final CustomView view;
        try {
            view = viewProvider.getResource(host, coID, viewId);
            if (view == null) {
                log.toError(String.format("Custom view not found %d", viewId));
                return items;
            }
        } catch (StatusException e) {
            log.toError(e);
            return items;
        }

        Appearance appearance = getAppearance(host, coID, view);
        if (appearance == null) {
            log.toTrace(String.format("No appearance found for CO %d and view %d", coID, viewId));
            return items;
        }
        if (appearance.startAtField == null || appearance.endAtField == null) {
            log.toTrace(String.format("StartAt or endAt field not defined for appearance %d", appearance.getId()));
            return items;
        }
        // The date fields are looked up on the object by the ids the appearance names, and if
        // either one is absent the search stops.
        CField start_at = co.getCopyCustomFieldBy(appearance.startAtField.getId());
        CField end_at = co.getCopyCustomFieldBy(appearance.endAtField.getId());
        if (start_at == null || end_at == null) {
            log.toError(String.format("Object without appearance date fields %d", coID));
            return items;
        }
        CustomAppearancesProvider appearancesProvider = DependencyInjector.getInstance(CustomAppearancesProviderImpl.class);
        CustomInstanceProvider instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        // A failure on one record, such as a value that is not a Date, is logged and drops only
        // that record.
        for (CustomInstance ci : ciList) {
            try {
                // Cloned for each record so that values applied for one record never stay in the
                // start_at and end_at templates used for the next.
                CField startAtTemp = start_at.clone();
                CField endAtTemp = end_at.clone();
                COFieldHelper.findAndApplyDynamic(startAtTemp, ci);
                COFieldHelper.findAndApplyDynamic(endAtTemp, ci);
                Date startDate = (Date) startAtTemp.getValueBySpecifyType();
                Date endDate = (Date) endAtTemp.getValueBySpecifyType();
                // Only the start date is required, and a null end date is kept as is on the item.
                // The period check that follows is inclusive: with start 1000 and end 5000 ms,
                // start dates 1000 and 5000 are kept and 5001 is skipped.
                if (startDate == null) {
                    continue;
                }
                // skip records starting outside the requested period
                if (startDate.getTime() < start.getTime() || startDate.getTime() > end.getTime()) {
                    continue;
                }
                CustomCalendarViewItem cvi = new CustomCalendarViewItem();
                cvi.setId(ci.getID());
                cvi.startDate = startDate;
                cvi.endDate = endDate;
                cvi.viewId = viewId;
                cvi.fillParameters = new ArrayList<>(20);
                TextItem text = new TextItem();
                // The item text has two lines: the not-synchronized marker, then the appearance's
                // title for the record.
                String title = appearancesProvider.getTitleForInstance(host, co, appearance, ci);
                text.text = String.format("*Not yet synchronized to server\n%s", title);
                cvi.fillParameters.add(text);
                cvi.bgColor = appearancesProvider.getBackgroundForInstance(host, co, appearance, ci);
                instanceProvider.fixWrongData(host, cvi, coID, viewId);
                items.add(cvi);
            } catch (Exception e) {
                log.toError(e);
            }
        }
        return items;

    }

    /**
     * Works the same way as the map retriever's lookup. With nothing stored it starts a sync and
     * returns null, so this call yields no items; otherwise the provider's list is filtered in
     * place to the view's appearance id and the first match is used.
     */
    private Appearance getAppearance(String server, int coID, final CustomView view) {
        CustomResourceProvider<Appearance> provider = DependencyInjector.getInstance(CustomAppearancesProviderImpl.class);
        List<Appearance> appearances = provider.getResources(server, coID);
        if (appearances == null || appearances.isEmpty()) {
            provider.syncResource(server, coID);
        } else {
            CollectionUtils.filter(appearances, COPredicates.appearanceById(view.appearance));
        }
        return (appearances == null || appearances.isEmpty()) ? null : appearances.get(0);
    }

    /**
     * Any exception from the provider becomes an empty list, which findNotSynchronized treats as
     * nothing to show.
     */
    private List<CustomInstance> getAllNotSynchronized(String server, int coID) {
        try {
            CustomInstanceProvider instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
            return instanceProvider.getOfflineEditedInstances(server, coID);
        } catch (Exception ex) {
            log.toError(String.format("CalendarRecordsRetrieverImpl.getAllNotSynchronized for server: %s coID: %s error: %s", server, coID, ex.getMessage()));
            return Collections.emptyList();
        }
    }
}
