/*
 * Models one instance identified by server, coID and ciID together, holding its field values as
 * CustomFillParameter entries, its attachments, comments and dynamic counts, plus local sync
 * state. Gson maps the @Expose fields to the KEY_ names, while writeExternal and readExternal
 * carry the full state in a fixed order, including offline edit, parent and attachment-name lists.
 * setFillParameters merges server values into the existing parameters in place, and setOfflineEdit
 * moves status along with the kind of pending offline change. The is... predicates derive sync
 * state from ciID, inserted, offlineEdit and status taken together.
 */
package com.lanberix.streamline.co_core;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchItem;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchItemType;
import com.lanberix.streamline.co_core.ext.InstanceStatuses;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_js.wrapper.JSCustomInstanceWrapper;
import com.lanberix.streamline.core.helper.FileHelper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.osmdroid.api.IGeoPoint;

public class CustomInstance implements CustomFillParameterHolder, Externalizable, QuickSearchItem {
    public static final String KEY_CI_ID = "id";
    public static final String KEY_CO_ID = "co_id";
    public static final String KEY_SERVER = "server";
    public static final String KEY_DYNAMIC_PARAMS = "dynamic";
    public static final String KEY_RELATED_PARAMS = "related";
    public static final String KEY_REFERENCE_TO_LIST = "reference_to_list";
    public static final String KEY_FLEXIBLE_PARAMS = "flexible";
    public static final String KEY_TIME = "time";

    public static final String KEY_LAST_SYNC = "last_sync";
    public static final String KEY_LAST_MOD = "last_mod";
    public static final String KEY_STATUS = "status";
    public static final String KEY_INSERTED = "inserted";
    public static final String KEY_ATTACHMENTS = "attachments";
    public static final String KEY_COMMENTS = "comments";

    @Expose
    @SerializedName(KEY_CI_ID)
    protected int ciID;

    protected int coID;

    @Expose
    @SerializedName(KEY_SERVER)
    protected String server = "";

    @Expose
    @SerializedName(KEY_TIME)
    protected long time;

    /**
     * serialize = false means the value is taken from JSON when parsing but left out when writing;
     * lastMod and comments work the same way.
     */
    @Expose(serialize = false)
    @SerializedName(KEY_LAST_SYNC)
    protected long lastSyncTime;

    @Expose(serialize = false)
    @SerializedName(KEY_LAST_MOD)
    protected Date lastMod;

    @Expose
    @SerializedName(KEY_INSERTED)
    protected boolean inserted = true;

    @Expose
    @SerializedName(KEY_DYNAMIC_PARAMS)
    protected ArrayList<CustomFillParameter> fillParameters = new ArrayList<>(20);

    @Expose
    @SerializedName(KEY_ATTACHMENTS)
    protected ArrayList<CustomAttachment> attachments = new ArrayList<>(2);

    /**
     * Not mapped to JSON; it is kept only through setAttachmentChanged and the Externalizable
     * stream.
     */
    private boolean attachmentChanged;

    /**
     * Hold file names, not attachment objects; the setters taking CustomAttachment lists convert
     * through getFileNames, the ...Names setters assign lists as given.
     */
    private ArrayList<String> oldAttachments = new ArrayList<>(2);
    private ArrayList<String> newAttachments = new ArrayList<>(2);

    @Expose(serialize = false)
    @SerializedName(KEY_COMMENTS)
    protected ArrayList<CustomAttachment> comments = new ArrayList<>(1);

    @Expose
    @SerializedName(KEY_FLEXIBLE_PARAMS)
    protected ArrayList<CustomFlexibleDynamicCount> flexibleParameters = new ArrayList<>(2);

    @Expose
    @SerializedName(KEY_RELATED_PARAMS)
    protected ArrayList<CustomRelatedDynamicCount> relatedParameters = new ArrayList<>(2);

    @Expose
    @SerializedName(KEY_REFERENCE_TO_LIST)
    protected ArrayList<ReferenceToListDynamicCount> referenceToList = new ArrayList<>(2);

    /**
     * volatile makes a write seen by other threads at once; setOfflineEdit also writes status, but
     * the two writes are not atomic together.
     */
    protected volatile OfflineEdit offlineEdit = new OfflineEdit(OfflineEdit.Type.NONE);
    protected volatile InstanceStatuses status = InstanceStatuses.NOT_DEFINED;
    /**
     * Written into the external stream in full, so serializing an instance also serializes its
     * chain of parents.
     */
    protected CustomInstance parentInstance;

