package com.lanberix.streamline.co.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lanberix.streamline.R;
import com.lanberix.streamline.testing.AppDriver;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.ui.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * A record link (https://&lt;company&gt;.mobile.vendor.example/&lt;coId&gt;/&lt;ciId&gt;) reaches MainActivity
 * through the manifest and opens the record's form.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecordLinkTest {

    @Test
    public void aRecordLinkOpensTheRecordsForm() throws Exception {
        try (LocalServer server = new LocalServer()) {
            int id = RecordQuickSearchTest.addAsset(server, "Valve 7", "V-0007");
            AppDriver app = CustomObjectScreensTest.openCOMainMenu(server);
            RecordQuickSearchTest.waitForAssetModel(app, app.content().requireView().findViewById(R.id.list));

            // The browser hands the link to the app whose manifest takes it, as the system does.
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://acme.mobile.vendor.example/1/" + id))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            List<ResolveInfo> takers = app.main.getPackageManager().queryIntentActivities(link, 0);
            assertEquals(1, takers.size());
            assertEquals(MainActivity.class.getName(), takers.get(0).activityInfo.name);
            // MainActivity is singleTask: the running one gets the link. A link whose ids are not
            // numbers is passed over.
            app.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("https://acme.mobile.vendor.example/abc/xyz"))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
            app.deliver(link);

            CustomObjectScreensTest.waitForForm(app, "Valve 7", "V-0007");
        }
    }
}
