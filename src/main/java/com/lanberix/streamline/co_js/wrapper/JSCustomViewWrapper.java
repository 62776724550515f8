/*
 * Holds the id, alias and model id of a view, copied at construction from either a CustomView or a
 * ModelViewDefault and exposed read-only through getters, so later changes to the source view do
 * not show here.
 */
package com.lanberix.streamline.co_js.wrapper;

import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.domain.entity.ModelViewDefault;

public class JSCustomViewWrapper {
    private int id;
    private String alias;
    private int coId;

    public JSCustomViewWrapper(CustomView customView) {
        this.id = customView.getId();
        this.alias = customView.alias;
        this.coId = customView.getCoID();
    }

    public JSCustomViewWrapper(ModelViewDefault view) {
        this.id = view.getId();
        this.alias = view.getAlias();
        this.coId = view.getModelId();
    }

    public int getId() {
        return id;
    }

    public String getAlias() {
        return alias;
    }

    public int getCoId() {
        return coId;
    }
}