    private String serverGeneratedName;

    private IGeoPoint geoPoint;

    private boolean justFromServer;

    public CustomInstance() {}

    /**
     * Builds one new CustomFillParameter per current field, in field order, and copies the
     * attachment array into a new list; status stays NOT_DEFINED and the other lists keep their
     * empty defaults.
     */
    public CustomInstance(JSCustomInstanceWrapper customInstanceWrapper) {
        this.server = customInstanceWrapper.getServer();
        this.time = customInstanceWrapper.getTime();
        this.coID = customInstanceWrapper.getCoID();
        this.ciID = customInstanceWrapper.getCiID();

        List<CField> currentFields = customInstanceWrapper.getAllCurrentFields();
        this.fillParameters = new ArrayList<>(currentFields.size());
        for (CField currentField : currentFields) {
            CustomFillParameter fillParameter = new CustomFillParameter(currentField);
            fillParameters.add(fillParameter);
        }
        CustomAttachment[] attachmentsArray = customInstanceWrapper.getAttachments();
        this.attachments = new ArrayList<>(Arrays.asList(attachmentsArray));
    }

    /**
     * addAll copies the references into this instance's own list, so later adds or removes on the
     * caller's list do not show here, but the parameter objects are shared.
     */
    public CustomInstance(String server, int coId, int ciId, long time, List<CustomFillParameter> dynamicParameters, InstanceStatuses status) {
        this.server = server;
        this.coID = coId;
        this.ciID = ciId;
        this.time = time;
        this.fillParameters.addAll(dynamicParameters);

        this.status = status;
    }

    /**
     * Takes only the id and a copy of the holder's parameter list; time is reset to 0 and status
     * stays NOT_DEFINED.
     */
    public CustomInstance(String server, int coId, CustomFillParameterHolder instance) {
        this.server = server;
        this.coID = coId;
        this.time = 0;
        this.ciID = instance.getID();
        this.fillParameters = new ArrayList<>(instance.getFillParameters());
    }

    public CustomInstance(String server, int coId, int ciId) {
        this(server, coId, ciId, 0, Collections.<CustomFillParameter>emptyList(), InstanceStatuses.NOT_DEFINED);
    }

    /**
     * Copies only server, ids, time, parameters and status; attachments, comments, dynamic counts,
     * offline edit and parent start from their defaults, and parameter objects are shared with the
     * source.
     */
    public CustomInstance(CustomInstance instance) {
        this(instance.server, instance.coID, instance.ciID, instance.time, instance.fillParameters, instance.status);
    }

    @Override
    public QuickSearchItemType getType() {
        return QuickSearchItemType.CUSTOM_INSTANCE;
    }

    @Override
    public int getID() {
        return ciID;
    }

    @Override
    public ArrayList<CustomFillParameter> getFillParameters() {
        return fillParameters;
    }

    // Updates matching parameters, clears missing ones and appends new ones from the server
    @Override
    public void setFillParameters(ArrayList<CustomFillParameter> serverParams) {
        // Example: local ids [1, 2], server ids [2, 3]: 1 is cleared but kept, 2 is updated from
        // the server copy, and the server's own object for 3 is appended, giving [1, 2, 3]; the
        // collected ids keep the second loop from adding an already merged parameter.
        List<Integer> updatedParams = new ArrayList<>(this.fillParameters.size());
        for (CustomFillParameter param : this.fillParameters) {
            CustomFillParameter correspondingServerParam = findDynamicById(serverParams, param.id);
            if (correspondingServerParam != null) {
                param.update(correspondingServerParam);
                updatedParams.add(param.id);
            } else {
                param.clear();
            }
        }

        for (CustomFillParameter serverParam : serverParams) {
            if (!updatedParams.contains(serverParam.id)) {
                fillParameters.add(serverParam);
            }
        }
    }

    /**
     * Linear scan returning the first parameter with that id or null; a later parameter with the
     * same id is never found.
     */
    private CustomFillParameter findDynamicById(ArrayList<CustomFillParameter> items, int id) {
        for (CustomFillParameter item : items) {
            if (item.id == id) return item;
        }
        return null;
    }

