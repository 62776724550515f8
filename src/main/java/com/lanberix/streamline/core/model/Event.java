/*
 * Stores a scheduled event as an ORMLite row in the events table and maps it to and from JSON
 * through Gson, where fields marked Expose(serialize = false) can be read from JSON but are not
 * written back. Its lifecycle comes from the State enum, the closed flag, the linked report and a
 * TemplateDescriber snapshot, and isSent, isNew and hasReportNotClosedAndCompletedPartially each
 * combine these. updateDescriber rebuilds that snapshot from a template plus server and local
 * dynamic parameters. mergeServerDynamics folds the report's server parameters into the
 * superclass's serverDynamicParameters. Equality and hashing use the server id alone, not the
 * generated row id.
 */
package com.lanberix.streamline.core.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.co.providers.entities.COToCoreRelation;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.entity.TemplateModification;
import com.lanberix.streamline.core.helper.TemplateHelper;
import com.lanberix.streamline.core.model.flex.FlexDynamic;
import com.lanberix.streamline.ui.adapter.BaseSchedulerAdapter;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

@DatabaseTable(tableName = "events")
public class Event extends EntityTemplateBased implements BaseSchedulerAdapter.Visitable, TimeBased {

    public static final String KEY_TYPE = "type";
    public static final String KEY_BIND_TICKET = "bind_ticket";
    public static final String KEY_ID = "id";
    public static final String KEY_EXTERNAL_NUMBER = "external";
    public static final String KEY_DATE_CREATED = "date_created";
    public static final String KEY_HASH = "hash";
    public static final String KEY_REPORT = "report";
    public static final String KEY_ROW_ID = "rowId";
    public static final String KEY_LAST_CHANGED = "last_changed";
    public static final String KEY_DUE_DATE = "due_date";
    public static final String KEY_CREATED_OFFLINE = "created_offline";
    public static final String KEY_START_FROM_DATE = "start_from_date";
    public static final String KEY_PRIORITY = "priority";
    public static final String KEY_STARTED_AT = "started_at";
    public static final String KEY_STATE = "state";
    public static final String KEY_WRONG_LOCATION_REASON = "wrong_location_reason";
    public static final String KEY_TEMPLATE_MODIFICATION = "template_modification";
    public static final String KEY_END_FILL_LOCATION = "end_fill_location";
    private static final String TEMP_HASH = "temp_hash";
    public static final String KEY_ACTIVITY = "activity";
    public static final String KEY_PROJECT_ID = "project_id";
    public static final String KEY_COMPILATION = "compilation";
    public static final String KEY_SITE = "site";
    public static final String KEY_CLOSED = "closed";
    public static final String KEY_SEND_REPORT_ERROR = "send_report_error";
    public static final String KEY_START_TIME = "start_date";
    public static final String KEY_END_TIME = "end_date";
    public static final String KEY_NOTIFIED = "notified";
    public static final String KEY_DESCRIBE_COMPLETED = "describer";
    public static final String KEY_DESCRIPTION = "description";

    /**
     * Each flag is a distinct power of two, so several can be held at once in flag and tested or
     * changed with checkStateFlag and changeStateFlag.
     */
    private static final int FLAG_IS_OFFLINE = 2;
    private static final int FLAG_IS_NEW = 4;
    private static final int FLAG_IS_CONTENT_CHANGED = 8;
    private static final int FLAG_IS_STORED = 16;
    private static final int FLAG_CAN_BE_SENT = 32;

    /**
     * Local row key generated by ORMLite, separate from the server id in id; equals and hashCode
     * ignore it.
     */
    @DatabaseField(columnName = KEY_ROW_ID, generatedId = true)
    public int tableID;

    @Expose(serialize = false)
    @SerializedName(KEY_PRIORITY)
    @DatabaseField(columnName = KEY_PRIORITY)
    public int priority;

    @DatabaseField(columnName = KEY_DATE_CREATED, dataType = DataType.DATE)
    public Date dateCreated;

    @Expose
    @SerializedName(KEY_STARTED_AT)
    @DatabaseField(columnName = KEY_STARTED_AT)
    public Date startedAt;

    @DatabaseField(columnName = KEY_TYPE)
    @Expose(serialize = false)
    @SerializedName(KEY_TYPE)
    public String type;

