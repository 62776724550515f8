/*
 * Enumerates the server commands the client can issue, each pairing a relative request path with
 * two boolean flags. Constants declared with one argument get both flags false, and those with two
 * get the second flag false, because the shorter constructors chain into the three-argument one.
 * Callers read the path and flags through the getters.
 */
package com.lanberix.streamline.net;

public enum NetCommands {
    /**
     * Paths are relative, with no leading slash, and some begin with a version segment such as
     * v2/.
     */
    ACTIVITY_SYNC("activities"),
    ACTIVITY_HASH("activities/hash"),
    /**
     * The three-argument form sets both flags explicitly; here useful is false and alone is true.
     */
    COMPILATION_SYNC("compilations/sync", false, true),
    CHAT_LIST_SYNC("chats"),
    CHAT_SHOW("chats/show"),
    /**
     * The two-argument form sets only useful; alone stays false.
     */
    CHAT_MARK("chats/mark_as_read", true),
    CHAT_CREATE_MESSAGE("chats/msg", true),
    CHAT_ROOM_CREATE("chats/create", true),
    CHAT_GROUPS_LIST("chats/groups"),
    CHAT_GROUPS_HASH("chats/groups/hash"),
    CHECK_NEW_VERSION("mobile_clients/latest"),
    CONNECTION_CHECKER_SEND_LOG("help/tools/net"),
    CO_LIST("custom_objects"),
    CO_ACTIONS("custom_objects/actions"),
    CO_APPEARANCES("custom_objects/appearances"),
    CO_FIELDS("custom_objects/fields"),
    CO_FORMS("custom_objects/forms"),
    CO_LAYOUTS("custom_objects/layouts"),
    CO_PERMISSIONS("custom_objects/permissions"),
    CO_PRIVILEGES("custom_objects/privileges"),
    CO_PRIVILEGES_UPDATES("custom_objects/privileges/updates", false, true),
    CO_SHOW("custom_objects/show"),
    CO_UI_RULES("custom_objects/ui_rules"),
    CO_UPDATES("custom_objects/updates", false, true),
    CO_VIEWS("custom_objects/views"),
    CO_META("custom_objects/meta"),
    CO_FILTERS("custom_objects/filters"),
    GLOBAL_ACTIONS("global_actions"),
    GLOBAL_ACTIONS_UPDATES("global_actions/updates", false, true),
    CI_ACTION("custom_instances/actions"),
    CI_DELETED("custom_instances/deleted"),
    CI_FIND("custom_instances/find"),
    CI_GLOBAL_ACTIONS("custom_instances/global_actions"),
    CI_LIST("custom_instances/views"),
    CI_NEAR_JOB_BY_SITES("custom_instances/views/notify/info"),
    CI_LIST_RELATED("custom_instances/views/related"),
    CI_LIST_DETAILS("custom_instances/show"),
    /**
     * Separate constant from CI_LIST_DETAILS, differing only by the v2/ prefix on the same path.
     */
    V2_CI_LIST_DETAILS("v2/custom_instances/show"),
    CI_UPDATE("custom_instances/update"),
    CI_UPDATES("custom_instances/updates", false, true),
    CI_GET_INSTANCES("custom_instances", false, true),
    V2_CI_GET_INSTANCES("v2/custom_instances", false, true),
    V2_CI_GET_DELETED_INSTANCES("v2/custom_instances/deleted", false, true),
    CI_CREATE("custom_instances/create"),
    CI_DELETE("custom_instances/delete"),
    CI_EXEC_ON_SERVER("custom_instances/exec_on_server"),
    CI_GET_REFERENCES_AUTOCOMPLETE("custom_instances/fields/autocomplete"),
    CI_GET_REFERENCE_DETAILS("custom_instances/fields/reference"),
    CI_GET_REFERENCE_TO_LIST("custom_instances/fields/reference_to_list"),
    CI_GET_JOURNAL_HISTORY("custom_instances/fields/journal"),
    CI_GET_JOURNAL_HISTORY_LIST("custom_instances/fields/journal/list"),
    CI_GET_GEOSEARCH_RESULT("custom_instances/fields/geosearch"),
    CI_GET_AUDIT_RECORDS("custom_instances/audit"),
    CI_CREATE_AUDIT_RECORDS("custom_instances/audits/create", true),
    CI_UPDATE_AUDIT_RECORDS("custom_instances/audits/update", true),
    CI_DELETE_AUDIT_RECORDS("custom_instances/audits/delete", true),
    CI_CREATE_ATTACHMENT("custom_instances/attachments/create"),
    CI_DELETE_ATTACHMENT("custom_instances/attachments/delete"),
    CI_DUPLICATE_ATTACHMENT("custom_instances/attachments/duplicate"),
    CI_LINK_ATTACHMENT("custom_instances/attachments/link"),
    CI_NOTIFICATIONS("custom_instances/notifications"),
    CI_MAP("custom_instances/views/map/sorted"),
    CI_MAP_FULL("custom_instances/views/map/sorted/full"),
    CI_MAP_DIFF("custom_instances/views/map/sorted/diff"),
    CI_MAP_SEARCH("custom_instances/views/map/search"),
    CI_COMMENT_CREATE("custom_instances/comments/create"),
    CI_CALENDAR("custom_instances/views/calendar"),
    CI_GET_HASHES("custom_instances/hashes"),
    CI_GET_ARCHIVE("custom_instances/archive"),
    COMMENTS_LIST("comments/list"),
    COMMENTS_CREATE("comments/create", true),
    ERROR_SYNC("statuses"),
    ERROR_HASH("statuses/hash"),
    EQUIPMENT_SYNC("equipment"),
    EQUIPMENT_APPROVE("equipment/approve", true),
    EVENT_LIST("events"),
    EVENT_CREATE("events/create", false, true),
    EVENT_LIST_LITE("events/lite"),
    EVENT_LIST_BUCKET("events/bucket"),
    EVENT_LIST_NEAR("events/near"),
    /**
     * Among the event entries, only this one and EVENT_CREATE set alone to true.
     */
    EVENT("events/show", false, true),
    EVENT_LIST_TOP("events/top"),
    EVENT_CANCEL("events/update/remove", true),
    EVENT_POSTPONE("events/update/cancel", true),
    EVENT_TAKE_OUT_FROM_BUCKET("events/assign_to_me", true),
    EVENT_UPDATE("events/update", true),
    EVENT_CUSTOM_LIST("events/custom"),
    EVENT_CUSTOM_LIST_BUCKET("events/custom/bucket"),
    EVENT_CUSTOM_UPDATE("events/custom/update", true),
    FILE_UPLOAD("files/create"),
    INVENTORY_OLD_PN_HASH("inventory/pns/hash"),
    INVENTORY_OLD_PN_SYNC("inventory/pns"),
    INVENTORY_OLD_SYNC("inventory/show/site"),
    /**
     * This path and the one on the next line are also used by INVENTORY_LIST_FOR_CONNECTION and
     * INVENTORY_LIST_FOR_ADDING, so a path alone does not identify a single constant.
     */
    INVENTORY_OLD_GET_LIST_CONNECT("inventory/list/for_connecting"),
    INVENTORY_OLD_GET_LIST_ADD("inventory/list/for_adding"),
    INVENTORY_OLD_UPDATE_TEMPLATE("inventory/update/resource"),
    INVENTORY_OLD_UPDATE_DATA("inventory/update/site"),
    INVENTORY_OLD_SYNC_MODEL("inventory/show/object"),
    INVENTORY_OLD_ASSET_MOVE("inventory/assets/move"),
    INVENTORY_SYNC("inventory/show_site"),
    INVENTORY_SYNC_POSSIBLE_UNITS("inventory/possible_units"),
    /**
     * Same path as INVENTORY_OLD_GET_LIST_CONNECT; the two constants differ only in name.
     */
    INVENTORY_LIST_FOR_CONNECTION("inventory/list/for_connecting"),
    INVENTORY_LIST_FOR_ADDING("inventory/list/for_adding"),
    INVENTORY_SUBMIT_CHANGES("inventory/submit"),
    KNOWLEDGE_DB_ARTICLE_LIST("knowledge"),
    KNOWLEDGE_DB_ARTICLES_DETAILS("knowledge/show"),
    POSITIONS_CREATE("positions/create", true),
    REPORTS_LIST("reports"),
    REPORTS_SHOW("reports/show"),
    REPORTS_CREATE("reports/create", true),
    REPORTS_GET_OBJECT_HISTORY("reports/items/show"),
    SAFETY_NOTIFY("safety/notify", true),
    SAFETY_TOGGLE("safety/toggle", true),
    SETTINGS_SYNC("settings"),
    SHIFT_NOTIFY("shift", true),
    SITES_SYNC("sites"),
    SITES_HASH("sites/hash"),
    SITES_LOGIN("sites/login", true),
    SITES_LOGOUT("sites/logout", true),
    TEAM_EVENT_LIST("team/events"),
    TEAM_USERS_SHIFT_STATUS("team/users"),
    TEAM_RECENT_ACTIVITIES("team/activities"),
    TEMPLATE_SYNC("templates/show"),
    TICKETS_LIST("tickets/list"),
    TICKETS_LIST_LITE("tickets/list/light"),
    TICKETS_LIST_SITE("tickets/list/site"),
    TICKETS_LIST_ACKNOWLEDGE("tickets/acknowledge_list"),
    TICKETS_RAISE_NEW("tickets/new"),
    TICKETS_UPDATE("tickets/update", true),
    TICKETS_ACCEPT("tickets/accept", true),
    TICKETS_DECLINE("tickets/decline", true),
    TICKETS_CREATE("tickets/create"),
    TICKETS_PUNCH_LIST("tickets/list/event"),
    TICKETS_ACTIVITIES("tickets/activities"),
    /**
     * The only user entry with a flag set.
     */
    USER_LOGIN("users/login", false, true),
    USER_LOGOUT("users/logout"),
    USER_LOGIN_SEND_CODE("users/login/send_code"),
    USER_LOGIN_REQUEST_CODE("users/login/request_code"),
    USER_CHANGE_PASSWORD("users/change_passwd"),
    USER_LOGIN_FORGOT_PASSWORD("users/login/forgot_password"),
    USERS_SYNC("users"),
    USERS_HASH("users/hash"),
    USERS_SHIFTS("users/shifts"),
    STOPWATCH_REPORT("stopwatch_report", true),
    CRASH_LOG("crash_logs/create"),
    LOG_REQUEST_UPDATE("log_requests/update", true),
    LOG_REQUEST("log_requests"),
    PUSH_NOTIFICATIONS_SETUP("push_notifications/setup");

    /**
     * Package-private and non-final; all three fields are assigned only in the three-argument
     * constructor.
     */
    String commandName;
    boolean useful;
    boolean alone;

    /**
     * Every constant ends up here, directly or through the shorter constructors.
     */
    NetCommands(String commandName, boolean useful, boolean alone) {
        this.commandName = commandName;
        this.useful = useful;
        this.alone = alone;
    }

    /**
     * Chains through the two-argument form, so both flags become false.
     */
    NetCommands(String commandName) {
        this(commandName, false);
    }

    /**
     * Leaves alone false.
     */
    NetCommands(String commandName, boolean useful) {
        this(commandName, useful, false);
    }

    /**
     * Returns the relative path exactly as declared, for example chats/mark_as_read for CHAT_MARK.
     */
    public String getCommandName() {
        return commandName;
    }

    public boolean isUseful() {
        return useful;
    }

    public boolean isAlone() {
        return alone;
    }
}
