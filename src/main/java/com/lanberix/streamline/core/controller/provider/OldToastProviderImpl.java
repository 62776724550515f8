/*
 * Shows info, warning and error notifications as Crouton views on the current FragmentActivity and
 * records each of them in a local database table. rebuildConfiguration must run first: it builds
 * the Crouton configuration from the duration setting and loads the three background colors; until
 * then the configuration is null and nothing is displayed. Each show method logs, inflates the
 * toast layout through makeBaseToastView, styles it, hands it to showToast or
 * showToastImmediately, and then saves a Toast entity through a single-thread executor whatever
 * the display outcome. The saved entries can be read back newest first with getToastsLog.
 */
package com.lanberix.streamline.core.controller.provider;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.db.GeneralDao;
import com.lanberix.streamline.core.entity.Toast;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.ui.widget.crouton.Configuration;
import com.lanberix.streamline.ui.widget.crouton.Crouton;
import com.lanberix.streamline.ui.widget.crouton.LifecycleCallback;
import com.lanberix.streamline.utils.ViewUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Class OldToastProviderImpl.
 */
@Global
public class OldToastProviderImpl implements ToastProvider
{
    /**
     * Setting key of the toast display duration in seconds.
     */
    public static final String TOAST_DURATION = "settingToastDuration";
    /**
     * Logger class
     */
    protected final Logger log = LoggerFactory.getLogger(OldToastProviderImpl.class);
    /**
     * Application context used to inflate the toast layout and to read the color resources.
     */
    @Dependency
    protected Context context;
    /**
     * The configuration for crouton.
     */
    protected Configuration configurationCrouton;
    /**
     * The configuration provider.
     */
    @Dependency(type = ConfigProviderImpl.class)
    protected ConfigProvider configProvider;
    /**
     * The localization provider.
     */
    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider l10n;
    /**
     * The user provider.
     */
    @Dependency(type = UserProviderImpl.class)
    protected UserProvider userProvider;
    /**
     * The database manager.
     */
    @Dependency(type = DBManagerImpl.class)
    protected DBManager dbManager;
    /**
     * Color for notification info .
     */
    private int colorInfo;
    /**
     * Color for notification warning .
     */
    private int colorWarning;

    /**
     * Color for notification error .
     */
    private int colorError;
    /**
     * One active executor for save toast logs.
     */
    private ExecutorService oneActiveTaskExecutor = Executors.newFixedThreadPool(1);

    /**
     * @see com.lanberix.streamline.core.controller.ToastProvider#rebuildConfiguration()
     */
    @Override
    public void rebuildConfiguration()
    {
        // A missing setting gives -1 seconds; the resulting negative duration makes both show
        // paths skip display while toasts are still saved.
        int seconds = configProvider.getIntBy(TOAST_DURATION, -1, false);
        // Example: a setting of 3 gives 3000 ms. Only values from 1 to 2147483 seconds give a
        // positive int product, and 0 disables display.
        int duration = seconds * 1000;
        configurationCrouton = new Configuration.Builder().setDuration(duration)//
            .setInAnimation(android.R.anim.slide_in_left).setOutAnimation(android.R.anim.slide_out_right).build();
        // Colors are read only here, so they stay 0 until this method has run once.
        initDrawableResource();
    }

    /**
     * Init toast colors from resources
     */
    protected void initDrawableResource()
    {
        this.colorInfo = context.getResources().getColor(R.color.toast_info);
        this.colorWarning = context.getResources().getColor(R.color.toast_warning);
        this.colorError = context.getResources().getColor(R.color.toast_error);
    }

    /**
     * @see com.lanberix.streamline.core.controller.ToastProvider#showInfo(java.lang.String)
     */
    @Override
    public void showInfo(String message)
    {
        // The title defaults to the localized success string.
        showInfo(l10n.getStringFor(R.string.success), message);
    }

