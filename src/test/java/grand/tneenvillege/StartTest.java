/*
 * Checks the start from SplashScreen. A normal start makes one device account and lands on
 * HomeFragment with the server's menu, including Shop and Branches. A settings reply that is not
 * JSON leads to NoConnection, a denied CALL_PHONE permission finishes the splash, and an
 * app_website setting of "2" keeps the app from reaching MainPage.
 */
package grand.tneenvillege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.ExpandableListView;

import grand.tneenvillege.activities.MainPage;
import grand.tneenvillege.activities.SplashScreen;
import grand.tneenvillege.fragments.HomeFragment;
import grand.tneenvillege.network.JsonRequestTask;
import host.StartApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestCase {
    @Test
    public void startMakesTheDeviceAccountAndOpensHomeWithTheServersMenu() {
        MainPage main = StartApp.launch();
        assertNotNull("the app left the splash for MainPage", main);
        // Exactly one fake_account request is made, and the saved user id must then be positive.
        assertEquals(1, StartApp.backend.requests("fake_account").size());
        assertTrue(main.getSharedPreferences("userSetting", 0).getInt("id", 0) > 0);
        assertTrue(top(main) instanceof HomeFragment);
        ExpandableListView drawer = drawer(main);
        List<String> groups = new ArrayList<>();
        for (int i = 0; i < drawer.getExpandableListAdapter().getGroupCount(); i++) {
            View row = drawer.getExpandableListAdapter().getGroupView(i, false, null, drawer);
            groups.add(text(row, R.id.title));
        }
        assertTrue(groups.toString(), groups.contains("Shop") && groups.contains("Branches"));
        assertTrue(StartApp.backend.requests("main_page").size() > 0);
    }

    @Test
    public void aSettingsReplyThatIsNoJsonOpensTheOfflineScreen() {
        // Points SERVICE_URL at an image, so the settings reply cannot parse as JSON.
        JsonRequestTask.SERVICE_URL = StartApp.backend.baseUrl() + "admin/img/settings.png";
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        StartApp.settle(5000);
        assertTrue(StartApp.follow(splash, 10000) instanceof NoConnection);
    }

    @Test
    public void aDeniedPermissionClosesTheSplash() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        int[] answers = new int[asked.length];
        // -1 is PERMISSION_DENIED and 0 is PERMISSION_GRANTED, so only CALL_PHONE is refused while
        // every other requested permission is granted.
        for (int i = 0; i < asked.length; i++) answers[i] = asked[i].equals(Manifest.permission.CALL_PHONE) ? -1 : 0;
        splash.onRequestPermissionsResult(1, asked, answers);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aClosedWebsiteKeepsTheAppOnTheSplash() throws Exception {
        StartApp.backend.setSetting("app_website", "2");
        // launch yields null when MainPage never opens, and no fake_account request shows that the
        // start stopped before making the device account.
        assertNull(StartApp.launch());
        assertEquals(0, StartApp.backend.requests("fake_account").size());
    }
}
