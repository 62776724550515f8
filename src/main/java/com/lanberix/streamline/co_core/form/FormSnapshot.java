/*
 * Stores a saved state of a form for one object instance as a row in the formsnapshot table. The
 * state includes the parent ids, user, server, per-field values, attachments and page state. The
 * two applyFor methods copy that state back: one onto a list of fields by matching field ids, the
 * other onto an instance's attachments. Neither reads the other's data, so field values and
 * attachments are restored by separate calls.
 */
package com.lanberix.streamline.co_core.form;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomAttachment;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.field.FieldSnapshot;
import com.lanberix.streamline.core.entity.PagesStateHolder;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.domain.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@DatabaseTable(tableName = "formsnapshot")
public class FormSnapshot {

    private static final Logger log = LoggerFactory.getLogger(FormSnapshot.class);

    public static final String KEY_OBJECT = "object";
    public static final String KEY_INSTANCE = "instance";
    public static final String KEY_PARENT_OBJECT = "parent_object";
    public static final String KEY_PARENT_INSTANCE = "parent_instance";
    public static final String KEY_USER = "user";
    public static final String KEY_SERVER = "server";

    @DatabaseField(columnName = KEY_OBJECT)
    public int objectId;

    @DatabaseField(columnName = KEY_INSTANCE)
    public int instanceId;

    @DatabaseField(columnName = KEY_PARENT_OBJECT)
    public int parentObjectId;

    @DatabaseField(columnName = KEY_PARENT_INSTANCE)
    public int parentInstanceId;

    @DatabaseField(columnName = KEY_USER, foreign = true, foreignAutoRefresh = true)
    public User user;

    @DatabaseField(columnName = KEY_SERVER)
    public String server;

    /**
     * The database fills this in on insert because generatedId is set; it is exposed through
     * getGeneratedId and setGeneratedId.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    protected int id;

    @DatabaseField(dataType = DataType.SERIALIZABLE, columnName = "field_snapshots")
    public ArrayList<FieldSnapshot> fieldSnapshots;

    @DatabaseField(dataType = DataType.SERIALIZABLE, columnName = "attachments")
    public ArrayList<CustomAttachment> attachments;

    @DatabaseField(dataType = DataType.SERIALIZABLE, columnName = "pages_state")
    public PagesStateHolder pagesStateHolder;

    public int getGeneratedId() {
        return id;
    }

    public void setGeneratedId(int id) {
        this.id = id;
    }

    /**
     * Does nothing when either list is null. Each field looks up its snapshot by id and applies
     * it; fields without a snapshot keep their current values. If two snapshots share an id, only
     * the first found is used.
     */
    public void applyFor(List<CField> fieldList) {
        if (this.fieldSnapshots == null || fieldList == null) {
            return;
        }
        log.toDebug(String.format("Apply %d snapshot fields, %d fields in form", fieldSnapshots.size(), fieldList.size()));
        for (CField field : fieldList) {
            FieldSnapshot snapshot = findSnapShot(this.fieldSnapshots, field.getId());
            if (snapshot != null) {
                log.toTrace(String.format("Restore value '%s' from snapshot for field '%s'", snapshot.value, field.getAlias()));
                field.applySnapshot(snapshot);
            }
        }
    }

    private FieldSnapshot findSnapShot(List<FieldSnapshot> fieldSnapshots, final int fieldId) {
        return CollectionUtils.find(fieldSnapshots, COPredicates.fieldSnapshotsById(fieldId));
    }

    /**
     * When the instance has no attachments, its list is replaced by the snapshot's list, which may
     * be null. Otherwise, snapshot attachments not already present by equals are appended. For
     * example, instance [A, B] with snapshot [B, C] becomes [A, B, C], and a null snapshot list
     * leaves the instance unchanged.
     */
    public void applyFor(CustomInstance instance) {
        log.toDebug(String.format(Locale.US, "Apply snapshot for instance, co: %d, ci: %d", instance.getCoID(), instance.getCiID()));
        ArrayList<CustomAttachment> instanceAttachments = instance.getAttachments();
        if (instanceAttachments == null || instanceAttachments.isEmpty()) {
            log.toTrace(String.format("Set attachments to instance: %s", attachments));
            instance.setAttachments(attachments);
        } else if (attachments != null) {
            for (CustomAttachment attachment : attachments) {
                if (!instanceAttachments.contains(attachment)) {
                    log.toTrace(String.format("Add attachment from snapshot: %s", attachment));
                    instanceAttachments.add(attachment);
                }
            }
            instance.setAttachments(instanceAttachments);
        }
    }
}
