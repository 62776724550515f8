/*
 * Read-only holder that copies a view's id, alias and owning object id from either a CustomView or
 * a ModelViewDefault when it is constructed, then only returns them.
 */
package com.lanberix.streamline.co_js;

import androidx.annotation.NonNull;

import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.domain.entity.ModelViewDefault;

public class JSCustomViewWrapper {
    private String alias;
    private int coId;
    private int id;

    public JSCustomViewWrapper(@NonNull CustomView customView) {
        this.id = customView.getId();
        this.alias = customView.alias;
        this.coId = customView.getCoID();
    }

    public JSCustomViewWrapper(ModelViewDefault view) {
        this.id = view.getId();
        this.alias = view.getAlias();
        this.coId = view.getModelId();
    }

    public String getAlias() {
        return alias;
    }

    public int getCoId() {
        return coId;
    }

    public int getId() {
        return id;
    }

}