    /**
     * @see com.lanberix.streamline.core.controller.ToastProvider#showInfo(java.lang.String, java.lang.String)
     */
    @Override
    public void showInfo(String title, String message)
    {
        log.toInfo(String.format("Show info: '%s', '%s'", title, message));

        // The view is built on the calling thread; it is changed on the UI thread only later,
        // inside showToast.
        View toastView = makeBaseToastView(title, message);
        toastView.setBackgroundColor(this.colorInfo);
        ViewUtils.getImageView(toastView, androidx.work.R.id.icon).setImageResource(R.drawable.toast_success);
        ViewUtils.getImageView(toastView, androidx.work.R.id.icon).setBackgroundResource(R.drawable.toast_panel_green);

        // Display is skipped when no activity is registered or the duration is not positive, but
        // saveToast below still runs.
        showToast(toastView, message);

        // The timestamp is taken after showToast returns, which only posts work to the UI thread.
        saveToast(new Toast(Toast.Type.INFO, title, message, System.currentTimeMillis()));
    }

    /**
     * Same styling as showInfo, but shown through showToastImmediately, which keeps a helper
     * thread waiting until the crouton is removed.
     */
    @Override
    public void showInfoImmediately(String title, String message)
    {
        log.toInfo(String.format("Show info immediately: '%s', '%s'", title, message));

        View toastView = makeBaseToastView(title, message);
        toastView.setBackgroundColor(this.colorInfo);
        ViewUtils.getImageView(toastView, androidx.work.R.id.icon).setImageResource(R.drawable.toast_success);
        ViewUtils.getImageView(toastView, androidx.work.R.id.icon).setBackgroundResource(R.drawable.toast_panel_green);

        showToastImmediately(toastView, message);

        saveToast(new Toast(Toast.Type.INFO, title, message, System.currentTimeMillis()));
    }

    @Override
    public void showActionToast(String message, String subtitle, String actionLabel, Runnable onAction) {

    }

    /**
     * @see com.lanberix.streamline.core.controller.ToastProvider#showWarning(java.lang.String)
     */
    @Override
    public void showWarning(String message)
    {
        // The title defaults to the localized warning string.
        showWarning(l10n.getStringFor(R.string.warning), message);
    }

    /**
     * @see com.lanberix.streamline.core.controller.ToastProvider#showWarning(java.lang.String, java.lang.String)
     */
    @Override
    public void showWarning(String title, String message)
    {
        log.toWarn(String.format("Show warning: '%s', '%s'", title, message));
        View toastView = makeBaseToastView(title, message);
        toastView.setBackgroundColor(this.colorWarning);
        ViewUtils.getImageView(toastView, androidx.work.R.id.icon).setImageResource(R.drawable.toast_warning);
        ViewUtils.getImageView(toastView, androidx.work.R.id.icon).setBackgroundResource(R.drawable.toast_panel_yellow);

        showToast(toastView, message);

        saveToast(new Toast(Toast.Type.WARNING, title, message, System.currentTimeMillis()));
    }

    /**
     * Warning counterpart of showInfoImmediately; logged at warn level and saved as WARNING.
     */
    @Override
    public void showWarningImmediately(String title, String message)
    {
        log.toWarn(String.format("Show warning immediately: '%s', '%s'", title, message));
        View toastView = makeBaseToastView(title, message);
        toastView.setBackgroundColor(this.colorWarning);
        ViewUtils.getImageView(toastView, androidx.work.R.id.icon).setImageResource(R.drawable.toast_warning);
        ViewUtils.getImageView(toastView, androidx.work.R.id.icon).setBackgroundResource(R.drawable.toast_panel_yellow);

        showToastImmediately(toastView, message);

        saveToast(new Toast(Toast.Type.WARNING, title, message, System.currentTimeMillis()));
    }

    /**
     * @see com.lanberix.streamline.core.controller.ToastProvider#showError(java.lang.String)
     */
    @Override
    public void showError(String message)
    {
        // The title defaults to the localized error string.
        showError(l10n.getStringFor(R.string.error), message);
    }

    /**
     * @see com.lanberix.streamline.core.controller.ToastProvider#showError(int)
     */
    @Override
    public void showError(int messageResId)
    {
        // With only a message resource, the title is the error string resource; both are resolved
        // in showError(int, int).
        showError(R.string.error, messageResId);
    }

    /**
     * @see com.lanberix.streamline.core.controller.ToastProvider#showError(int, int)
     */
    @Override
    public void showError(int titleResId, int messageResId)
    {
        String title, message;
        title = l10n.getStringFor(titleResId);
        message = l10n.getStringFor(messageResId);

        // Both resource IDs are resolved through l10n before reaching the string variant, which
        // does the display and saving.
        showError(title, message);
    }

