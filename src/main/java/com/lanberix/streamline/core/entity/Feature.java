/*
 * Lists the app's feature switches, each with the string key that getName returns.
 * isManagerFeature reads the key's prefix while isCore reads a fixed list of constants, so adding
 * a constant means deciding on both.
 */
package com.lanberix.streamline.core.entity;

public enum Feature {

    ACTIVITY_DASHBOARD("activity_dashboard"),
    ACTIVITY_DASHBOARD_GRID("co_grid_view"),
    ATTR_PROBLEM("attr_problem"),
    ATTR_COMMENT("attr_comment"),
    ATTR_HISTORY("attr_history"),
    ATTR_BARCODE("attr_barcode"),
    BUCKET("bucket"),
    CHAT("chat"),
    CHECK_LIST_METRO("check_list_metro"),
    CHECK_NEW_VERSION("check_for_new_release"),
    CUSTOM_OBJECTS("custom_objects"),
    DOWNLOAD_MEDIA("download_media"),
    EVENT_CANCEL("event_cancel"),
    EVENT_POSTPONE("event_postpone"),
    EQUIPMENT("equipment"),
    FILTER_PANEL("filter_panel"),
    GROUP_CHAT("group_chat"),
    HELP("help"),
    INFO("info"),
    INVENTORY("inventory"),
    KNOWLEDGE_DB("knowledge_db"),
    LOOK_NEAR_EVENTS("look_near_events"),
    LIVE_SEARCH("live_search"),
    MNG_SCHEDULER("mng_scheduler"),
    MNG_SCHEDULER_CREATE("mng_scheduler_create"),
    MNG_SCHEDULER_UPDATE("mng_scheduler_update"),
    MNG_RECENT_ACTIVITIES("mng_recent_activities"),
    MNG_PRESENCE_LIST("mng_presence_list"),
    NEARBY_JOB("nearby_job"),
    OLD_REPORTS("old_reports"),
    RF("rf"),
    REPORT_PROGRESS("report_progress"),
    REPORT_NAV_BAR("report_nav_bar"),
    SAFETY("safety"),
    SHIFT("shift"),
    SCHEDULER("scheduler"),
    SCHEDULER_DATE_PICKER("scheduler_date_picker"),
    SITE_LOGIN("site_login"),
    SL_CORE("core"),
    SUPPORT("support"),
    SYNC_RESOURCES_STATUS("sync_resources_status"),
    TOASTS_LOG("toasts_log"),
    TOP_JOBS("top_jobs"),
    TROUBLE_TICKETS("trouble_tickets"),
    TX("tx"),
    OTHERS("others");

    /**
     * The key, which differs from Enum.name(): SL_CORE.getName() gives "core" while SL_CORE.name()
     * gives "SL_CORE".
     */
    String name;

    Feature(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * True only for keys starting with "mng_", which are the five MNG_ constants; a new key with
     * that prefix joins them without further changes.
     */
    public boolean isManagerFeature() {
        return name.startsWith("mng_");
    }

    /**
     * Decided per constant, not by key, so it is independent of isManagerFeature: all five manager
     * features also count as core. Every constant not listed returns false, among them SL_CORE, TX
     * and OTHERS.
     */
    public boolean isCore() {
        switch (this) {
            case ACTIVITY_DASHBOARD:
            case ACTIVITY_DASHBOARD_GRID:
            case ATTR_PROBLEM:
            case ATTR_COMMENT:
            case ATTR_HISTORY:
            case ATTR_BARCODE:
            case BUCKET:
            case CHAT:
            case CHECK_LIST_METRO:
            case EVENT_CANCEL:
            case EVENT_POSTPONE:
            case EQUIPMENT:
            case FILTER_PANEL:
            case GROUP_CHAT:
            case INVENTORY:
            case LOOK_NEAR_EVENTS:
            case LIVE_SEARCH:
            case MNG_SCHEDULER:
            case MNG_SCHEDULER_CREATE:
            case MNG_SCHEDULER_UPDATE:
            case MNG_RECENT_ACTIVITIES:
            case MNG_PRESENCE_LIST:
            case OLD_REPORTS:
            case REPORT_PROGRESS:
            case REPORT_NAV_BAR:
            case SAFETY:
            case SHIFT:
            case SCHEDULER:
            case SCHEDULER_DATE_PICKER:
            case SITE_LOGIN:
            case SUPPORT:
            case TOP_JOBS:
            case TROUBLE_TICKETS:
                return true;

            default:
                return false;
        }
    }
}
