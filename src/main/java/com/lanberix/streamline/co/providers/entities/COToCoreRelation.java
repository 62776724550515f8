/*
 * Holds which form, view and view group a record was opened from, together with a callback script,
 * and serializes it by hand. The field-taking constructor reads these from a form view.
 * writeExternal and readExternal must use the same field order. Null strings are written as empty
 * strings, so after a round trip they come back empty, not null.
 */
package com.lanberix.streamline.co.providers.entities;

import com.lanberix.streamline.co.ui.fragments.form.CustomFormView;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;

public class COToCoreRelation implements Externalizable {

    public String server;
    public int coId;
    public int ciId;
    public int viewId;
    public String groupId;
    public String callbackScript;

    public COToCoreRelation() {}

    public COToCoreRelation(CustomFormView formView, String callbackScript) {
        this.server = formView.getServer();
        this.coId = formView.getCO().getId();
        this.ciId = formView.getInstance().getID();
        // With no opened view, viewId stays 0.
        if (formView.getOpenedView() != null) {
            this.viewId = formView.getOpenedView().getId();
        }
        this.groupId = formView.getViewGroupId();
        this.callbackScript = callbackScript;
    }

    @Override
    public String toString() {
        return String.format(
                Locale.US,
                "server: %s, coId: %s, ciId: %s, callback: %s",
                server,
                coId,
                ciId,
                callbackScript
        );
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // writeUTF cannot take null, hence the empty-string fallback on each string.
        out.writeUTF(server != null ? server : "");
        out.writeInt(coId);
        out.writeInt(ciId);
        out.writeInt(viewId);
        out.writeUTF(groupId != null ? groupId : "");
        out.writeUTF(callbackScript != null ? callbackScript : "");
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        server = in.readUTF();
        coId = in.readInt();
        ciId = in.readInt();
        viewId = in.readInt();
        groupId = in.readUTF();
        callbackScript = in.readUTF();
    }

}