    public ArrayList<CustomAttachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(ArrayList<CustomAttachment> attachments) {
        // A null list is ignored and the current list kept.
        if(attachments == null) return;
        this.attachments = attachments;
    }

    public ArrayList<CustomAttachment> getComments() {
        return comments;
    }

    public void setComments(ArrayList<CustomAttachment> comments) {
        this.comments = comments;
    }

    public List<CustomFlexibleDynamicCount> getFlexibleParameters() {
        return flexibleParameters;
    }

    public void setFlexibleParameters(List<CustomFlexibleDynamicCount> flexibleParameters) {
        // Copies into a new ArrayList, so later changes to the caller's list do not show here.
        this.flexibleParameters = new ArrayList<>(flexibleParameters);
    }

    public ArrayList<CustomRelatedDynamicCount> getRelatedParameters() {
        return relatedParameters;
    }

    public void setRelatedParameters(ArrayList<CustomRelatedDynamicCount> relatedParameters) {
        this.relatedParameters = relatedParameters;
    }

    public ArrayList<ReferenceToListDynamicCount> getReferenceToList() {
        return referenceToList;
    }

    public void setReferenceToList(ArrayList<ReferenceToListDynamicCount> referenceToList) {
        this.referenceToList = referenceToList;
    }

    /**
     * Takes ciId before coID, the reverse of the constructors' coId, ciId order.
     */
    public void setIDs(String server, int ciId, int coID) {
        this.server = server;
        this.ciID = ciId;
        this.coID = coID;
    }

