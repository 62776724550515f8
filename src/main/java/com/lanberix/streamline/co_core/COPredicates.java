/*
 * Holds reusable filter predicates for the app's domain lists: views, actions, fields, instances,
 * attachments, audit and journal entries, map points, graph items and sync scopes. Tests that need
 * no argument are single shared constants, and no-argument accessor methods return them. Tests
 * that depend on an argument are built fresh by factory methods that capture it. Most predicates
 * only compare fields, but some do more: the keyword searches read cached cell text or render
 * layout cells, the condition filters run a script through JSEnvironmentHelper, and containsSite
 * uses a FilterConfigurationProxy and a resource provider. A few predicates change their argument
 * while testing it: notInList and notInListOfQuickSearch reset instance IDs, and the layout
 * keyword search sets fields on layout cells.
 */
package com.lanberix.streamline.co_core;

import android.text.TextUtils;

import androidx.collection.SparseArrayCompat;

import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchItem;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchItemType;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapDeleted;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapFull;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapGroup;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapPoint;
import com.lanberix.streamline.co.ui.fragments.tracker.ActivityTrackerItem;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.action.CustomActionType;
import com.lanberix.streamline.co_core.action.CustomActionViewMode;
import com.lanberix.streamline.co_core.action.CustomActionViewType;
import com.lanberix.streamline.co_core.ext.AttachmentStatuses;
import com.lanberix.streamline.co_core.ext.AuditRecord;
import com.lanberix.streamline.co_core.ext.COIDHashResponse;
import com.lanberix.streamline.co_core.ext.CSyncScope;
import com.lanberix.streamline.co_core.ext.CSyncScopeType;
import com.lanberix.streamline.co_core.ext.CustomInstancesUpdate;
import com.lanberix.streamline.co_core.ext.CustomViewType;
import com.lanberix.streamline.co_core.ext.JournalMessage;
import com.lanberix.streamline.co_core.ext.LayoutCell;
import com.lanberix.streamline.co_core.ext.LayoutCellVisibilityType;
import com.lanberix.streamline.co_core.ext.PermissionAction;
import com.lanberix.streamline.co_core.ext.ReferenceToListValue;
import com.lanberix.streamline.co_core.ext.ReferenceValue;
import com.lanberix.streamline.co_core.ext.appearance.Appearance;
import com.lanberix.streamline.co_core.ext.core_assignment.GraphItem;
import com.lanberix.streamline.co_core.ext.core_assignment.Position;
import com.lanberix.streamline.co_core.field.CFArrayItem;
import com.lanberix.streamline.co_core.field.CFBase;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.field.FieldSnapshot;
import com.lanberix.streamline.co_core.form.CustomForm;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.presenter.comap.CustomObjectPin;
import com.lanberix.streamline.core.helper.CustomLayoutHelper;
import com.lanberix.streamline.core.json.IDHashResponse;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.SiteCategory;
import com.lanberix.streamline.core.model.WorkGroup;
import com.lanberix.streamline.domain.entity.Attachment;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.utils.Converter;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.osmdroid.util.BoundingBox;

public class COPredicates {
    /**
     * Auto-unboxing means a null element throws NullPointerException rather than failing the test;
     * zero and negative values are rejected.
     */
    public static final Predicate<Integer> ONLY_POSITIVE = new Predicate<Integer>() {
        @Override
        public boolean evaluate(Integer item) {
            return item > 0;
        }
    };

    /**
     * TextUtils.isEmpty counts both null and "" as empty, so both are dropped, while a string of
     * spaces passes.
     */
    public static final Predicate<String> NOT_EMPTY_STRINGS = new Predicate<String>() {
        @Override
        public boolean evaluate(String item) {
            return !TextUtils.isEmpty(item);
        }
    };

    final static Predicate<CustomView> VISIBLE_VIEWS = new Predicate<CustomView>() {
        @Override
        public boolean evaluate(CustomView item) {
            return item.isVisible;
        }
    };

    /**
     * Complements WITHOUT_NOTIFICATION_VIEWS: for any view exactly one of the two returns true, so
     * together they split a list into notification panels and all other views.
     */
    final static Predicate<CustomView> NOTIFICATION_VIEWS = new Predicate<CustomView>() {
        @Override
        public boolean evaluate(CustomView item) {
            return item.type == CustomViewType.NOTIFICATION_PANEL;
        }
    };

    final static Predicate<CustomView> WITHOUT_NOTIFICATION_VIEWS = new Predicate<CustomView>() {
        @Override
        public boolean evaluate(CustomView item) {
            return item.type != CustomViewType.NOTIFICATION_PANEL;
        }
    };

    final static Predicate<CustomView> CALENDAR_VIEWS = new Predicate<CustomView>() {
        @Override
        public boolean evaluate(CustomView item) {
            return item.type == CustomViewType.CALENDAR;
        }
    };

    final static Predicate<CustomView> GRID_VIEWS = new Predicate<CustomView>() {
        @Override
        public boolean evaluate(CustomView item) {
            return item.type == CustomViewType.CLIENT;
        }
    };

    final static Predicate<CustomView> MAP_VIEWS = new Predicate<CustomView>() {
        @Override
        public boolean evaluate(CustomView item) {
            return item.type == CustomViewType.MAP;
        }
    };

    final static Predicate<CustomView> MAP_CO2_VIEWS = new Predicate<CustomView>() {
        @Override
        public boolean evaluate(CustomView item) {
            return item.type == CustomViewType.MAP_CO2;
        }
    };

