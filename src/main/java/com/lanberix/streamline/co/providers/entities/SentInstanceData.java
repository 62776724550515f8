/*
 * Builds the request data for sending a record to a server. from wraps the record through
 * SendInstanceConverter. When the record carries offline edit attributes, it also copies the
 * parent field, parent object and parent record IDs. The with and flag methods change this same
 * object and return it for chaining, and build returns it as is.
 */
package com.lanberix.streamline.co.providers.entities;

import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.OfflineEdit;
import com.lanberix.streamline.co_core.OfflineEditAttributes;
import com.lanberix.streamline.core.json.parameters.custom.ExecBy;

public class SentInstanceData {

    public ExecBy execBy;
    public String server;
    public CustomInstance instance;
    public Integer formId;
    public Integer viewId;
    /**
     * Defaults: normal priority, snapshot deletion allowed and views synced, unless changed
     * through the chained setters.
     */
    public boolean lowPriority = false;
    public boolean forbidDeleteSnapshots = false;
    public boolean syncViews = true;
    public Integer fieldId;
    public Integer parentCoId;
    public Integer parentCiId;

    private SentInstanceData(String server, CustomInstance instance) {
        this.server = server;
        // A null record gives null here, and the parent IDs below stay null.
        this.instance = instance != null
                ? SendInstanceConverter.convert(instance)
                : null;
        if (instance == null) return;

        // The offline edit data is read from the record passed in, not from the converted copy.
        OfflineEdit offlineEdit = instance.getOfflineEdit();
        if (offlineEdit == null) return;

        OfflineEditAttributes attributes = offlineEdit.getAttributes();
        if (attributes == null) return;

        // Parent IDs are filled only when both the offline edit and its attributes exist;
        // otherwise they stay null.
        this.fieldId = attributes.parentFieldId;
        this.parentCoId = attributes.parentCoId;
        this.parentCiId = attributes.parentCiId;
    }

    public static SentInstanceData from(String server, CustomInstance instance) {
        return new SentInstanceData(server, instance);
    }

    public SentInstanceData withLowPriority(boolean lowPriority) {
        this.lowPriority = lowPriority;
        return this;
    }

    public SentInstanceData forbidDeleteSnapshots(boolean forbidDeleteSnapshots) {
        this.forbidDeleteSnapshots = forbidDeleteSnapshots;
        return this;
    }

    public SentInstanceData syncViews(boolean syncViews) {
        this.syncViews = syncViews;
        return this;
    }

    /**
     * Takes a primitive, so a view ID set here is never null.
     */
    public SentInstanceData withViewId(int viewId) {
        this.viewId = viewId;
        return this;
    }

    public SentInstanceData withFormId(Integer formId) {
        this.formId = formId;
        return this;
    }

    /**
     * Replaces the field ID taken from the offline edit attributes, so it only has effect when
     * called after from.
     */
    public SentInstanceData withFieldId(Integer fieldId) {
        this.fieldId = fieldId;
        return this;
    }

    public SentInstanceData withExecBy(ExecBy execBy) {
        this.execBy = execBy;
        return this;
    }

    /**
     * Does no copying or checks; it returns the same mutable object.
     */
    public SentInstanceData build() {
        return this;
    }

}
