package grand.tneenvillege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;

import grand.tneenvillege.activities.MainPage;
import grand.tneenvillege.fragments.HomeFragment;
import host.StartApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest extends AppTestCase {
    @Test
    public void startMakesTheDeviceAccountAndOpensHomeWithTheServersMenu() {
        MainPage main = StartApp.launch();
        assertNotNull("the app left the splash for MainPage", main);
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
    public void aClosedWebsiteKeepsTheAppOnTheSplash() throws Exception {
        StartApp.backend.setSetting("app_website", "2");
        assertNull(StartApp.launch());
        assertEquals(0, StartApp.backend.requests("fake_account").size());
    }
}