    /**
     * Accepts exactly five view types; NOTIFICATION_PANEL and every type not listed here are
     * rejected, so viewsByType can return views that this filter would drop.
     */
    final static Predicate<CustomView> SUPPORTED_VIEWS = new Predicate<CustomView>() {
        @Override
        public boolean evaluate(CustomView item) {
            return item.type == CustomViewType.CLIENT || item.type == CustomViewType.CALENDAR
                    || item.type == CustomViewType.CO_REPORT || item.type == CustomViewType.MAP
                    || item.type == CustomViewType.MAP_CO2;
        }
    };

    /**
     * Keeps every instance not deleted offline, and also keeps an offline deletion whose offline
     * edit synced with an error, so that instance stays in the list instead of vanishing.
     */
    final static Predicate<CustomInstance> INSTANCES_NOT_DELETED_OFFLINE = new Predicate<CustomInstance>() {
        @Override
        public boolean evaluate(CustomInstance item) {
            if (item.isDeletedOffline()) {
                return item.getOfflineEdit().isSyncedWithError();
            }

            return true;
        }
    };

    final static Predicate<CField> FIELDS_NOT_HIDDEN = new Predicate<CField>() {
        @Override
        public boolean evaluate(CField item) {
            return !item.isHide();
        }
    };

    /**
     * Pairs with LONGITUDE_FIELDS to pick the two system position fields of an object.
     */
    final static Predicate<CField> LATITUDE_FIELDS = new Predicate<CField>() {
        @Override
        public boolean evaluate(CField item) {
            return item.isSysPositionLatitudeField();
        }
    };

    final static Predicate<CField> LONGITUDE_FIELDS = new Predicate<CField>() {
        @Override
        public boolean evaluate(CField item) {
            return item.isSysPositionLongitudeField();
        }
    };

    /**
     * A group passes only with a count above zero; a zero or negative count is dropped.
     */
    final static Predicate<CustomViewGroup> NOT_EMPTY_VIEW_GROUPS = new Predicate<CustomViewGroup>() {
        @Override
        public boolean evaluate(CustomViewGroup item) {
            return item.count > 0;
        }
    };

    /**
     * A null or empty name is rejected; the work group itself must not be null.
     */
    final static Predicate<WorkGroup> NOT_EMPTY_WORK_GROUP_NAME = new Predicate<WorkGroup>() {
        @Override
        public boolean evaluate(WorkGroup workGroup) {
            return !TextUtils.isEmpty(workGroup.name);
        }
    };

    /**
     * An entry passes only when all four checks hold: non-empty text, a date, a user, and a user
     * id above zero. For example, a message with text and date but a user id of 0 is dropped.
     */
    final static Predicate<JournalMessage> CORRECT_JOURNAL_MESSAGES = new Predicate<JournalMessage>() {
        @Override
        public boolean evaluate(JournalMessage item) {
            return !TextUtils.isEmpty(item.text) && item.date != null && item.user != null
                    && item.user.getId() > 0;
        }
    };

    /**
     * Same rule as CORRECT_JOURNAL_MESSAGES except that no text is required.
     */
    final static Predicate<AuditRecord> CORRECT_AUDIT_RECORDS = new Predicate<AuditRecord>() {
        @Override
        public boolean evaluate(AuditRecord item) {
            return item.date != null && item.user != null && item.user.getId() > 0;
        }
    };

    /**
     * Only the id -1 is rejected; 0 and other negative ids pass.
     */
    final static Predicate<CustomFillParameter> CORRECT_DYNAMIC_PARAMETERS = new Predicate<CustomFillParameter>() {
        @Override
        public boolean evaluate(CustomFillParameter parameter) {
            return parameter.id != -1;
        }
    };

    final static Predicate<CustomPermission> ACCESS_PERMISSIONS = new Predicate<CustomPermission>() {
        @Override
        public boolean evaluate(CustomPermission item) {
            return item.action == PermissionAction.ACCESS;
        }
    };

    final static Predicate<CustomPermission> CREATE_PERMISSIONS = new Predicate<CustomPermission>() {
        @Override
        public boolean evaluate(CustomPermission item) {
            return item.action == PermissionAction.CREATE;
        }
    };

    final static Predicate<CustomAction> ACTIONS_NOT_ADDED_TO_MENU = new Predicate<CustomAction>() {
        @Override
        public boolean evaluate(CustomAction item) {
            return !item.addedToMenu;
        }
    };

    final static Predicate<CustomAction> BACK_ACTIONS = new Predicate<CustomAction>() {
        @Override
        public boolean evaluate(CustomAction item) {
            return item.isBack();
        }
    };

    final static Predicate<CustomAction> UPDATE_ACTIONS = new Predicate<CustomAction>() {
        @Override
        public boolean evaluate(CustomAction item) {
            return item.isUpdate();
        }
    };

    /**
     * A map passes only when both its conditions and its map layers are null or empty; either one
     * set is enough to reject it.
     */
    final static Predicate<CustomObjectMapFull> MAP_FULL_WITHOUT_RESTRICTIONS = new Predicate<CustomObjectMapFull>() {
        @Override
        public boolean evaluate(CustomObjectMapFull map) {
            return TextUtils.isEmpty(map.getConditions()) && TextUtils.isEmpty(map.getMapLayers());
        }
    };

    /**
     * Only items whose position is RIGHT pass; a null position fails before the comparison.
     */
    final static Predicate<GraphItem> GRAPH_RIGHT_ROOTS = new Predicate<GraphItem>() {
        @Override
        public boolean evaluate(GraphItem item) {
            return item.positionType != null && item.positionType == Position.RIGHT;
        }
    };

