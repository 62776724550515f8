/*
 * An ArrayAdapter of FlexBase items that holds injected localization, a day-month-year date format
 * and three click listeners for rows. Its own getView always throws, so rows must be rendered by a
 * subclass that overrides getView or by another adapter wrapping this one. The listener setters
 * only store a reference, and each listener stays null until its setter is called.
 */
package com.lanberix.streamline.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.domain.Logger;

import java.text.SimpleDateFormat;

public class FlexObjectAdapter extends ArrayAdapter<FlexBase> {

    private final Logger                    log               = LoggerFactory.getLogger(FlexObjectAdapter.class);

    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider                                      l10n;

    /**
     * Day and month are zero-padded, joined by hyphens, and followed by the four-digit year.
     */
    protected SimpleDateFormat              TEMPLATE_DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");

    protected View.OnClickListener          contextClickListener;
    protected View.OnClickListener          itemClickListener;
    protected View.OnLongClickListener      itemLongClickListener;
    protected Context                       context;

    public FlexObjectAdapter(Context context) {
        super(context, 0);

        this.context = context;

        // Fills the @Dependency field l10n; it runs after the context is stored.
        DependencyInjector.injectDependency(this);
    }

    /**
     * Replaces any listener set earlier; passing null clears it.
     */
    public void setContextClickListener(View.OnClickListener contextClickListener) {
        this.contextClickListener = contextClickListener;
    }

    public void setItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItemLongClickListener(View.OnLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Binding rows straight through this class fails at the first row the list asks for.
        throw new UnsupportedOperationException("Decorator that provides getView() should be used");
    }
}
