/*
 * Shows the site the user is logged into, the hours and minutes since login and the login date. It
 * offers two buttons: one opens event creation for that site, the other logs out through the
 * caller's listener. Dependencies come from injectDependencies, and the login time is read once in
 * the constructor. A login time of -1 means none, which shows "0" and an empty date.
 */
package com.lanberix.streamline.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.SiteProvider;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.SiteProviderImpl;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.fragments.EventCreateFragment;
import com.lanberix.streamline.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SiteStatusDialog extends BaseDialogFragment {

    protected SiteProvider siteProvider;
    protected L10NProvider l10n;
    protected NavigationManager navigationManager;

    protected ButtonClickListener buttonClickListener;
    /**
     * Milliseconds since the epoch, read once when the dialog is created; -1 means no login time
     * is known.
     */
    protected long timeOfLogin;

    public SiteStatusDialog(ButtonClickListener _buttonClickListener) {
        super(SiteStatusDialog.class);
        // siteProvider is assigned only in injectDependencies, so it must already be set when this
        // line runs.
        timeOfLogin = siteProvider.getTimeOfLogin();
        buttonClickListener = _buttonClickListener;
    }

    @Override
    protected void injectDependencies() {
        siteProvider = DependencyInjector.getInstance(SiteProviderImpl.class);
        l10n = DependencyInjector.getInstance(L10NProviderImpl.class);
        navigationManager = DependencyInjector.getInstance(NavigationManager.class);
    }

    @Override
    public View getFocusedView() {
        return getView();
    }

    @Override
    public boolean needToShowKeyBoard() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState) {
        // The window feature must be requested before any content is set, so it happens here ahead
        // of inflation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return _inflater.inflate(R.layout.site_status_dialog, _container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    private void initViews(View view) {
        ViewUtils.getTextView(view, R.id.siteName).setText(siteProvider.getLoggedSite().getName());
        ViewUtils.getTextView(view, R.id.time).setText(getLoggedTimeString());
        ViewUtils.getTextView(view, R.id.date).setText(getLoggedDateString());
        // Passes the logged site's id under "site_id" to the event creation page, then hides this
        // dialog.
        ViewUtils.getCustomFontButton(view, R.id.buttonCreateEvent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle(1);
                bundle.putInt("site_id", siteProvider.getLoggedSite().getId());
                navigationManager.navigateTo(new NavigationPage.Builder()
                        .setArguments(bundle).buildForClass(EventCreateFragment.class));
                dialogProvider.hide(SiteStatusDialog.this);
            }
        });
        // Hides the dialog before calling the listener, so the logout handling runs with the
        // dialog already hidden.
        ViewUtils.getCustomFontButton(view, R.id.buttonLogoutFromSite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogProvider.hide(SiteStatusDialog.this);
                if (buttonClickListener != null) {
                    buttonClickListener.onBtnLogoutOfSiteClick();
                }
            }
        });
    }

    /**
     * Splits the elapsed time into whole hours and leftover minutes. For example, 7,500,000 ms
     * gives 2 hours, then 300,000 ms left, which is 5 minutes. Seconds are dropped.
     */
    protected String getLoggedTimeString() {
        if (timeOfLogin == -1) {
            return "0";
        }
        long periodAfterLogin = System.currentTimeMillis() - timeOfLogin;
        long hours = TimeUnit.MILLISECONDS.toHours(periodAfterLogin);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(periodAfterLogin - TimeUnit.HOURS.toMillis(hours));
        String timeStringFormat = l10n.getStringFor(R.string.site_status_format_time);
        return String.format(timeStringFormat, hours, minutes);
    }

    protected String getLoggedDateString() {
        if (timeOfLogin == -1) {
            return "";
        }
        // Built on each call, so it uses the device's default time zone and locale.
        SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
        return String.format(DATE_FORMAT.format(new Date(timeOfLogin)));
    }

    public interface ButtonClickListener {

        void onBtnLogoutOfSiteClick();
    }
}
