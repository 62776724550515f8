/*
 * Full-screen, transparent dialog activity that asks the user, while in safety mode, whether they
 * are OK, and shows even over the lock screen. onCreate registers this activity's Context,
 * FragmentActivity and FragmentManager with DependencyInjector, fills the @Dependency fields,
 * builds the window and layout, then vibrates for two seconds. Only the positive button is visible
 * and wired. Pressing it reports the confirmation through ModeProvider and closes the activity.
 */
package com.lanberix.streamline.ui.activity.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.ModeProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.ModeProviderImpl;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.net.NetworkManagerImpl;

import java.util.concurrent.TimeUnit;

public class SafetyDialog extends FragmentActivity {
    protected Logger log = LoggerFactory.getLogger(SafetyDialog.class);

    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider l10n;

    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;

    @Dependency(type = NetworkManagerImpl.class)
    protected NetworkManager transmissionManager;

    @Dependency(type = ModeProviderImpl.class)
    protected ModeProvider modeProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // NOTE: Put dependencies
        DependencyInjector.putSingleton(Context.class, getApplicationContext());
        log.toTrace(String.format("Put to %s dependency %s", FragmentActivity.class.getSimpleName(), this));

        // These registrations run before injectDependency so that the injection step, which comes
        // next, can resolve this activity, its Context and its FragmentManager.
        DependencyInjector.putSingleton(FragmentActivity.class, this);
        DependencyInjector.putSingleton(FragmentManager.class, this.getSupportFragmentManager());

        // NOTE: Inject dependencies into fields annotated with @Dependency
        DependencyInjector.injectDependency(this);

        // Injection finishes before super.onCreate, so every @Dependency field is set by the time
        // the code below uses l10n and deviceManager.
        super.onCreate(savedInstanceState);

        // Allow app to appear over the lock screen
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );

        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // requestWindowFeature must come before setContentView, because Android rejects it once
        // content has been added, so these two calls cannot be swapped.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The same two-button layout is used by SiteLoginOutDialog, so this screen sets the title
        // and message text itself.
        setContentView(R.layout.info_dialog_activity);

        TextView title = this.findViewById(R.id.title);
        title.setText(l10n.getStringFor(R.string.safety_mode));

        View posButton = this.findViewById(R.id.buttonPositive);
        TextView message = this.findViewById(R.id.message);
        message.setText(l10n.getStringFor(R.string.are_you_ok_question));

        posButton.setOnClickListener(new ButtonClickListener());
        // With the negative button hidden, answering yes is the only button choice left to the
        // user.
        this.findViewById(R.id.buttonNegative).setVisibility(View.GONE);
        // TimeUnit converts 2 seconds to 2000 ms, which is the vibration length passed on.
        deviceManager.vibrate(TimeUnit.SECONDS.toMillis(2));
    }

    /**
     * Tells clicks apart by view id. On the positive button, sendSafetyOK is called before finish,
     * so the report is issued before the activity closes.
     */
    final class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.buttonPositive: {
                    log.toInfo("Safety dialog `YES` button clicked");
                    modeProvider.sendSafetyOK();
                    SafetyDialog.this.finish();
                }
                break;

                case R.id.buttonNegative: {
                    log.toInfo("Safety dialog `NO` button clicked");
                    SafetyDialog.this.finish();
                }
                break;
            }
        }
    }
}
