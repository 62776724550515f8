/*
 * Supplies comparators for custom-object records, objects, actions, attachments, menu items, UI
 * rules, tracker items, graph items and notifications. Most are stateless singletons held in
 * static fields and returned by accessors. objectsByOrder and actionsByOrder build a new
 * comparator on each call and read the CO engine version once to choose the sort direction.
 * instancesByOrder and fillParameterHoldersByOrder sort by the field a layout names for content
 * sorting: they clone that field for each record and fill it with the record's value.
 * InstancesBySyncOrderComparator keeps mutable scratch fields and a cache, so one instance should
 * not be shared across threads.
 */
package com.lanberix.streamline.co.utils;

import androidx.collection.SparseArrayCompat;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.co.ui.fragments.tracker.ActivityDashboardNotification;
import com.lanberix.streamline.co.ui.fragments.tracker.ActivityTrackerItem;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomAttachment;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomFillParameterHolder;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomLayout;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomUIRule;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.ext.LayoutSortOrder;
import com.lanberix.streamline.co_core.ext.ReferenceToListValue;
import com.lanberix.streamline.co_core.ext.core_assignment.GraphItem;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.core.controller.presenter.ResourceStatus;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.ui.fragments.main_menu.MainMenuListItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class COComparators {
    static final Logger log = LoggerFactory.getLogger(COComparators.class);
    /**
     * Puts offline-edited instances before the others. Any two instances with the same offline
     * state compare equal, so a stable sort keeps their incoming order.
     */
    static final Comparator<CustomInstance> INSTANCE_OFFLINE_FIRST = new Comparator<CustomInstance>() {
        @Override
        public int compare(CustomInstance lhs, CustomInstance rhs) {
            if (lhs.isEditedOffline() && !rhs.isEditedOffline()) {
                return -1;
            } else {
                if (rhs.isEditedOffline() && !lhs.isEditedOffline()) {
                    return 1;
                }
            }
            return 0;
        }
    };
    /**
     * Ascending by time; equal times compare as 0.
     */
    static final Comparator<CustomInstance> INSTANCES_BY_TIME = new Comparator<CustomInstance>() {

        @Override
        public int compare(CustomInstance obj1, CustomInstance obj2) {
            if (obj1.getTime() == obj2.getTime()) {
                return 0;
            } else if (obj1.getTime() > obj2.getTime()) {
                return 1;
            }
            return -1;
        }
    };
    static final Comparator<CustomInstance> INSTANCES_BY_ID = new Comparator<CustomInstance>() {

        @Override
        public int compare(CustomInstance lhs, CustomInstance rhs) {
            // Ascending by id.
            if (lhs.getID() > rhs.getID()) {
                return 1;
            } else if (lhs.getID() == rhs.getID()) {
                return 0;
            } else {
                return -1;
            }
        }
    };
    /**
     * Ascending by the order of each status's resource.
     */
    static final Comparator<ResourceStatus> RESOURCE_STATUSES_BY_ORDER = new Comparator<ResourceStatus>() {
        @Override
        public int compare(ResourceStatus lhs, ResourceStatus rhs) {
            if (lhs.getResource().getOrder() > rhs.getResource().getOrder()) {
                return 1;
            } else if (lhs.getResource().getOrder() == rhs.getResource().getOrder()) {
                return 0;
            }
            return -1;
        }
    };
    static final Comparator<MainMenuListItem> MAIN_MENU_BY_ORDER = new Comparator<MainMenuListItem>() {
        @Override
        public int compare(MainMenuListItem lhs, MainMenuListItem rhs) {
            if (lhs.order > rhs.order) {
                return 1;
            } else if (lhs.order == rhs.order) {
                return 0;
            }

            return -1;
        }
    };
    static final Comparator<CustomUIRule> UI_RULES_BY_ORDER = new Comparator<CustomUIRule>() {
        @Override
        public int compare(CustomUIRule lhs, CustomUIRule rhs) {
            if (lhs.order > rhs.order) {
                return 1;
            } else if (lhs.order == rhs.order) {
                return 0;
            }

            return -1;
        }
    };
    /**
     * Ascending by order, then by id among items with equal order. Example: (order 1, id 9) comes
     * before (order 2, id 1), and (order 2, id 3) comes before (order 2, id 5).
     */
    static final Comparator<ActivityTrackerItem> ACTIVITY_TRACKER_ITEMS_BY_ORDER = new Comparator<ActivityTrackerItem>() {
        @Override
        public int compare(ActivityTrackerItem lhs, ActivityTrackerItem rhs) {
            if (lhs.order > rhs.order) {
                return 1;
            } else if (lhs.order == rhs.order) {
                if (lhs.id > rhs.id) {
                    return 1;
                } else if (lhs.id == rhs.id) {
                    return 0;
                }
                return -1;
            }

            return -1;
        }
    };
    static final Comparator<GraphItem> GRAPH_ITEMS_BY_ORDER = new Comparator<GraphItem>() {
        @Override
        public int compare(GraphItem lhs, GraphItem rhs) {
            if (lhs.index > rhs.index) {
                return 1;
            } else if (lhs.index == rhs.index) {
                return 0;
            }

            return -1;
        }
    };
    /**
     * Descending: the larger (later) time sorts first, so newest notifications lead.
     */
    static final Comparator<ActivityDashboardNotification> NOTIFICATIONS_BY_TIME = new Comparator<ActivityDashboardNotification>() {
        @Override
        public int compare(ActivityDashboardNotification lhs, ActivityDashboardNotification rhs) {
            if (lhs.time > rhs.time) {
                return -1;
            } else if (lhs.time == rhs.time) {
                return 0;
            }

            return 1;
        }
    };
    static final Comparator<CustomAttachment> ATTACHMENTS_BY_CREATED_DATE = new Comparator<CustomAttachment>() {
        @Override
        public int compare(CustomAttachment o1, CustomAttachment o2) {
            // Ascending by createdAt's natural ordering. A null createdAt on the left-hand
            // attachment throws NullPointerException.
            return o1.createdAt.compareTo(o2.createdAt);
        }
    };

    static final Comparator<ReferenceToListValue> RTL_CHECKED_FIRST = new Comparator<ReferenceToListValue>() {
        @Override
        public int compare(ReferenceToListValue rtl1,
                ReferenceToListValue rtl2) {
            // Checked values come before unchecked ones, for example checked against unchecked
            // gives -1. Values with the same checked state are equal.
            return rtl2.checked == rtl1.checked ? 0
                    : (rtl1.checked ? -1 : 1);
        }
    };

    public static Comparator<CustomObject> objectsByOrder() {
        return new Comparator<CustomObject>() {
            // Read once when the comparator is built. An engine value above 1 gives -1, which
            // means descending order; otherwise the order is ascending.
            private final int direction = ConfigHelper.getCoEngine() > 1d ? -1 : 1;

            @Override
            public int compare(CustomObject obj1, CustomObject obj2) {
                // Example with engine 2.0 and orders 3 and 5: the orders are neither equal nor is
                // 3 greater, so -direction = 1 is returned and 5 sorts before 3.
                if (obj1.getOrder() == obj2.getOrder()) {
                    return 0;
                } else if (obj1.getOrder() > obj2.getOrder()) {
                    return direction;
                }
                return -direction;
            }
        };
    }

    public static Comparator<CustomObject> byFullSyncOrder() {
        return new Comparator<CustomObject>() {
            private final Comparator<CustomObject> objectsByOrder = COComparators.objectsByOrder();

            @Override
            public int compare(CustomObject obj1, CustomObject obj2) {
                // Custom (non-system) objects come before system ones. Within each group,
                // objectsByOrder applies along with its engine-dependent direction.
                boolean bothSystem = obj1
                        .isSystem() && obj2
                        .isSystem();
                boolean bothCustom = !obj1
                        .isSystem() && !obj2
                        .isSystem();

                if (bothSystem || bothCustom) {
                    return objectsByOrder.compare(obj1, obj2);
                }

                // Reached only when exactly one object is a system object; that one sorts last.
                return obj1
                        .isSystem() ? 1 : -1;
            }
        };
    }

    public static Comparator<CustomAction> actionsByOrder() {
        return new Comparator<CustomAction>() {

            // Same engine-based direction rule as objectsByOrder, applied to action order.
            private final int direction = ConfigHelper.getCoEngine() > 1d ? -1 : 1;

            @Override
            public int compare(CustomAction lhs, CustomAction rhs) {
                if (lhs.order > rhs.order) {
                    return direction;
                } else if (lhs.order == rhs.order) {
                    return 0;
                }
                return -direction;
            }
        };
    }

    public static Comparator<CustomUIRule> uiRulesByOrder() {
        return UI_RULES_BY_ORDER;
    }

    public static Comparator<ReferenceToListValue> rtlCheckedFirst() {
        return RTL_CHECKED_FIRST;
    }

    public static Comparator<CustomInstance> instancesByOrder(final CustomObject object,
            final CustomLayout layout) {
        // Falls back to offline-first ordering whenever the sort spec is missing: no object, no
        // layout, no content sort, or no sort field.
        if (object == null || layout == null || layout.contentSort == null
                || layout.contentSort.field == null) {
            return instanceOfflineFirst();
        }

        final CField field = object
                .getCopyCustomFieldBy(layout.contentSort.field
                        .getId());
        // Also falls back when the object has no field with the sort field's id.
        if (field == null) {
            return instanceOfflineFirst();
        }
        return new Comparator<CustomInstance>() {
            @Override
            public int compare(CustomInstance lhs, CustomInstance rhs) {
                try {
                    // Offline-edited records still come first, whatever the sort field says.
                    if (lhs.isEditedOffline() && !rhs.isEditedOffline()) {
                        return -1;
                    } else if (rhs.isEditedOffline() && !lhs.isEditedOffline()) {
                        return 1;
                    }

                    // Each comparison clones the sort field twice and scans both records' fill
                    // parameters, so sorting n records costs about 2·n·log n clones.
                    CField lField = makeField(field, lhs);
                    CField rField = makeField(field, rhs);
                    // A_Z gives 1 (ascending); any other direction gives -1 (descending). This is
                    // read on every compare, so a change to the layout mid-sort alters the order.
                    int ascDirection = (layout.contentSort.direction == LayoutSortOrder.A_Z) ? 1 : -1;
                    if (lField.isEmpty() && rField.isEmpty()) {
                        return 0;
                    }
                    // Empty values go first when ascending and last when descending. Example:
                    // empty left with A_Z returns -1; with the other direction it returns 1.
                    if (lField.isEmpty()) {
                        return -ascDirection;
                    }
                    if (rField.isEmpty()) {
                        return ascDirection;
                    }
                    // Uses CField's natural ordering, through the null-safe ObjectUtils.compare,
                    // and multiplies by the direction to flip it.
                    return ascDirection * ObjectUtils.compare(lField, rField);
                } catch (Exception e) {
                    // Any failure, including a failed clone, is logged and the pair is treated as
                    // equal.
                    log.toError(e);
                }
                return 0;
            }

            // Copies the value and default value from the record's fill parameter whose id matches
            // the sort field. If several match, the last one wins; if none match, both stay empty
            // strings.
            private CField makeField(CField field, CustomInstance instance)
                    throws CloneNotSupportedException {
                CField cField = field.clone();
                String value = "";
                String defaultValue = "";
                for (CustomFillParameter fillParameter : instance
                        .getFillParameters()) {
                    if (fillParameter.id == layout.contentSort.field
                            .getId()) {
                        value = fillParameter.getValue();
                        defaultValue = fillParameter.getDefaultValue();
                    }
                }
                cField.setValue(value);
                cField.setDefaultValue(defaultValue);
                return cField;
            }
        };
    }

    public static Comparator<CustomFillParameterHolder> fillParameterHoldersByOrder(
            final CustomObject object, final CustomLayout layout) {
        // Always returns 0, so a stable sort keeps the incoming order when no sort field is
        // available.
        Comparator<CustomFillParameterHolder> sameOrderComparator = new Comparator<CustomFillParameterHolder>() {
            @Override
            public int compare(CustomFillParameterHolder lhs, CustomFillParameterHolder rhs) {
                return 0;
            }
        };
        if (object == null || layout == null || layout.contentSort == null
                || layout.contentSort.field == null) {
            return sameOrderComparator;
        }

        final CField field = object
                .getCopyCustomFieldBy(layout.contentSort.field
                        .getId());
        if (field == null) {
            return sameOrderComparator;
        }
        // Same field-based ordering as instancesByOrder, but with no offline-first step, because
        // holders carry only fill parameters.
        return new Comparator<CustomFillParameterHolder>() {
            @Override
            public int compare(CustomFillParameterHolder lhs, CustomFillParameterHolder rhs) {
                try {
                    CField lField = makeField(field, lhs);
                    CField rField = makeField(field, rhs);
                    int ascDirection = (layout.contentSort.direction == LayoutSortOrder.A_Z) ? 1 : -1;
                    if (lField.isEmpty() && rField.isEmpty()) {
                        return 0;
                    }
                    if (lField.isEmpty()) {
                        return -ascDirection;
                    }
                    if (rField.isEmpty()) {
                        return ascDirection;
                    }
                    return ascDirection * ObjectUtils.compare(lField, rField);
                } catch (Exception e) {
                    log.toError(e);
                }
                return 0;
            }

            private CField makeField(CField field, CustomFillParameterHolder holder)
                    throws CloneNotSupportedException {
                CField cField = field.clone();
                String value = "";
                String defaultValue = "";
                for (CustomFillParameter fillParameter : holder
                        .getFillParameters()) {
                    if (fillParameter.id == layout.contentSort.field.getId()) {
                        value = fillParameter.getValue();
                        defaultValue = fillParameter.getDefaultValue();
                    }
                }
                cField.setValue(value);
                cField.setDefaultValue(defaultValue);
                return cField;
            }
        };
    }

    public static Comparator<CustomInstance> instanceOfflineFirst() {
        return INSTANCE_OFFLINE_FIRST;
    }

    public static Comparator<CustomAttachment> attachmentsByCreatedDate() {
        return ATTACHMENTS_BY_CREATED_DATE;
    }

    public static Comparator<ActivityTrackerItem> activityTrackerItemsByOrder() {
        return ACTIVITY_TRACKER_ITEMS_BY_ORDER;
    }

    public static Comparator<GraphItem> graphItemsByOrder() {
        return GRAPH_ITEMS_BY_ORDER;
    }

    public static Comparator<ActivityDashboardNotification> notificationsByTime() {
        return NOTIFICATIONS_BY_TIME;
    }

    /**
     * Returns a new instance each time because the comparator keeps per-comparison state and a
     * cache.
     */
    public static Comparator<CustomInstance> instancesBySyncOrder(final List<CustomObject> coList) {
        return new InstancesBySyncOrderComparator(coList);
    }

    public static Comparator<CustomInstance> instancesByTime() {
        return INSTANCES_BY_TIME;
    }

    public static Comparator<CustomInstance> instancesById() {
        return INSTANCES_BY_ID;
    }

    public static Comparator<ResourceStatus> resourceStatusesByOrder() {
        return RESOURCE_STATUSES_BY_ORDER;
    }

    public static Comparator<MainMenuListItem> mainMenuByOrder() {
        return MAIN_MENU_BY_ORDER;
    }

    /**
     * Orders records for syncing. Offline-edited records come first. Next come records whose
     * reference fields pass COFieldHelper.hasOfflineRecordsAsValues as false, then those where it
     * is true. Creation time breaks remaining ties. rec1Fields, rec2Fields and the two booleans
     * are scratch values overwritten on every compare call.
     */
    public static class InstancesBySyncOrderComparator implements Comparator<CustomInstance> {
        /**
         * Maps a custom object id to its REFERENCE_TO_LIST and REFERENCE fields. It is filled as
         * records are compared and lives as long as the comparator.
         */
        final SparseArrayCompat<ArrayList<CField>> fields = new SparseArrayCompat<>();
        ArrayList<CField> rec1Fields;
        ArrayList<CField> rec2Fields;
        boolean rec1HasOfflineRecordsAsValues;
        boolean rec2HasOfflineRecordsAsValues;
        List<CFType> types;
        List<CustomObject> coList;

        public InstancesBySyncOrderComparator(List<CustomObject> coList) {
            // Only these two field types are collected, so only reference-style fields affect the
            // middle tier of the ordering.
            types = new ArrayList<>(2);
            this.coList = coList;
            types.add(CFType.REFERENCE_TO_LIST);
            types.add(CFType.REFERENCE);
        }

        @Override
        public int compare(CustomInstance rec1, CustomInstance rec2) {
            // The offline-edited check comes before any field lookup, so those records never reach
            // the reference-field check.
            if (rec1.isEditedOffline() && !rec2.isEditedOffline()) {
                return -1;
            } else if (rec2.isEditedOffline() && !rec1.isEditedOffline()) {
                return 1;
            }

            // Finds the record's custom object in coList by its co id and builds the list of
            // reference fields, using the cached list when one is stored. It then stores the list
            // for that id.
            this.rec1Fields = fields.get(rec1.getCoID(),
                    CollectionUtils.find(this.coList,
                            COPredicates.customObjectById(rec1.getCoID())).makeFieldsListByTypes(this.types));
            fields.put(rec1.getCoID(), rec1Fields);
            this.rec2Fields = fields.get(rec2.getCoID(),
                    CollectionUtils.find(this.coList,
                            COPredicates.customObjectById(rec2.getCoID())).makeFieldsListByTypes(this.types));
            fields.put(rec2.getCoID(), rec2Fields);
            this.rec1HasOfflineRecordsAsValues = COFieldHelper.hasOfflineRecordsAsValues(rec1,
                    this.rec1Fields);
            this.rec2HasOfflineRecordsAsValues = COFieldHelper.hasOfflineRecordsAsValues(rec2,
                    this.rec2Fields);

            // Example: if rec1 has no such references and rec2 has some, -1 is returned and rec1
            // syncs first.
            if (!this.rec1HasOfflineRecordsAsValues && this.rec2HasOfflineRecordsAsValues) {
                return -1;
            } else if (this.rec1HasOfflineRecordsAsValues && !this.rec2HasOfflineRecordsAsValues) {
                return 1;
            }

            // Ascending by time, so older records go first when both earlier tiers tie.
            if (rec1.getTime() == rec2.getTime()) {
                return 0;
            } else if (rec1.getTime() > rec2.getTime()) {
                return 1;
            }
            return -1;
        }
    }
}
