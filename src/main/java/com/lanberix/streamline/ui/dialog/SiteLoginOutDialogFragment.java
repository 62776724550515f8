package com.lanberix.streamline.ui.dialog;

import android.os.Bundle;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.model.Site;

/**
 * {@link InfoDialogFragment} for connect/disconnect from site
 */
public class SiteLoginOutDialogFragment extends InfoDialogFragment {

    @Dependency(type = L10NProviderImpl.class)
    L10NProvider l10n;

    protected Site site;
    protected Mode mode;


    /**
     * Injection must happen before init(), because init() reads l10n. site must be non-null, since
     * init() reads its name.
     */
    public SiteLoginOutDialogFragment(Site _site, Mode _mode) {
        super();
        DependencyInjector.injectDependency(this);
        site = _site;
        mode = _mode;
        init();
    }

    /**
     * For the system, which recreates a shown dialog with its activity; onCreate closes such a
     * dialog.
     */
    public SiteLoginOutDialogFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system (rotation, process restore of an activity other than
        // MainActivity, which restores no fragments): site, mode and listener are gone and no
        // queue of the dialog provider holds this dialog, so it closes at once.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    protected void init() {
        // " %s" is appended to the localized prefix and then filled with the site name. Any '%'
        // inside the localized text would also be parsed as a format specifier.
        String title = (mode == Mode.LOGIN ? l10n.getStringFor(R.string.near_site_part) + " %s"
                : l10n.getStringFor(R.string.far_from_site_part) + " %s");
        setTitle(String.format(title, site.getName()));
        // The yes/no question is shown as the dialog's current value.
        setCurrentValue(mode == Mode.LOGIN ? l10n.getStringFor(R.string.want_login_question)
                : l10n.getStringFor(R.string.want_logout_question));
        setNegativeButtonText(l10n.getStringFor(R.string.no));
        setPositiveButtonText(l10n.getStringFor(R.string.yes));
        setCancelable(false);
    }
    

    public enum Mode {
        LOGIN,
        LOGOUT
    }
}