    /**
     * Defaults to -1 when neither the database nor JSON supplies a value.
     */
    @DatabaseField(columnName = KEY_BIND_TICKET)
    @Expose(serialize = false)
    @SerializedName(KEY_BIND_TICKET)
    public int bindTicket = -1;

    @DatabaseField(columnName = KEY_PROJECT_ID)
    @Expose(serialize = false)
    @SerializedName(KEY_PROJECT_ID)
    public String projectID;

    @DatabaseField(columnName = KEY_HASH)
    @Expose(serialize = false)
    @SerializedName(KEY_HASH)
    public String hash;

    @Expose
    @SerializedName(KEY_ID)
    @DatabaseField(columnName = KEY_ID)
    public int id;

    @DatabaseField(columnName = KEY_CLOSED)
    @Expose(serialize = false)
    @SerializedName(KEY_CLOSED)
    protected boolean closed;

    /**
     * Stored as a serialized blob column and has no Expose annotation, so it never travels through
     * Gson.
     */
    @DatabaseField(columnName = KEY_DESCRIBE_COMPLETED, dataType = DataType.SERIALIZABLE)
    protected TemplateDescriber describer;

    @DatabaseField(columnName = KEY_DESCRIPTION)
    @Expose(serialize = false)
    @SerializedName(KEY_DESCRIPTION)
    public String description;

    @Expose
    @SerializedName(KEY_DUE_DATE)
    @DatabaseField(columnName = KEY_DUE_DATE, dataType = DataType.DATE)
    public Date dueDate;

    /**
     * Defaults to true, so a freshly built event counts as notified until setNotified(false) is
     * called.
     */
    @DatabaseField(columnName = KEY_NOTIFIED)
    protected boolean notified = true;

    @Expose(serialize = false)
    @SerializedName(KEY_EXTERNAL_NUMBER)
    @DatabaseField(columnName = KEY_EXTERNAL_NUMBER)
    public String externalNumber;

    /**
     * foreignAutoRefresh makes ORMLite load the whole activity row with the event, which isPartial
     * relies on; the compilation and report columns below lack it, so after a query those objects
     * hold little more than their id.
     */
    @Expose(serialize = false)
    @SerializedName(KEY_ACTIVITY)
    @DatabaseField(columnName = KEY_ACTIVITY, foreign = true, foreignAutoRefresh = true)
    public ActivityEvent activity;

    @Expose
    @SerializedName(KEY_START_TIME)
    @DatabaseField(columnName = KEY_START_TIME, dataType = DataType.DATE)
    public Date startTime;

    @Expose
    @SerializedName(KEY_END_TIME)
    @DatabaseField(columnName = KEY_END_TIME, dataType = DataType.DATE)
    public Date endTime;

    @Expose
    @SerializedName(KEY_START_FROM_DATE)
    @DatabaseField(columnName = KEY_START_FROM_DATE, dataType = DataType.DATE)
    public Date startFromDate;

    @DatabaseField(columnName = KEY_STATE)
    protected State state;

    @Expose(serialize = false)
    @SerializedName(KEY_COMPILATION)
    @DatabaseField(columnName = KEY_COMPILATION, foreign = true)
    protected CompilationOrder compilationHead;

    @Expose(serialize = false)
    @SerializedName(KEY_REPORT)
    @DatabaseField(columnName = KEY_REPORT, foreign = true)
    public Report report;

    @DatabaseField(columnName = KEY_SITE, foreign = true, foreignAutoRefresh = true)
    @Expose(serialize = false)
    @SerializedName(KEY_SITE)
    public Site site;

    @Expose(serialize = false)
    @SerializedName(KEY_LAST_CHANGED)
    @DatabaseField(columnName = KEY_LAST_CHANGED)
    public long lastChanged;

    @DatabaseField(columnName = KEY_SEND_REPORT_ERROR)
    @Expose(serialize = false)
    @SerializedName(KEY_SEND_REPORT_ERROR)
    public String sendReportError;


    @DatabaseField(columnName = KEY_WRONG_LOCATION_REASON)
    public String wrongLocationReason;

    @Expose
    @SerializedName(KEY_END_FILL_LOCATION)
    @DatabaseField(columnName = KEY_END_FILL_LOCATION, dataType = DataType.SERIALIZABLE)
    public DeviceLocationPoint completeEventFillPoint;

