package com.lanberix.streamline.co_core.field;

import com.lanberix.streamline.ui.dialog.VariantDialogFragment;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One option of an ENUM field: its id (integer or string, see the subclasses), its name, and the
 * nested options under it (the body), which the variant dialog opens as a deeper level.
 */
public abstract class CFArrayItem implements VariantDialogFragment.VariantGroup.VariantItem, Externalizable {

    protected String name;
    protected List<CFArrayItem> body;

    protected CFArrayItem() {
    }

    protected CFArrayItem(String name) {
        this.name = name;
    }

    /**
     * The option id: an Integer for integer options, a String for string options.
     */
    public abstract Object getID();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Never null: an option without nested options gives an empty list.
     */
    public List<CFArrayItem> getBody() {
        return body == null ? Collections.<CFArrayItem>emptyList() : body;
    }

    public void setBody(List<CFArrayItem> body) {
        this.body = body;
    }

    @Override
    public String getValueFromString() {
        return name;
    }

    @Override
    public List<? extends VariantDialogFragment.VariantGroup.VariantItem> getSubVariants() {
        return getBody();
    }

    /**
     * Name, then the nested options; subclasses write the id after this.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeBoolean(name != null);
        if (name != null) out.writeUTF(name);
        out.writeObject(body == null ? null : new ArrayList<>(body));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        name = in.readBoolean() ? in.readUTF() : null;
        body = (List<CFArrayItem>) in.readObject();
    }

    @Override
    public String toString() {
        return getID() + ":" + name;
    }
}
