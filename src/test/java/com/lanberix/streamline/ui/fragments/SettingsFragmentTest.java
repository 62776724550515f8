package com.lanberix.streamline.ui.fragments;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The gear on the login screen opens Settings, which lists the pages and items of
 * res/xml/settings.xml; a changed setting is stored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsFragmentTest {

    @Test
    public void gearOpensSettingsFromTheXmlAndAChangeIsStored() throws Exception {
        AppDriver app = AppDriver.startToLoginScreen();

        app.content().requireView().findViewById(R.id.btnUserSettings).performClick();
        app.waitFor("the Settings screen", () -> app.content() instanceof SettingsFragment);

        // An item of the first page of settings.xml (shown without a header) and the header of the
        // second page, by their string resources.
        String page = app.main.getString(R.string.settings_page_advanced);
        String savePassword = app.main.getString(R.string.settingSavePassword);
        app.waitFor("the settings of settings.xml", () -> titles(app).contains(page) && titles(app).contains(savePassword));

        ConfigProviderImpl config = DependencyInjector.getInstance(ConfigProviderImpl.class);
        boolean before = config.getBoolBy("settingSavePassword", false, false);
        row(app, savePassword).performClick();
        app.waitFor("the stored change", () -> config.getBoolBy("settingSavePassword", false, false) != before);

        // A text setting without a pattern in settings.xml takes any text on Apply.
        row(app, app.main.getString(R.string.settingHostAdditionalPath)).performClick();
        Dialog dialog = app.dialog("settingHostAdditionalPath").requireDialog();
        AppDriver.find(dialog.getWindow().getDecorView(), EditText.class).setText("/field/api");
        dialog.findViewById(R.id.buttonPositive).performClick();
        app.waitFor("the stored text", () -> "/field/api".equals(config.getStringBy("settingHostAdditionalPath", false)));
    }

    private static RecyclerView list(AppDriver app) {
        return app.content().requireView().findViewById(R.id.recyclerView);
    }

    private static List<String> titles(AppDriver app) {
        return AppDriver.titles(list(app));
    }

    private static View row(AppDriver app, String title) {
        View row = AppDriver.row(list(app), title);
        if (row == null) {
            throw new AssertionError("no setting " + title + " in " + titles(app));
        }
        return row;
    }
}