    @DatabaseField(columnName = KEY_TEMPLATE_MODIFICATION)
    public TemplateModification templateModification;

    @DatabaseField(columnName = "coRelation", dataType = DataType.SERIALIZABLE)
    public COToCoreRelation coRelation;

    /**
     * These four fields have no DatabaseField, so ORMLite does not store them and they return to
     * their defaults when an event is loaded again.
     */
    protected boolean canBeSent;
    protected int flag;
    protected boolean isChanged;
    protected boolean isNew;

    @DatabaseField(columnName = KEY_CREATED_OFFLINE)
    protected boolean isCreatedInOffline;

    /**
     * startedAt at epoch 0 means "not started" (see isStarted). hash starts as a placeholder
     * value.
     */
    public Event(int id, Report report) {
        this.id = id;
        this.startedAt = new Date(0L);
        this.hash = TEMP_HASH;
        this.report = report;
        this.state = State.UNKNOWN;
        // Gives a new event a describer at once instead of leaving the field null until
        // updateDescriber runs.
        this.describer = Template.getDescriber((Template) null);
    }

    public Event() {
        this(-1, null);
        // ORMLite and Gson can build objects through this constructor and then fill in fields, so
        // dateCreated keeps the current device time only when no stored or parsed value replaces
        // it; since dateCreated is not exposed to Gson, an event parsed from JSON keeps that time.
        this.dateCreated = DependencyInjector.getInstance(DeviceManagerImpl.class).getCurrentRealDate();
    }

    public CompilationHead getCompilationHead() {
        return compilationHead;
    }

    /**
     * Returns the same object as getCompilationHead, typed as the concrete CompilationOrder.
     */
    public CompilationOrder getCompilationOrder() {
        return compilationHead;
    }

    public void setCompilationHead(CompilationHead compilationHead) {
        // Builds a new CompilationOrder holding only the hash and id of the argument, so its other
        // fields are dropped and later changes to the argument do not reach this event; a null
        // argument throws NullPointerException.
        this.compilationHead = new CompilationOrder();
        this.compilationHead.setHash(compilationHead.getHash());
        this.compilationHead.setId(compilationHead.getId());
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
        // Every state change stamps lastChanged with wall-clock milliseconds.
        lastChanged = System.currentTimeMillis();
    }

    public boolean isCreatedInOffline() {
        return isCreatedInOffline;
    }

    public boolean isNew() {
        // The isNew flag alone is not enough: once the event is sending, sent, failed to send or
        // closed it stops counting as new, even if setIsNew(true) was called.
        return isNew && state != State.REPORT_SENDING && state != State.REPORT_SENT && state != State.REPORT_SENT_ERROR && !isClosed();
    }

    public boolean isStarted() {
        // Epoch zero is the not-started marker set by the constructor; a null startedAt, such as
        // one parsed from JSON without that key, makes this call throw NullPointerException.
        Date startTime = new Date(0L);
        return !startedAt.equals(startTime);
    }

    public boolean isChanged() {
        return isChanged;
    }

    public boolean allMandatoryFilled() {
        // Reads canBeSent, which is not persisted, so after a reload this returns false until
        // setAllMandatoryFilled is called again.
        return canBeSent;
    }

    public void setAllMandatoryFilled(boolean allMandatoryFilled) {
        this.canBeSent = allMandatoryFilled;
    }

    public boolean isSending() {
        return state == State.REPORT_SENDING;
    }

    public boolean isSent() {
        boolean isComplete = getDescriber().isComplete();
        // hasSentReportError is true when no error text is stored.
        boolean hasSentReportError = TextUtils.isEmpty(sendReportError);
        // All four conditions must hold: for example, state REPORT_SENT with sendReportError
        // "timeout" gives false, and so does a report whose id is 0.
        return hasReport() && isComplete && hasSentReportError && state == State.REPORT_SENT;
    }

    public boolean hasReport() {
        // A report id of 0 counts the same as having no report.
        return report != null && report.getId() != 0;
    }

    public boolean hasReportNotClosedAndCompletedPartially() {
        boolean isComplete = getDescriber().isComplete();
        return hasReport() && !isComplete && !isClosed() && !isSent();
    }

    public boolean isClosed() {
        return closed;
    }

