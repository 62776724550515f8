package com.lanberix.streamline.core.controller.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.net.ServerSetup;
import com.lanberix.streamline.testing.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The sync the program runs after login (LoginProviderImpl.updateProvidersState) against the local server. */
@RunWith(RobolectricTestRunner.class)
public class ResourceSyncTest {

    @Test
    public void loginSyncsSettingsAndResourcesIntoLocalStore() throws Exception {
        try (LocalServer server = new LocalServer()) {
            ServerSetup.pointAt(server);
            ServerSetup.login("tech", "tech-pass");

            UserProviderImpl users = DependencyInjector.getInstance(UserProviderImpl.class);
            String host = server.host();
            assertTrue(users.hasLoggedUser());
            assertNotNull(users.getSession(host));
            List<Site> sites = DependencyInjector.getInstance(StreamlineResourceProviderImpl.class).getSites(host);
            assertEquals(2, sites.size());
        }
    }
}
