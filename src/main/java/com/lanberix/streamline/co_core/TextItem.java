/*
 * Pairs a text with a rule id, both mapped from JSON, and writes them in Externalizable form as a
 * UTF string followed by an int. color is neither mapped nor serialized.
 */
package com.lanberix.streamline.co_core;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TextItem implements Externalizable {

    @SerializedName("text") @Expose public String text;
    @SerializedName("rule_id") @Expose public int ruleId;

    public String color;

    public TextItem() {
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // A null text is written as "", so after reading it back the text is "" rather than null.
        out.writeUTF(text != null ? text : "");
        out.writeInt(ruleId);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        text = in.readUTF();
        ruleId = in.readInt();
    }

}