    public void markCreatedInOffline() {
        isCreatedInOffline = true;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public void setChanged() {
        isChanged = true;
    }

    public boolean hasSite() {
        // A site id of -1 counts as no site, matching the -1 that getSiteID returns for a null
        // site.
        return site != null && site.getId() != -1;
    }

    protected boolean checkStateFlag(int stateValue) {
        // True only when every bit in stateValue is set, so a mask of several flags needs all of
        // them.
        return (flag & stateValue) == stateValue;
    }

    protected void changeStateFlag(int stateValue, boolean state) {
        if (checkStateFlag(stateValue) != state) {
            // XOR flips only the bits in stateValue: with flag 2, changeStateFlag(8, true) gives
            // 10 and a second call leaves 10; with a mixed mask such as 10 on flag 2 the check is
            // false, so XOR gives 8 and clears bit 2.
            flag ^= stateValue;
        }
    }

    public boolean hasDescriber() {
        return describer != null;
    }

    public TemplateDescriber getDescriber() {
        return describer;
    }

    public void setDescriber(TemplateDescriber describer) {
        this.describer = describer;
    }

    public void updateDescriber() {
        // Uses the template returned by the superclass's getTemplate.
        updateDescriber(getTemplate());
    }

    public void updateDescriber(Template template) {
        TemplateHelper helper = new TemplateHelper(template);
        // The template is changed in place: it is cleared first, then server parameters are
        // applied and local ones after them, and only then is its describer state computed and
        // copied into this event.
        helper.clear();
        helper.applyDynamicParameters(getDynamicParametersFromServer(), true);
        helper.applyDynamicParameters(getDynamicParametersFromLocal(), false);
        template.calculateDescriberState();
        describer = Template.getDescriber(template);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Event)) {
            return false;
        }

        final Event that = (Event) obj;
        // Only the server id is compared, so two unsaved events that both still have the default
        // id -1 are equal and share a hash bucket.
        return this.id == that.id;
    }

    @Override
    public int hashCode() {
        // Uses id alone, matching equals.
        return getID();
    }

    @Override
    public BaseSchedulerAdapter.Visitable.Type getType() {
        return BaseSchedulerAdapter.Visitable.Type.EVENT;
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public int getSiteID() {
        return site == null ? -1 : site.getId();
    }

    @Override
    public String toString() {
        // Locale.US keeps number formatting the same on every device; a missing report is shown
        // with id -1.
        return String.format(Locale.US, "id %d, state %s, closed %b, report id %d, co relation: '%s'", id, state, closed, report == null ? -1 : report.getId(), coRelation);
    }

    @Override
    public Date getStartTime() {
        return startTime;
    }

    @Override
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    @Override
    public Date getEndTime() {
        return endTime;
    }

    @Override
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    @Override
    public Date getDueDate() {
        return dueDate;
    }

    @Override
    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    @Override
    public Date getStartFromDate() {
        return startFromDate;
    }

    @Override
    public void setStartFromDate(Date startFromDate) {
        this.startFromDate = startFromDate;
    }

    public boolean isPartial() {
        // False when no activity is linked.
        return activity != null && activity.canPartial();
    }

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public void mergeServerDynamics() {
        // Returns without touching lastChanged when there is no report, or when the report's
        // server list is null or empty.
        if (!hasReport()) {
            return;
        }

        final Collection<FlexDynamic> dynamicParametersFromServer = report.getDynamicParametersFromServer();
        if (dynamicParametersFromServer == null || dynamicParametersFromServer.isEmpty()) {
            return;
        }

        // Report items go into the set first and HashSet.add keeps the existing element on a
        // duplicate, so when both sides hold equal FlexDynamic values the report's copy wins;
        // serverDynamicParameters must not be null here.
        HashSet<FlexDynamic> mergedResult = new HashSet<>();
        for (FlexDynamic dynamic : dynamicParametersFromServer) {
            mergedResult.add(dynamic);
        }
        for (FlexDynamic dynamic : serverDynamicParameters) {
            mergedResult.add(dynamic);
        }
        // The field is replaced by a new HashSet, so any order the earlier collection had is lost.
        serverDynamicParameters = mergedResult;
        lastChanged = System.currentTimeMillis();
    }

    public enum State {
        /**
         * ORMLite stores enum columns by constant name by default, so renaming a constant would
         * stop stored rows from matching it.
         */
        UNKNOWN, REPORT_SENDING, REPORT_SENT, REPORT_SENT_ERROR
    }
}