    /**
     * A null collapsed flag counts as expanded, so only an explicit true hides the item.
     */
    final static Predicate<GraphItem> NOT_COLLAPSED_GRAPH_ITEMS = new Predicate<GraphItem>() {
        @Override
        public boolean evaluate(GraphItem item) {
            return item.collapsed == null || !item.collapsed;
        }
    };

    /**
     * A pin item needs a layer and a non-empty colour on that layer; a missing layer is checked
     * first so getColor is never called on null.
     */
    final static Predicate<CustomObjectPin.Item> CORRECT_PIN_ITEMS = new Predicate<CustomObjectPin.Item>() {
        @Override
        public boolean evaluate(CustomObjectPin.Item item) {
            return item.layer != null && !TextUtils.isEmpty(item.layer.getColor());
        }
    };

    final static Predicate<ActivityTrackerItem> CORRECT_ACTIVITY_TRACKER_ITEMS = new Predicate<ActivityTrackerItem>() {
        @Override
        public boolean evaluate(ActivityTrackerItem item) {
            return !TextUtils.isEmpty(item.title);
        }
    };

    /**
     * Tests only for the presence of an offline edit, regardless of status.
     */
    final static Predicate<CustomAttachment> ATTACHMENTS_EDITED_OFFLINE = new Predicate<CustomAttachment>() {
        @Override
        public boolean evaluate(CustomAttachment item) {
            return item.offlineEdit != null;
        }
    };

    /**
     * Every status other than SYNC passes, null included. With a null status this returns true
     * while COMMENTS_EDITED_OFFLINE returns false.
     */
    final static Predicate<CustomAttachment> ATTACHMENTS_EDITED_LOCAL = new Predicate<CustomAttachment>() {
        @Override
        public boolean evaluate(CustomAttachment item) {
            return item.status != AttachmentStatuses.SYNC;
        }
    };

    /**
     * Unlike ATTACHMENTS_EDITED_LOCAL, a null status is rejected here.
     */
    final static Predicate<CustomAttachment> COMMENTS_EDITED_OFFLINE = new Predicate<CustomAttachment>() {
        @Override
        public boolean evaluate(CustomAttachment item) {
            return item.status != null && item.status != AttachmentStatuses.SYNC;
        }
    };

    /**
     * This and the other no-argument accessors return the shared constant, so repeated calls hand
     * out the same stateless object.
     */
    public static Predicate<CustomPermission> createPermissions() {
        return CREATE_PERMISSIONS;
    }

    public static Predicate<CustomPermission> accessPermissions() {
        return ACCESS_PERMISSIONS;
    }

    /**
     * Compares with ==, so a null type matches only actions whose type is also null.
     */
    public static Predicate<CustomAction> byActionType(final CustomActionType type) {
        return action -> action.type == type;
    }

    /**
     * An action without a condition is rejected, and one with a condition passes only when the
     * script evaluates true in the given environment. The false passed here fills the slot that
     * accessibleViewsByCondition exposes as showAlert. The script runs again on every evaluation.
     */
    public static Predicate<CustomAction> actionsByCondition(final JSEnvironment environment) {
        return new Predicate<CustomAction>() {
            @Override
            public boolean evaluate(CustomAction cAction) {
                return !TextUtils.isEmpty(cAction.condition) && JSEnvironmentHelper.compileScriptSafe(environment, cAction.condition, false);
            }
        };
    }

    /**
     * Calls equals on the action's alias, so each action must have a non-null alias; a null
     * argument matches nothing, so every action passes.
     */
    public static Predicate<CustomAction> actionsWithoutAlias(final String alias) {
        return new Predicate<CustomAction>() {
            @Override
            public boolean evaluate(CustomAction cAction) {
                return cAction.alias.equals(alias) == false;
            }
        };
    }

    /**
     * Mirror of actionsWithoutAlias: a null argument matches no action.
     */
    public static Predicate<CustomAction> actionsWithAlias(final String alias) {
        return new Predicate<CustomAction>() {
            @Override
            public boolean evaluate(CustomAction cAction) {
                return cAction.alias.equals(alias);
            }
        };
    }

    public static Predicate<CustomAction> actionsNotAddedToMenu() {
        return ACTIONS_NOT_ADDED_TO_MENU;
    }

    /**
     * An action with a view mode passes when the requested mode contains it. An action without one
     * is decided by isPageAction.
     */
    public static Predicate<CustomAction> actionsByViewMode(final CustomActionViewMode actionViewMode) {
        return new Predicate<CustomAction>() {
            @Override
            public boolean evaluate(CustomAction action) {
                return action.viewMode == null ? isPageAction(action, actionViewMode) : actionViewMode.contains(action.viewMode);
            }

            // When the requested mode is RTL, only actions aliased rtl_new or rtl_edit pass;
            // otherwise every action without a view mode passes. The constant-first equals keeps a
            // null alias from throwing.
            private boolean isPageAction(CustomAction action, CustomActionViewMode actionViewMode) {
                if (actionViewMode.getRtl()) {
                    return "rtl_new".equals(action.alias)
                            || "rtl_edit".equals(action.alias);
                } else {
                    return true;
                }
            }
        };
    }

    /**
     * An action with no view type passes for any requested type; otherwise the requested type must
     * contain it.
     */
    public static Predicate<CustomAction> actionsByViewType(final CustomActionViewType actionViewType) {
        return action -> {
            if (action.viewType == null) {
                return true;
            }

            return actionViewType.contains(action.viewType);
        };
    }

