/*
 * Base for the app's fragments. The constructor makes a logger named after the given class and
 * fetches five providers from DependencyInjector: localization, toasts, user, resources and
 * dialogs. Because this happens in the constructor, subclasses can use them from their own
 * constructors onward. getMainView returns the hosting activity as a MainView, or an
 * injector-provided MainActivity when the fragment has no activity.
 */
package com.lanberix.streamline.ui.fragments;

import androidx.fragment.app.Fragment;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.DialogProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.ui.activity.main.MainActivity;
import com.lanberix.streamline.ui.activity.main.MainView;

public abstract class BaseFragment extends Fragment {
    public final Logger log;

    public L10NProvider l10n;
    protected ToastProvider toastProvider;
    protected UserProvider userProvider;
    protected StreamlineResourceProvider streamlineResourceProvider;
    public DialogProvider dialogProvider;
    
    /**
     * tClass only names the logger, so subclasses pass their own class to get log lines under
     * their own name.
     */
    public BaseFragment(final Class tClass) {
        log = LoggerFactory.getLogger(tClass);

        // Instance retention is off, so the fragment is recreated with its activity on
        // configuration changes and a new instance fetches the providers again.
        this.setRetainInstance(false);

        l10n = DependencyInjector.getInstance(L10NProviderImpl.class);
        toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);
        userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
        streamlineResourceProvider = DependencyInjector.getInstance(StreamlineResourceProviderImpl.class);
        dialogProvider = DependencyInjector.getInstance(DialogProviderImpl.class);
    }
    
    public MainView getMainView() {
        // getActivity is null before attach and after detach, which triggers the fallback below; a
        // host that is not a MainActivity makes this cast throw ClassCastException.
        MainView mainView = (MainActivity) getActivity();
        if (mainView == null) {
            mainView = DependencyInjector.getInstance(MainActivity.class);
        }
        return mainView;
    }
}
