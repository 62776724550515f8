package com.lanberix.streamline.ui.activity;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.StreamlineApplication;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.events.ApplicationStateEvent;

/**
 * Base of the app's full-screen activities (main, media, file picker). It applies the stored
 * language to the activity context, registers the current activity as the global
 * {@link FragmentActivity}/{@link FragmentManager} for the dialog and toast providers, and reports
 * resume/pause through {@link StreamlineApplication#isVisible()} and {@link ApplicationStateEvent}.
 */
public abstract class StreamlineActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new ContextModifier().makeLocalizedContext(newBase));
    }

    public StreamlineApplication getStreamlineApplication() {
        return (StreamlineApplication) getApplication();
    }

    /**
     * Makes this activity the one that providers resolve as Context, FragmentActivity and
     * FragmentManager. Called again when another screen (gallery, dialogs) took them over.
     */
    protected void injectGlobalDependencies() {
        DependencyInjector.putSingleton(Context.class, getApplicationContext());
        DependencyInjector.putSingleton(FragmentActivity.class, this);
        DependencyInjector.putSingleton(FragmentManager.class, getSupportFragmentManager());
        // The providers' texts (L10NProvider) follow the stored language, as this context does.
        DependencyInjector.getInstance(L10NProviderImpl.class).setLanguage(new ContextModifier().getStoredLanguage(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        injectGlobalDependencies();
        getStreamlineApplication().setVisible(true);
        postApplicationState(ApplicationStateEvent.State.ACTIVITY_RESUME);
    }

    @Override
    protected void onPause() {
        getStreamlineApplication().setVisible(false);
        postApplicationState(ApplicationStateEvent.State.ACTIVITY_PAUSE);
        super.onPause();
    }

    private void postApplicationState(ApplicationStateEvent.State state) {
        DependencyInjector.getInstance(GreenRobotEventBus.class).post(new ApplicationStateEvent(this, state));
    }
}