    public static Predicate<CustomAction> backActions() {
        return BACK_ACTIONS;
    }

    public static Predicate<CustomAction> updateActions() {
        return UPDATE_ACTIONS;
    }

    public static Predicate<CustomView> visibleViews() {
        return VISIBLE_VIEWS;
    }

    /**
     * Defaults showAlert to true.
     */
    public static Predicate<CustomView> accessibleViewsByCondition(JSEnvironment environment) {
        return accessibleViewsByCondition(environment, true);
    }

    /**
     * A view with a null or empty condition script is rejected. The script is evaluated again each
     * time the predicate runs, so a long view list costs one script run per view.
     */
    public static Predicate<CustomView> accessibleViewsByCondition(final JSEnvironment environment, final boolean showAlert) {
        return view -> view.conditionScript != null && !view.conditionScript.isEmpty()
                && JSEnvironmentHelper.compileScriptSafe(environment, view.conditionScript, showAlert);
    }


    public static Predicate<CustomView> notificationViews() {
        return NOTIFICATION_VIEWS;
    }

    public static Predicate<CustomView> withoutNotificationViews() {
        return WITHOUT_NOTIFICATION_VIEWS;
    }

    public static Predicate<CustomView> calendarViews() {
        return CALENDAR_VIEWS;
    }

    public static Predicate<CustomView> gridViews() {
        return GRID_VIEWS;
    }

    public static Predicate<CustomView> mapViews() {
        return MAP_VIEWS;
    }

    public static Predicate<CustomView> supportedViews() {
        return SUPPORTED_VIEWS;
    }

    /**
     * Known types return the shared constants, so identical requests share one object. Any other
     * type gets a fresh predicate that compares types directly. A null type throws
     * NullPointerException at the switch.
     */
    public static Predicate<CustomView> viewsByType(final CustomViewType type) {
        switch (type) {
            case CLIENT:
                return GRID_VIEWS;
            case CALENDAR:
                return CALENDAR_VIEWS;
            case MAP:
                return MAP_VIEWS;
            case MAP_CO2:
                return MAP_CO2_VIEWS;
            case NOTIFICATION_PANEL:
                return NOTIFICATION_VIEWS;
            default:
                return new Predicate<CustomView>() {
                    @Override
                    public boolean evaluate(CustomView item) {
                        return item.type == type;
                    }
                };
        }
    }

    public static Predicate<CustomView> viewById(final int id) {
        return new Predicate<CustomView>() {
            @Override
            public boolean evaluate(CustomView item) {
                return item.getId() == id;
            }
        };
    }

    /**
     * Calls equals on the view's alias, so every view tested needs a non-null alias.
     */
    public static Predicate<CustomView> viewByAlias(final String alias) {
        return new Predicate<CustomView>() {
            @Override
            public boolean evaluate(CustomView item) {
                return item.alias.equals(alias);
            }
        };
    }

    public static Predicate<CustomView> viewsNotWithId(final int id) {
        return new Predicate<CustomView>() {
            @Override
            public boolean evaluate(CustomView item) {
                return item.getId() != id;
            }
        };
    }

    /**
     * Passes a null cache, so each instance is matched by rendering the layout's cells.
     */
    public static Predicate<CustomInstance> containsKeyword(final CustomObject object, final String keyWordFilter, final CustomLayout layout) {
        return containsKeyword(object, keyWordFilter, layout, null);
    }

