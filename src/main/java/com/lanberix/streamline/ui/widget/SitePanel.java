/*
 * Header panel whose text field suggests sites as the user types and remembers the one picked. The
 * suggestion adapter is built for the server provider's default host, and picking an entry stores
 * that Site; setSelectedSite goes the other way and writes a site into the field as "id (name)".
 * Typing alone does not change the stored site, which changes only on a pick or a setSelectedSite
 * call.
 */
package com.lanberix.streamline.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.ui.adapter.AutoCompleteAdapter;

public class SitePanel extends HeaderPanel {

    /**
     * Field initialisers run after the HeaderPanel constructor returns and before init, so both
     * providers are ready when the hint is set.
     */
    protected StreamlineResourceProvider resourceProvider = DependencyInjector.getInstance(StreamlineResourceProviderImpl.class);
    protected L10NProvider l10n = DependencyInjector.getInstance(L10NProviderImpl.class);

    protected Site selectedSite;

    /**
     * Delegates to the two-argument constructor, so init runs once either way.
     */
    public SitePanel(Context context) {
        this(context, null);
    }

    public SitePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        initTextView();
    }

    protected void initTextView() {
        getTextView().setHint(l10n.getStringFor(R.string.select_site));
        setAdapter();
        // The text is cleared after the adapter is attached, so the field starts empty with only
        // the hint.
        getTextView().setText("");
    }

    /**
     * The adapter is tied to the default host the provider reports at this moment; a different
     * host is used only if setAdapter runs again.
     */
    protected void setAdapter() {
        MultiServerProvider serverProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
        String server = serverProvider.getDefaultHost();
        final AutoCompleteAdapter adapter = new AutoCompleteAdapter(server, getContext(), Site.class);
        getTextView().setAdapter(adapter);
        getTextView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The item is read from the adapter at the clicked position and cast to Site, the
                // class the adapter was built for.
                selectedSite = (Site) adapter.getItem(position);
            }
        });
    }

    /**
     * Looks the field up by id once and caches it in the base's textView; the cast expects that
     * view to be an AutoCompleteTextView.
     */
    @Override
    protected AutoCompleteTextView getTextView() {
        if (textView == null) {
            textView = (AutoCompleteTextView) findViewById(R.id.text);
        }
        return (AutoCompleteTextView) textView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.site_panel;
    }

    public Site getSelectedSite() {
        return selectedSite;
    }

    public void setSelectedSite(Site site) {
        selectedSite = site;
        if (selectedSite != null) {
            // A null site clears the field; otherwise id "S1" and name "North" show as "S1
            // (North)". Setting text this way does not fire the item-click listener, so the site
            // passed in is kept as given.
            getTextView().setText(String.format("%s (%s)", selectedSite.getSiteID(), selectedSite.getName()));
        } else {
            getTextView().setText("");
        }
    }
}