    public int getCiID() {
        return ciID;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public int getCoID() {
        return coID;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public CustomInstance getParentInstance() {
        return parentInstance;
    }

    public void setParentInstance(CustomInstance parentInstance) {
        this.parentInstance = parentInstance;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public Date getLastMod() {
        return lastMod;
    }

    public void setLastMod(Date lastMod) {
        this.lastMod = lastMod;
    }

    public boolean isInserted() {
        return inserted;
    }

    public void setInserted(boolean inserted) {
        this.inserted = inserted;
    }

    public InstanceStatuses getStatus() {
        return status;
    }

    public void setStatus(InstanceStatuses status) {
        this.status = status;
    }

    public OfflineEdit getOfflineEdit() {
        return offlineEdit;
    }

    /**
     * DELETE, CREATE and UPDATE set status to DELETING, CREATING or UPDATING; NONE or a null
     * argument leaves status as it was, and removeOfflineEdit resets only offlineEdit, not status.
     */
    public void setOfflineEdit(OfflineEdit offlineEdit) {
        this.offlineEdit = offlineEdit;

        if (offlineEdit != null) {
            switch (offlineEdit.getType()) {
                case DELETE:
                    status = InstanceStatuses.DELETING;
                    break;
                case CREATE:
                    status = InstanceStatuses.CREATING;
                    break;
                case UPDATE:
                    status = InstanceStatuses.UPDATING;
                    break;
            }
        }
    }

    /**
     * A negative ciID counts as an offline edit even when offlineEdit is NONE; example: ciID -1
     * gives true here and in isNew but false in isCreatedOffline, which needs -2 or lower.
     */
    public boolean isEditedOffline() {
        return offlineEdit.getType() != OfflineEdit.Type.NONE || ciID < 0;
    }

    public boolean isCreatedOffline() {
        return getCiID() < -1;
    }

    /**
     * Each of these three is false for a null or empty list and otherwise true when at least one
     * element matches its COPredicates filter.
     */
    public boolean hasEditedOfflineAttachments() {
        return attachments != null && attachments.size() > 0 && CollectionUtils.find(attachments, COPredicates.attachmentsEditedOffline()) != null;
    }

    public boolean hasNotSyncAttachments() {
        return attachments != null && attachments.size() > 0 && CollectionUtils.find(attachments, COPredicates.attachmentsEditedLocal()) != null;
    }

    public boolean hasEditedOfflineComments() {
        return comments != null && comments.size() > 0 && CollectionUtils.find(comments, COPredicates.commentsEditedOffline()) != null;
    }

    /**
     * fieldId is compared only when it is non-null, so comments with no field id never count.
     */
    public int getCommentsCount(int fieldId) {
        int count = 0;
        if (comments != null) {
            for (CustomAttachment comment : comments) {
                if (comment.fieldId != null && comment.fieldId == fieldId) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Counts attachments of this field whose file name FileHelper treats as a photo, skipping
     * those stored as a file-field value; getVideoAttachmentsCount applies the same rules for
     * video.
     */
    public int getPhotoAttachmentsCount(int fieldId) {
        int count = 0;
        if (attachments != null) {
            for (CustomAttachment attachment : attachments) {
                if (attachment.fieldId != null && attachment.fieldId == fieldId && !attachment.asFileFieldValue) {
                    if (FileHelper.isPhoto(attachment.getFileName())) {
                        count++;
                    }
                }
            }
        }

        return count;
    }

    public int getVideoAttachmentsCount(int fieldId) {
        int count = 0;
        if (attachments != null) {
            for (CustomAttachment attachment : attachments) {
                if (attachment.fieldId != null && attachment.fieldId == fieldId && !attachment.asFileFieldValue) {
                    if (FileHelper.isVideo(attachment.getFileName())) {
                        count++;
                    }
                }
            }
        }

        return count;
    }

    public void removeOfflineEdit() {
        offlineEdit = new OfflineEdit(OfflineEdit.Type.NONE);
    }

    public boolean isDeletedOffline() {
        // A DELETE type already makes isEditedOffline true, so the result depends on the offline
        // edit type alone.
        return isEditedOffline() && getOfflineEdit().getType() == OfflineEdit.Type.DELETE;
    }

    public boolean isNew() {
        // True for a negative ciID or for an instance marked not inserted, whichever holds.
        return ciID < 0 || !inserted;
    }

    public boolean isWaitingForSync() {
        // True when an offline edit is pending as isEditedOffline defines it or status is any of
        // the four sync-pending states.
        return isEditedOffline()
                || getStatus() == InstanceStatuses.CREATING
                || getStatus() == InstanceStatuses.UPDATING
                || getStatus() == InstanceStatuses.DELETING
                || getStatus() == InstanceStatuses.NEED_SYNC;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the triple server, coID and ciID; parameters, status and the rest are
        // ignored, and hashCode uses the same triple so the two stay consistent.
        if (this == o) return true;
        if (!(o instanceof CustomInstance)) return false;

        CustomInstance that = (CustomInstance) o;

        if (ciID != that.ciID) return false;
        if (coID != that.coID) return false;
        if (!server.equals(that.server)) return false;

        return true;
    }

    @Override
    public String toString() {
        // Locale.US keeps %d digits the same on every device locale; toFullString uses the default
        // locale and appends the lists through their own toString.
        return String.format(Locale.US, "host: '%s', id: '%d', coID: '%d', status: '%s', inserted: '%s'",
                server, getID(), getCoID(), getStatus(), isInserted());
    }

    public String toFullString() {
        return String.format("%s, dynamic: %s, attachments: %s, related params: %s", toString(), fillParameters, attachments, relatedParameters);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(coID).append(ciID).append(server).build();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // This order is the stream format: readExternal must read the same values with the same
        // types in the same order, so a new field goes at the same place in both methods.
        out.writeInt(ciID);
        out.writeInt(coID);
        out.writeUTF(server);
        out.writeLong(time);
        out.writeObject(attachments);
        out.writeObject(comments);
        out.writeObject(flexibleParameters);
        out.writeObject(relatedParameters);
        out.writeObject(referenceToList);
        out.writeLong(lastSyncTime);
        out.writeObject(lastMod);
        out.writeBoolean(inserted);
        out.writeBoolean(attachmentChanged);
        // A count or 0/1 flag comes before each optional object so the reader knows whether one
        // follows; an empty parameter list writes only the count 0.
        out.writeInt(fillParameters.size());
        if (!fillParameters.isEmpty()) {
            out.writeObject(fillParameters);
        }
        out.writeInt(offlineEdit == null ? 0 : 1);
        if (offlineEdit != null) {
            out.writeObject(offlineEdit);
        }
        out.writeInt(parentInstance != null ? 1 : 0);
        if (parentInstance != null) {
            out.writeObject(parentInstance);
        }
        out.writeObject(status);
        out.writeBoolean(attachmentChanged);

        out.writeObject(oldAttachments);
        out.writeObject(newAttachments);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Runs on an instance made by the public no-arg constructor, as Externalizable requires,
        // so fields start at their declared defaults.
        ciID = in.readInt();
        coID = in.readInt();
        server = in.readUTF();
        time = in.readLong();
        attachments = (ArrayList<CustomAttachment>) in.readObject();
        comments = (ArrayList<CustomAttachment>) in.readObject();
        flexibleParameters = (ArrayList<CustomFlexibleDynamicCount>) in.readObject();
        relatedParameters = (ArrayList<CustomRelatedDynamicCount>) in.readObject();
        referenceToList = (ArrayList<ReferenceToListDynamicCount>) in.readObject();
        lastSyncTime = in.readLong();
        lastMod = (Date) in.readObject();
        inserted = in.readBoolean();
        attachmentChanged = in.readBoolean();
        int fillCount = in.readInt();
        if (fillCount > 0) {
            // Appends to the default empty list rather than replacing it; with a count of 0 no
            // object is read.
            fillParameters.addAll((List<CustomFillParameter>) in.readObject());
        }
        if (in.readInt() == 1) { // read object is not null
            // When the flag is 0, offlineEdit keeps its default NONE edit rather than becoming
            // null.
            offlineEdit = (OfflineEdit) in.readObject();
        }

        if (in.readInt() == 1) { // read object is not null
            parentInstance = (CustomInstance) in.readObject();
        }
        status = (InstanceStatuses) in.readObject();
        attachmentChanged = in.readBoolean();

        oldAttachments = (ArrayList<String>) in.readObject();
        newAttachments = (ArrayList<String>) in.readObject();
    }

    public void setAttachmentChanged(boolean attachmentChanged) {
        this.attachmentChanged = attachmentChanged;
    }

    public boolean isAttachmentChanged() {
        return attachmentChanged;
    }

    public List<String> getOldAttachments() {
        return oldAttachments;
    }

    public List<String> getNewAttachments() {
        return newAttachments;
    }

    public void setOldAttachments(ArrayList<CustomAttachment> fullOldAttacments) {
        // Stores only the file names; a null list gives an empty name list.
        this.oldAttachments = getFileNames(fullOldAttacments);
    }

    public void setOldAttachmentsNames(ArrayList<String> oldAttachments) {
        this.oldAttachments = oldAttachments;
    }

    public void setNewAttachmentsNames(ArrayList<String> newAttachments) {
        this.newAttachments = newAttachments;
    }

    public void setNewAttachments(ArrayList<CustomAttachment> fullNewAttacments) {
        this.newAttachments = getFileNames(fullNewAttacments);
    }

    private ArrayList<String> getFileNames(ArrayList<CustomAttachment> attachmentArrayList) {
        // Keeps the attachment order; null input yields an empty list, never null.
        final int size = (attachmentArrayList != null) ? attachmentArrayList.size() : 0;
        ArrayList<String> result = new ArrayList<>(size);

        if (attachmentArrayList != null) {
            for (CustomAttachment attacment : attachmentArrayList) {
                result.add(attacment.getFileName());
            }
        }

        return result;
    }

    public List<CustomAttachment> getCommentsForField(int fieldID) {
        // With comments null the result is the immutable Collections.emptyList, so callers must
        // not add to it; otherwise it is a new list trimmed to the matching comments.
        List<CustomAttachment> result = Collections.emptyList();
        if (comments != null) {
            result = new ArrayList<>(comments.size());
            for (CustomAttachment comment : comments) {
                if (comment.fieldId != null && comment.fieldId == fieldID) {
                    result.add(comment);
                }
            }
            ((ArrayList<CustomAttachment>) result).trimToSize();
        }

        return result;
    }

    public String getServerGeneratedName() {
        return serverGeneratedName;
    }

    public void setServerGeneratedName(String serverGeneratedName) {
        this.serverGeneratedName = serverGeneratedName;
    }

    public void setGeoPoint(IGeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public IGeoPoint getGeoPoint() {
        return geoPoint;
    }

    public boolean isJustFromServer() {
        return justFromServer;
    }

    public void setJustFromServer(boolean justFromServer) {
        this.justFromServer = justFromServer;
    }

    public void addAttachments(List<CustomAttachment> newAttachments) {
        // Appends to the current list; the given attachment objects are shared, not copied.
        this.attachments.addAll(newAttachments);
    }
}