    /**
     * @see com.lanberix.streamline.core.controller.ToastProvider#showError(java.lang.String, java.lang.String)
     */
    @Override
    public void showError(String title, String message)
    {
        // Each error toast is also written to the error log, then shown in red and saved as ERROR.
        log.toError(String.format("Show error: '%s', '%s'", title, message));
        View toastView = makeBaseToastView(title, message);
        toastView.setBackgroundColor(this.colorError);
        ViewUtils.getImageView(toastView, androidx.work.R.id.icon).setImageResource(R.drawable.toast_error);
        ViewUtils.getImageView(toastView, androidx.work.R.id.icon).setBackgroundResource(R.drawable.toast_panel_red);

        showToast(toastView, message);

        saveToast(new Toast(Toast.Type.ERROR, title, message, System.currentTimeMillis()));
    }

    /**
     * Error counterpart of showInfoImmediately, using the red styling and saved as ERROR.
     */
    @Override
    public void showErrorImmediately(String title, String message)
    {
        log.toError(String.format("Show error immediately: '%s', '%s'", title, message));
        View toastView = makeBaseToastView(title, message);
        toastView.setBackgroundColor(this.colorError);
        ViewUtils.getImageView(toastView, androidx.work.R.id.icon).setImageResource(R.drawable.toast_error);
        ViewUtils.getImageView(toastView, androidx.work.R.id.icon).setBackgroundResource(R.drawable.toast_panel_red);

        showToastImmediately(toastView, message);

        saveToast(new Toast(Toast.Type.ERROR, title, message, System.currentTimeMillis()));
    }

    /**
     * Make view for toast and display text
     * 
     * @param title the title
     * @param message the text
     * @return the view
     */
    protected View makeBaseToastView(String title, String message)
    {
        // Prepare toast view
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the view is left free for Crouton to attach to the activity
        // content later.
        View toastView = inflater.inflate(R.layout.toast, null);

        ViewUtils.getTextView(toastView, R.id.message).setText(message);
        ViewUtils.getTextView(toastView, R.id.title).setText(title);
        // The title line is hidden when title is null or empty; createAccessibilityText reads this
        // visibility to decide whether to include the title.
        ViewUtils.setVisible(ViewUtils.getTextView(toastView, R.id.title), !TextUtils.isEmpty(title));

        return toastView;
    }

