/*
 * Shows three switches, each mirroring a boolean config value, and stores the new value whenever
 * the user toggles one. Each switch gets its own CheckListener bound to one of the public keys, so
 * those keys link this screen to the stored settings.
 */
package com.lanberix.streamline.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.lanberix.common.injector.Dependency;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.ui.widget.Switch;
import com.lanberix.streamline.utils.ViewUtils;

public class WidgetSettingsFragment extends AboveFragment {

    /**
     * The public constants double as storage keys; changing a value points its switch at a
     * different stored setting.
     */
    public static final String KEY_EVENTS = "widget_settings_events";
    public static final String KEY_CHAT = "widget_settings_chat";
    public static final String KEY_TICKETS = "widget_settings_tickets";

    @Dependency(type = ConfigProviderImpl.class)
    protected ConfigProvider configProvider;

    public WidgetSettingsFragment() {
        super(WidgetSettingsFragment.class);
    }

    @Override
    public String getTitle() {
        return l10n.getStringFor(R.string.widget_settings_fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.widget_settings_fragment, container, false);

        Switch switchEvents = ViewUtils.getSwitch(view, R.id.switchEvents);
        // The listener is attached before the stored value is applied, so if setChecked reports a
        // change it only writes back the value just read.
        switchEvents.setOnCheckedChangeListener(new CheckListener(KEY_EVENTS));
        switchEvents.setChecked(configProvider.getBoolBy(KEY_EVENTS));

        Switch switchChat = ViewUtils.getSwitch(view, R.id.switchChat);
        switchChat.setOnCheckedChangeListener(new CheckListener(KEY_CHAT));
        switchChat.setChecked(configProvider.getBoolBy(KEY_CHAT));

        Switch switchTickets = ViewUtils.getSwitch(view, R.id.switchTickets);
        switchTickets.setOnCheckedChangeListener(new CheckListener(KEY_TICKETS));
        switchTickets.setChecked(configProvider.getBoolBy(KEY_TICKETS));

        return view;
    }

    final class CheckListener implements CompoundButton.OnCheckedChangeListener {
        private String configKey;

        CheckListener(String configKey) {
            this.configKey = configKey;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Each toggle is stored at once under the key given at construction; there is no
            // separate save step.
            configProvider.putBoolean(configKey, isChecked);
        }
    }

}
