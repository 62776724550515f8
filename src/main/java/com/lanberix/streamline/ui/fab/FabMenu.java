package com.lanberix.streamline.ui.fab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The actions of a FAB speed dial, in display order. The list is copied, so later changes to the
 * caller's list do not reach a menu already given to {@link FabSpeedDialView#setMenu(FabMenu)}.
 */
public final class FabMenu {

    private final List<FabAction> actions;

    public FabMenu(List<FabAction> actions) {
        this.actions = Collections.unmodifiableList(new ArrayList<>(actions));
    }

    public List<FabAction> getActions() {
        return actions;
    }

    public boolean isEmpty() {
        return actions.isEmpty();
    }
}