    /**
     * Show toast. Display toast with parameters.
     * 
     * @param toastView the toast view
     * @param message the text of toast
     */
    void showToast(final View toastView, final String message)
    {
        // Show toast
        boolean showToast = configurationCrouton != null && configurationCrouton.durationInMilliseconds > 0;
        // Disabled when rebuildConfiguration has not run, leaving the configuration null, or when
        // the duration is 0 or negative.
        if (!showToast)
        {
            return;// toast disabled
        }
        // Crouton toast
        if (DependencyInjector.containsSingleton(FragmentActivity.class))
        {
            // The activity registered as a singleton in DependencyInjector is the display target;
            // without one the toast is only traced.
            final FragmentActivity activity = DependencyInjector.getInstance(FragmentActivity.class);
            log.toTrace(String.format("Show toast on %s", activity));
            // The view changes and the Crouton creation are posted to the UI thread because
            // callers may be on any thread.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run()
                {
                    // Update accessibility message of toast
                    String accessibleText = createAccessibilityText(toastView, message);
                    toastView.setContentDescription(accessibleText);
                    toastView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

                    // The crouton is attached to the activity's content root view.
                    ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
                    Crouton crouton = Crouton.make(activity, toastView, parent);
                    crouton.setConfiguration(configurationCrouton);
                    crouton.setMessage(message);
                    crouton.show();
                }
            });
        }
        else
        {
            // When app not on foreground
            log.toTrace(String.format("No activity to show toast '%s'", message));
        }
    }

    /**
     * Same checks and display as showToast, but each call starts a new thread that posts to the UI
     * thread and then blocks on a latch released by the crouton's onRemoved callback.
     */
    void showToastImmediately(final View toastView, final String message)
    {
        // Show toast
        boolean showToast = configurationCrouton != null && configurationCrouton.durationInMilliseconds > 0;
        if (!showToast)
        {
            return; // toast disabled
        }

        if (DependencyInjector.containsSingleton(FragmentActivity.class))
        {
            final FragmentActivity activity = DependencyInjector.getInstance(FragmentActivity.class);
            log.toTrace(String.format("Show toast on %s", activity));

            // One new thread per call; if onRemoved is never called, that thread stays blocked in
            // await.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // A count of one, so the single onRemoved call releases the waiting thread.
                    final CountDownLatch latch = new CountDownLatch(1); // Synchronization
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Update accessibility message of toast
                            String accessibleText = createAccessibilityText(toastView, message);
                            toastView.setContentDescription(accessibleText);
                            toastView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                            ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
                            Crouton crouton = Crouton.make(activity, toastView, parent);
                            crouton.setLifecycleCallback(new LifecycleCallback() {
                                @Override
                                public void onDisplayed() {}

                                @Override
                                public void onRemoved()
                                {
                                    latch.countDown();
                                }
                            });
                            crouton.setConfiguration(configurationCrouton);
                            crouton.setMessage(message);
                            crouton.show();
                        }
                    });

                    try
                    {
                        // Waits with no timeout until the crouton has been removed.
                        latch.await(); // Wait for toast removal
                    }
                    catch (InterruptedException e)
                    {
                        // On interrupt the wait ends with only a log entry; the crouton itself is
                        // left as it was.
                        log.toError(e);
                    }
                }
            }).start();
        }
        else
        {
            // When app not on foreground
            log.toTrace(String.format("No activity to show toast '%s'", message));
        }
    }


    /**
     * @see com.lanberix.streamline.ui.widget.crouton.Crouton#cancelAllCroutons()
     */
    @Override
    public void releaseResource()
    {
        Crouton.cancelAllCroutons();
    }

    /**
     * Records a toast entry without showing anything, using the same background write as the show
     * methods.
     */
    @Override
    public void saveToastsToLog(Toast.Type type, String title, String message)
    {
        saveToast(new Toast(type, title, message, System.currentTimeMillis()));
    }

    @Override
    public List<Toast> getToastsLog() throws StatusException
    {
        try
        {
            // Newest entries come first by the date column; unlike saveToast, this query runs on
            // the calling thread.
            return getToastDao().queryBuilder().orderBy("date", false).query();
        }
        catch (SQLException e)
        {
            log.toError(e);
            // Database errors reach the caller as a StatusException with the local-error code.
            throw new StatusException(ResponseStatusProvider.CODE_LOCAL_ERROR);
        }
    }

    /**
     * Save toast like a log.
     */
    protected void saveToast(final Toast toast)
    {
        // Writing runs on the single-thread executor, so the caller is not blocked and entries are
        // created in the order saveToast was called.
        Runnable command = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    GeneralDao dao = getToastDao();
                    // With a null DAO the toast is not recorded and nothing is logged.
                    if (dao != null)
                    {
                        dao.create(toast);
                    }
                }
                catch (SQLException e)
                {
                    // Database errors are only logged; the toast has already been shown by then.
                    log.toError(e);
                }
            }
        };
        oneActiveTaskExecutor.submit(command);
    }

    protected GeneralDao getToastDao()
    {
        // DAO for the Toast entity, used both for writes and for the log query.
        return dbManager.getDao(Toast.class);
    }

    /**
     * Create accessibility text for toast
     * 
     * @param toastView The toast view
     * @param message The message text
     * @return The accessibility text
     */
    private String createAccessibilityText(View toastView, String message)
    {
        try
        {
            String title = null;
            TextView titleView = ViewUtils.getTextView(toastView, R.id.title);
            // The title is taken only when the title view exists, is visible and holds non-empty
            // text.
            if (titleView != null && titleView.getVisibility() == View.VISIBLE)
            {
                CharSequence titleText = titleView.getText();
                if (titleText != null && !TextUtils.isEmpty(titleText.toString()))
                {
                    title = titleText.toString();
                }
            }

            // Example: title "Saved" and message "Done" give "Toast: Saved - Done"; with no title
            // the result is "Toast: Done".
            String accessibleText = TextUtils.isEmpty(title)
                ? "Toast: " + message
                : "Toast: " + title + " - " + message;
            return accessibleText;
        }
        catch (Exception e)
        {
            log.toError("Error creating accessibility text for toast " + e.getMessage());
            // Any failure falls back to the message alone, so a content description is still set.
            return "Toast: " + message;
        }
    }

}