    /**
     * Matches an instance when any of its visible cell texts contains the filter, ignoring case.
     * Cached texts are used when present for the instance; otherwise they are computed from the
     * layout's field cells.
     */
    public static Predicate<CustomInstance> containsKeyword(final CustomObject object, final String keyWordFilter,
                                                            final CustomLayout viewLayout, final SparseArrayCompat<List<String>> cellCache) {
        return new Predicate<CustomInstance>() {
            @Override
            public boolean evaluate(CustomInstance instance) {
                // Only the exact empty string short-circuits to true; a null filter is not treated
                // as empty.
                if ("".equals(keyWordFilter)) {
                    return true;
                }

                // The cache is used only when it is non-null, non-empty and holds this instance's
                // ID. If the ID is present but no cached label matches, the result is false
                // without a fallback to the layout.
                if (cellCache != null && cellCache.size() > 0 && cellCache.indexOfKey(instance.getID()) >= 0) {
                    List<String> cellVisibleTextList = cellCache.get(instance.getID());
                    if (cellVisibleTextList != null) {
                        for (String cellLabel : cellVisibleTextList) {
                            // Both sides are lower-cased with the default locale, so a filter of
                            // "Abc" matches a label "xABCy".
                            if (cellLabel != null && cellLabel.toLowerCase().contains(keyWordFilter.toLowerCase())) {
                                return true;
                            }
                        }
                    }

                } else {
                    // Without cached text, a null cell list means the instance never matches a
                    // non-empty filter.
                    if (viewLayout.cells != null) {
                        for (LayoutCell cell : viewLayout.cells) {
                            if (cell.type == LayoutCellVisibilityType.FIELD) {
                                int fieldId = cell.getField().getId();
                                // A copy of the object's field is taken and given this instance's
                                // dynamic values, so the text shown is per instance. Cells whose
                                // field the object lacks are skipped.
                                CField field = object.getCopyCustomFieldBy(fieldId);
                                if (field != null) {
                                    COFieldHelper.findAndApplyDynamic(field, instance);
                                    // The visible text is read from the cell, so the prepared copy
                                    // is set on the cell first; the layout's cells are changed by
                                    // each evaluation.
                                    cell.setField(field);
                                    String cellLabel = CustomLayoutHelper.getVisibleTextForCell(cell).toString();
                                    if (cellLabel != null && cellLabel.toLowerCase().contains(keyWordFilter.toLowerCase())) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }

                return false;
            }
        };
    }

    /**
     * Same cache rule as the layout overload, but without cached text the searched fields are
     * chosen by alias from the given list.
     */
    public static Predicate<CustomInstance> containsKeyword(final List<CField> fields, final List<String> aliases,
                                                            final SparseArrayCompat<List<String>> cache, final String keyWordFilter) {
        return new Predicate<CustomInstance>() {
            @Override
            public boolean evaluate(CustomInstance instance) {
                if ("".equals(keyWordFilter)) {
                    return true;
                }

                if (cache != null && cache.size() > 0 && cache.indexOfKey(instance.getID()) >= 0) {
                    List<String> cellVisibleTextList = cache.get(instance.getID());
                    if (cellVisibleTextList != null) {
                        for (String cellLabel : cellVisibleTextList) {
                            if (cellLabel != null && cellLabel.toLowerCase().contains(keyWordFilter.toLowerCase())) {
                                return true;
                            }
                        }
                    }

                } else {
                    // Aliases are checked in list order and the first matching value returns true.
                    for (String alias : aliases) {
                        // Each alias costs a linear search of fields for every instance tested.
                        CField cField = CollectionUtils.find(fields, COPredicates.fieldByAlias(alias));
                        // Aliases with no matching field and DATETIME fields are never searched.
                        if (cField != null && cField.getType() != CFType.DATETIME) {
                            String visibleValue = COFieldHelper.getVisualValueByAlias(instance, cField, null);
                            if (TextUtils.isEmpty(visibleValue) == false && visibleValue.toLowerCase().contains(keyWordFilter.toLowerCase())) {
                                return true;
                            }
                        }
                    }
                }

                return false;
            }
        };
    }

    /**
     * Accessor for INSTANCES_NOT_DELETED_OFFLINE.
     */
    public static Predicate<CustomInstance> notDeletedOffline() {
        return INSTANCES_NOT_DELETED_OFFLINE;
    }

    public static Predicate<CustomInstance> containsSite(final String server, final CustomObject customObject,
                                                         final FilterConfigurationProxy configurationProxy, final StreamlineResourceProvider resourceProvider) {
        return new Predicate<CustomInstance>() {
            @Override
            public boolean evaluate(CustomInstance instance) {
                // The location field is looked up by alias on every evaluation; the object must
                // have it, since its id is read below.
                CField fieldLocation = customObject.getCopyCustomFieldBy("sys_location");

                // Only the first parameter whose id equals the location field's id decides the
                // result. An instance with no such parameter fails.
                for (CustomFillParameter parameter : instance.getFillParameters()) {
                    if (parameter.id == fieldLocation.getId()) {
                        // Neither a value nor a default value means no site, so the instance is
                        // rejected.
                        if (TextUtils.isEmpty(parameter.getValue()) && TextUtils.isEmpty(parameter.getDefaultValue())) {
                            return false;
                        } else {
                            int siteID;
                            // The stored value wins over the default. For example, value "12"
                            // gives site 12; an empty value with a JSON default whose id is 7
                            // gives site 7. A non-numeric value makes Integer.parseInt throw
                            // NumberFormatException.
                            if (TextUtils.isEmpty(parameter.getValue())) {
                                siteID = Converter.fromJSON(ReferenceValue.class, parameter.getDefaultValue()).id;
                            } else {
                                siteID = Integer.parseInt(parameter.getValue());
                            }

                            // With a site filter the site id must match exactly; otherwise the
                            // site passes when any of its categories has the selected category id.
                            if (configurationProxy.hasFilterBySite()) {
                                return siteID == configurationProxy.getSelectedSiteID();
                            } else {
                                Site site = resourceProvider.getSiteBy(server, siteID);
                                for (SiteCategory siteCategory : site.getCategories()) {
                                    if (siteCategory.getId() == configurationProxy.getSelectedCategoryID()) {
                                        return true;
                                    }
                                }
                                return false;
                            }
                        }
                    }
                }

                return false;
            }
        };
    }

    /**
     * setIDs is called before list.contains so the tested instance carries the server and coID as
     * well as its own ID when List.contains compares it by equals. The instance is changed by the
     * test.
     */
    public static Predicate<CustomInstance> notInList(final String server, final List<CustomInstance> list, final int coID) {
        return new Predicate<CustomInstance>() {
            @Override
            public boolean evaluate(CustomInstance instance) {
                instance.setIDs(server, instance.getID(), coID);
                return list.contains(instance) == false;
            }
        };
    }

    public static Predicate<CustomInstance> instancesById(final int id) {
        return new Predicate<CustomInstance>() {
            @Override
            public boolean evaluate(CustomInstance inst) {
                return inst.getCiID() == id;
            }
        };
    }

    /**
     * A field passes when some FIELD cell of the layout refers to the same id. layout.cells must
     * be non-null here, and filtering n fields over m cells costs n times m comparisons.
     */
    public static Predicate<CField> byLayoutFields(final CustomLayout layout) {
        return new Predicate<CField>() {
            @Override
            public boolean evaluate(CField item) {
                for (LayoutCell layoutCell : layout.cells) {
                    if (layoutCell.type == LayoutCellVisibilityType.FIELD
                            && layoutCell.getField().getId() == item.getId()) {
                        return true;
                    }
                }

                return false;
            }
        };
    }

    public static Predicate<CField> notHiddenFields() {
        return FIELDS_NOT_HIDDEN;
    }

    public static Predicate<CField> latitudeFields() {
        return LATITUDE_FIELDS;
    }

    public static Predicate<CField> longitudeFields() {
        return LONGITUDE_FIELDS;
    }

    /**
     * Matches by id only, comparing against every entry of the form's fields.
     */
    public static Predicate<CField> inForm(final CustomForm customForm) {
        return new Predicate<CField>() {
            @Override
            public boolean evaluate(CField item) {
                for (CFBase cFBase : customForm.fields) {
                    if (cFBase.getId() == item.getId()) {
                        return true;
                    }
                }

                return false;
            }
        };
    }

    public static Predicate<CField> fieldById(final int id) {
        return new Predicate<CField>() {
            @Override
            public boolean evaluate(CField upd) {
                return upd.getId() == id;
            }
        };
    }

    /**
     * Calls equals on the field's alias, so each field tested must have a non-null alias.
     */
    public static Predicate<CField> fieldByAlias(final String alias) {
        return new Predicate<CField>() {
            @Override
            public boolean evaluate(CField item) {
                return item.getAlias().equals(alias);
            }
        };
    }

    /**
     * Uses equals on the field's type, so every field tested needs a non-null type.
     */
    public static Predicate<CField> fieldByType(final CFType type) {
        return new Predicate<CField>() {
            @Override
            public boolean evaluate(CField item) {
                return item.getType().equals(type);
            }
        };
    }

    public static Predicate<CFBase> cfieldBaseById(final int id) {
        return new Predicate<CFBase>() {
            @Override
            public boolean evaluate(CFBase upd) {
                return upd.getId() == id;
            }
        };
    }

    public static Predicate<ReferenceToListFormItem> rtlFormItemsByFieldId(final int fieldId) {
        return new Predicate<ReferenceToListFormItem>() {
            @Override
            public boolean evaluate(ReferenceToListFormItem obj) {
                return obj.fieldID == fieldId;
            }
        };
    }

    public static Predicate<FieldSnapshot> fieldSnapshotsById(final int id) {
        return new Predicate<FieldSnapshot>() {
            @Override
            public boolean evaluate(FieldSnapshot obj) {
                return obj.id == id;
            }
        };
    }

    public static Predicate<CustomViewGroup> notEmptyViewGroups() {
        return NOT_EMPTY_VIEW_GROUPS;
    }

    /**
     * Returns the concrete class instead of a Predicate so callers can change the value later with
     * setValue and reuse the same object.
     */
    public static ViewGroupByValuePredicate viewGroupsByValue(final String value) {
        return new ViewGroupByValuePredicate(value);
    }

    /**
     * Calls equals on the group's name, so a group with a null name throws.
     */
    public static Predicate<CustomViewGroup> viewGroupsByName(final String name) {
        return new Predicate<CustomViewGroup>() {
            @Override
            public boolean evaluate(CustomViewGroup obj) {
                return obj.name.equals(name);
            }
        };
    }

    /**
     * Only items of type CUSTOM_INSTANCE are cast and get server and coID set before the contains
     * check. Other items are compared as they are.
     */
    public static Predicate<QuickSearchItem> notInListOfQuickSearch(final String server, final List<? extends QuickSearchItem> list, final int coID) {
        return new Predicate<QuickSearchItem>() {
            @Override
            public boolean evaluate(QuickSearchItem instance) {
                if (instance.getType() == QuickSearchItemType.CUSTOM_INSTANCE) {
                    ((CustomInstance) instance).setIDs(server, instance.getID(), coID);
                }
                return list.contains(instance) == false;
            }
        };
    }

    public static Predicate<CustomFillParameter> dynamicById(final int id) {
        return new Predicate<CustomFillParameter>() {
            @Override
            public boolean evaluate(CustomFillParameter obj) {
                return obj.id == id;
            }
        };
    }

    /**
     * Null-safe: a null alias or a null parameter never matches.
     */
    public static Predicate<CustomFillParameter> dynamicByAlias(final String alias) {
        return obj -> alias != null && obj != null && alias.equals(obj.alias);
    }

    public static Predicate<CustomFillParameter> correctDynamics() {
        return CORRECT_DYNAMIC_PARAMETERS;
    }

    /**
     * Passes when the value's ID is found in rtlIDs and fails otherwise; an empty array rejects
     * everything.
     */
    public static Predicate<ReferenceToListValue> notInList(final Integer[] rtlIDs) {
        return new Predicate<ReferenceToListValue>() {
            @Override
            public boolean evaluate(ReferenceToListValue obj) {
                for (Integer id : rtlIDs) {
                    if (id == obj.getID()) {
                        return true;
                    }
                }

                return false;
            }
        };
    }

    public static Predicate<JournalMessage> correctJournalMessages() {
        return CORRECT_JOURNAL_MESSAGES;
    }

    public static Predicate<AuditRecord> correctAuditRecords() {
        return CORRECT_AUDIT_RECORDS;
    }

    /**
     * Both the object id and the instance id must match.
     */
    public static Predicate<AuditRecord> auditRecordsByIds(final int coId, final int ciId) {
        return new Predicate<AuditRecord>() {
            @Override
            public boolean evaluate(AuditRecord item) {
                return item.coID == coId && item.ciID == ciId;
            }
        };
    }

    /**
     * Calls equals on the attachment's file name, so that name must be non-null.
     */
    public static Predicate<CustomAttachment> attachmentsByFileName(final String fileName) {
        return new Predicate<CustomAttachment>() {
            @Override
            public boolean evaluate(CustomAttachment obj) {
                return obj.getFileName().equals(fileName);
            }
        };
    }

    /**
     * A null field id is rejected before the Integer is unboxed for the comparison.
     */
    public static Predicate<CustomAttachment> attachmentsByFieldId(final int fieldId) {
        return new Predicate<CustomAttachment>() {
            @Override
            public boolean evaluate(CustomAttachment obj) {
                return obj.fieldId != null && obj.fieldId == fieldId;
            }
        };
    }

    public static Predicate<Attachment> attachmentsWithoutId(final int id) {
        return new Predicate<Attachment>() {
            @Override
            public boolean evaluate(Attachment obj) {
                return obj.getId() != id;
            }
        };
    }

    public static Predicate<CustomAttachment> attachmentsEditedOffline() {
        return ATTACHMENTS_EDITED_OFFLINE;
    }

    public static Predicate<CustomAttachment> attachmentsEditedLocal() {
        return ATTACHMENTS_EDITED_LOCAL;
    }

    /**
     * Raw return type: callers get an unchecked Predicate rather than one typed to
     * CustomAttachment.
     */
    public static Predicate commentsEditedOffline() {
        return COMMENTS_EDITED_OFFLINE;
    }

    /**
     * Only the item's start time is tested, inclusive at both ends. With a range of 10 to 20 ms,
     * starts at 10 and 20 pass and a start at 21 fails, even if the item ends inside the range.
     */
    public static Predicate<CustomCalendarViewItem> calendarInRange(final Date startDate, final Date endDate) {
        return new Predicate<CustomCalendarViewItem>() {
            @Override
            public boolean evaluate(CustomCalendarViewItem obj) {
                return obj.startDate.getTime() >= startDate.getTime() && obj.startDate.getTime() <= endDate.getTime();
            }
        };
    }

    public static Predicate<CustomInstancesUpdate> instanceUpdateByCOId(final int coId) {
        return new Predicate<CustomInstancesUpdate>() {
            @Override
            public boolean evaluate(CustomInstancesUpdate upd) {
                return upd.coID == coId;
            }
        };
    }

    public static Predicate<CustomObject> customObjectById(final int id) {
        return new Predicate<CustomObject>() {
            @Override
            public boolean evaluate(CustomObject obj) {
                return obj.getId() == id;
            }
        };
    }

    public static Predicate<IDHashResponse> idHashResponseById(final int id) {
        return new Predicate<IDHashResponse>() {
            @Override
            public boolean evaluate(IDHashResponse obj) {
                return obj.id == id;
            }
        };
    }

    public static Predicate<COIDHashResponse> coidHashResponseByCOId(final int coId) {
        return new Predicate<COIDHashResponse>() {
            @Override
            public boolean evaluate(COIDHashResponse obj) {
                return coId == obj.coID;
            }
        };
    }

    public static Predicate<CustomObjectMapFull> mapFullWithoutRestrictions() {
        return MAP_FULL_WITHOUT_RESTRICTIONS;
    }

    /**
     * The point's ID is checked against the deleted set of points; every point not in it passes.
     */
    public static Predicate<CustomObjectMapPoint> notDeletedMapPoints(final CustomObjectMapDeleted deleted) {
        return new Predicate<CustomObjectMapPoint>() {
            @Override
            public boolean evaluate(CustomObjectMapPoint obj) {
                return deleted.points.contains(obj.getID()) == false;
            }
        };
    }

    /**
     * A point must lie inside the box and not be in the deleted set; the box test runs first.
     */
    public static Predicate<CustomObjectMapPoint> notDeletedMapPointsInBox(final Set<Integer> deleted, final BoundingBox box) {
        return new Predicate<CustomObjectMapPoint>() {
            @Override
            public boolean evaluate(CustomObjectMapPoint obj) {
                return box.contains(obj.getLatitude(), obj.getLongitude())
                        && deleted.contains(obj.getID()) == false;
            }
        };
    }

    public static Predicate<CustomObjectMapPoint> mapPointsWithoutId(final int id) {
        return new Predicate<CustomObjectMapPoint>() {
            @Override
            public boolean evaluate(CustomObjectMapPoint obj) {
                return obj.getID() != id;
            }
        };
    }

    public static Predicate<CustomObjectMapPoint> mapPointsWithId(final int id) {
        return new Predicate<CustomObjectMapPoint>() {
            @Override
            public boolean evaluate(CustomObjectMapPoint obj) {
                return obj.getID() == id;
            }
        };
    }

    public static Predicate<CustomObjectPin.Item> correctPinItems() {
        return CORRECT_PIN_ITEMS;
    }

    public static Predicate<ActivityTrackerItem> correctActivityTrackerItems() {
        return CORRECT_ACTIVITY_TRACKER_ITEMS;
    }

    public static Predicate<ReferenceToListValue> rtlById(final int id) {
        return new Predicate<ReferenceToListValue>() {
            @Override
            public boolean evaluate(ReferenceToListValue obj) {
                return obj.getID() == id;
            }
        };
    }

    public static Predicate<RecentlySyncedInstances> recentlySyncedInstancesByCoId(final int coId) {
        return new Predicate<RecentlySyncedInstances>() {
            @Override
            public boolean evaluate(RecentlySyncedInstances obj) {
                return obj.object == coId;
            }
        };
    }

    public static Predicate<CustomInstanceQueueItem> instanceQueueItemsByCoId(final int coId) {
        return new Predicate<CustomInstanceQueueItem>() {
            @Override
            public boolean evaluate(CustomInstanceQueueItem obj) {
                return obj.object == coId;
            }
        };
    }

    /**
     * Asks the provider once for each item tested, so the cost grows with list size.
     */
    public static Predicate<CustomInstanceQueueItem> instanceQueueItemsNotSavedLocally(final CustomInstanceProvider instanceProvider, final String server) {
        return new Predicate<CustomInstanceQueueItem>() {
            @Override
            public boolean evaluate(CustomInstanceQueueItem obj) {
                return instanceProvider.isSavedToDB(server, obj.object, obj.instance) == false;
            }
        };
    }

    public static Predicate<Appearance> appearanceById(final int id) {
        return new Predicate<Appearance>() {
            @Override
            public boolean evaluate(Appearance obj) {
                return id == obj.getId();
            }
        };
    }

    public static Predicate<CustomRelatedDynamicCount> customRelatedDynamicCountById(final long id) {
        return new Predicate<CustomRelatedDynamicCount>() {
            @Override
            public boolean evaluate(CustomRelatedDynamicCount obj) {
                return obj.id == id;
            }
        };
    }

    /**
     * Uses equals on the raw ID object, so its type matters: an Integer 5 does not match a Long 5
     * or the string "5". The String overload below compares toString instead.
     */
    public static Predicate<CFArrayItem> arrayItemsById(final Object id) {
        return new Predicate<CFArrayItem>() {
            @Override
            public boolean evaluate(CFArrayItem item) {
                return item.getID().equals(id);
            }
        };
    }

    /**
     * Compares string forms, so "5" matches any ID whose toString is "5"; the item's ID must be
     * non-null.
     */
    public static Predicate<CFArrayItem> arrayItemsById(final String value) {
        return new Predicate<CFArrayItem>() {
            @Override
            public boolean evaluate(CFArrayItem item) {
                return item.getID().toString().equals(value);
            }
        };
    }

    /**
     * Calls equals on the item's name, so each item needs a non-null name.
     */
    public static Predicate<CFArrayItem> arrayItemsByName(final String name) {
        return new Predicate<CFArrayItem>() {
            @Override
            public boolean evaluate(CFArrayItem item) {
                return item.getName().equals(name);
            }
        };
    }

    public static Predicate<WorkGroup> notEmptyWorkGroupName() {
        return NOT_EMPTY_WORK_GROUP_NAME;
    }

    public static Predicate<GraphItem> graphRightRoots() {
        return GRAPH_RIGHT_ROOTS;
    }

    public static Predicate<GraphItem> notCollapsedGraphItems() {
        return NOT_COLLAPSED_GRAPH_ITEMS;
    }

    /**
     * With no appearance every group is enabled. Groups named Sites or Users, in any case, follow
     * the showSites and showUsers flags, and all other groups pass.
     */
    public static Predicate<CustomObjectMapGroup> enabledMapGroups(List<CustomObjectMapGroup> groups, final Appearance appearance) {
        return new Predicate<CustomObjectMapGroup>() {
            @Override
            public boolean evaluate(CustomObjectMapGroup obj) {
                if(appearance == null) {
                    return true;
                }
                if (obj.getName() != null && obj.getName().equalsIgnoreCase("Sites"))
                    return appearance.showSites;
                else if (obj.getName() != null && obj.getName().equalsIgnoreCase("Users"))
                    return appearance.showUsers;
                else
                    return true;
            }
        };
    }

    public static Predicate<CSyncScope> syncScopeWithFullType() {
        return new Predicate<CSyncScope>() {
            @Override
            public boolean evaluate(CSyncScope item) {
                return item.syncType == CSyncScopeType.FULL;
            }
        };
    }

    /**
     * A null sync type passes here but fails syncScopeWithFullType, so scopes without a type are
     * grouped with BY_IDS.
     */
    public static Predicate<CSyncScope> syncScopeWithIdsTypeOrNull() {
        return new Predicate<CSyncScope>() {
            @Override
            public boolean evaluate(CSyncScope item) {
                return item.syncType == null || item.syncType == CSyncScopeType.BY_IDS;
            }
        };
    }

    /**
     * Supplies containsSite with the current selection; hasFilterBySite decides whether the site
     * id or the category id is used.
     */
    public interface FilterConfigurationProxy {
        int getSelectedSiteID();
        int getSelectedCategoryID();
        boolean hasFilterBySite();
    }

    public static class ViewGroupByValuePredicate implements Predicate<CustomViewGroup> {
        /**
         * Mutable through setValue, so a reused instance matches whatever value was set last.
         */
        private String value;

        public ViewGroupByValuePredicate(String value) {
            this.value = value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public boolean evaluate(CustomViewGroup obj) {
            // A null group or a null id gives no string form and therefore no match.
            String objValue = obj != null && obj.id != null ? obj.id.toString() : null;
            if (objValue != null && value != null) {
                // Matches the exact string or the value with ".0" appended; for value "3", ids
                // whose string form is "3" or "3.0" both pass, while "3.5" fails.
                return value.equals(objValue) || objValue.equals(String.format("%s.0", value));
            } else {
                return false;
            }
        }
    }
}
