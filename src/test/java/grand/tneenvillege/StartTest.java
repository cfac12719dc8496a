package grand.tneenvillege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import grand.tneenvillege.activities.MainPage;
import grand.tneenvillege.fragments.HomeFragment;
import host.StartApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        StartApp.startBackend();
        StartApp.grantPermissions();
    }

    @After
    public void tearDown() {
        StartApp.backend.stop();
    }

    @Test
    public void startMakesTheDeviceAccountAndOpensHomeWithTheServersMenu() {
        MainPage main = StartApp.launch();
        assertNotNull("the app left the splash for MainPage", main);
        assertEquals(1, StartApp.backend.requests("fake_account").size());
        assertTrue(main.getSharedPreferences("userSetting", 0).getInt("id", 0) > 0);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof HomeFragment);
        ExpandableListView drawer = main.findViewById(R.id.left_drawer);
        List<String> groups = new ArrayList<>();
        for (int i = 0; i < drawer.getExpandableListAdapter().getGroupCount(); i++) {
            View row = drawer.getExpandableListAdapter().getGroupView(i, false, null, drawer);
            groups.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        assertTrue(groups.toString(), groups.contains("Shop") && groups.contains("Branches"));
        assertTrue(StartApp.backend.requests("main_page").size() > 0);
    }

    @Test
    public void aClosedWebsiteKeepsTheAppOnTheSplash() throws Exception {
        StartApp.backend.setSetting("app_website", "2");
        assertNull(StartApp.launch());
        assertEquals(0, StartApp.backend.requests("fake_account").size());
    }
}
