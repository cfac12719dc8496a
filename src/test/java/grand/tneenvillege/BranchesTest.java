/*
 * Drives the branches page opened from the drawer or the home grid. BranchesTabsFragment builds
 * two tabs once the branches answer arrives. The tests check the list and map on tab "fragmentb",
 * the branch page opened from a row or a marker, and the BranchLocation route screen with its
 * distance, time and refresh. With two active branches the tab holds a list and map; with one
 * active branch it holds that branch's page directly. Further tests revisit the page, switch tabs
 * after leaving, deliver an answer after the page is destroyed, and refresh a route without a
 * location fix.
 */
package grand.tneenvillege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TabHost;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import grand.tneenvillege.activities.MainPage;
import grand.tneenvillege.fragments.BranchFragment;
import grand.tneenvillege.fragments.BranchLocation;
import grand.tneenvillege.fragments.BranchesFragment;
import grand.tneenvillege.fragments.BranchesTabsFragment;
import grand.tneenvillege.fragments.HomeFragment;
import grand.tneenvillege.models.IconItem;
import host.StartApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowViewGroup;


/**
 * The branches page (menu type 9): its tabs, the list and map, one branch and the route to it.
 * Robolectric's own TabHost shadow keeps the tabs to itself (no indicator in the TabWidget, no
 * tab fragments), so these tests run the framework's TabHost, as on a device.
 */
@Config(shadows = {BranchesTest.DeviceTabHost.class, BranchesTest.DeviceTabSpec.class})
public class BranchesTest extends AppTestCase {
    /** The framework's TabHost as it is: every call runs its real code. */
    @Implements(TabHost.class)
    public static class DeviceTabHost extends ShadowViewGroup {
    }

    // Empty like DeviceTabHost, so TabSpec's own code builds each tab's indicator and content as
    // well.
    @Implements(TabHost.TabSpec.class)
    public static class DeviceTabSpec {
    }

    // Opens the drawer entry, takes the new MainPage from its controller and waits up to 10
    // seconds for both tabs. The returned host's context is that new page, which callers cast back
    // to MainPage.
    static FragmentTabHost openBranches(MainPage main) {
        MainPage page = openFromDrawer(main, "Branches").get();
        final View root = top(page).getView();
        assertTrue(top(page) instanceof BranchesTabsFragment);
        final FragmentTabHost tabs = root.findViewById(android.R.id.tabhost);
        assertTrue("the tabs are built once the branches come", StartApp.waitFor(() -> tabs.getTabWidget().getTabCount() == 2, 10000));
        return tabs;
    }

    /** The map that the framework MapFragment of that id shows. */
    static GoogleMap mapOf(android.app.Activity activity, int id) {
        // A one-element array lets the callback store the map from inside the lambda. The result
        // is null if getMapAsync has not answered within 3 seconds.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(id)).getMapAsync(m -> map[0] = m);
        StartApp.waitFor(() -> map[0] != null, 3000);
        return map[0];
    }

    // The tab fragments live in the top page's child fragment manager, found by the tag the tab
    // host gave them.
    static Fragment tab(MainPage page, String tag) {
        return top(page).getChildFragmentManager().findFragmentByTag(tag);
    }

    // Checks the parent's visibility, since the row around the view is what gets hidden.
    static boolean rowShown(View root, int id) {
        return ((View) root.findViewById(id).getParent()).getVisibility() == View.VISIBLE;
    }

    @Test
    public void severalBranchesShowAListAndAMarkerEachThatOpenOneBranch() {
        MainPage page = (MainPage) openBranches(StartApp.launch()).getContext();
        assertTrue(tab(page, "fragmentb") instanceof BranchesFragment);
        // branchesView is the list tab's root view, read straight from the fragment.
        ListView list = ((BranchesFragment) tab(page, "fragmentb")).branchesView.findViewById(R.id.list);
        assertEquals("the two active branches", 2, list.getAdapter().getCount());
        GoogleMap map = mapOf(page, R.id.map);
        assertEquals(2, map.getMarkers().size());
        // The first marker is the Riyadh branch, while list row 1 opens the Jeddah branch.
        assertEquals("Riyadh branch", map.getMarkers().get(0).getTitle());
        StartApp.screen("branches", page);

        tapRow(list, 1);
        StartApp.waitFor(() -> top(page) instanceof BranchFragment, 3000);
        View branch = top(page).getView();
        assertEquals("Jeddah branch", text(branch, R.id.name));
        assertEquals("Tahlia Street, Jeddah", text(branch, R.id.address));
        assertEquals("10:00 - 23:00", text(branch, R.id.workingHours));
        // For this branch the row around whats2 is visible and the row around whats1 is not.
        assertTrue(rowShown(branch, R.id.whats2) && !rowShown(branch, R.id.whats1));
        assertEquals("Jeddah branch", MainPage.titleView.getText().toString());
        assertEquals(1, mapOf(page, R.id.branchMap).getMarkers().size());

        // After going back, the markers of the map fetched earlier are used again. The click goes
        // through the listener the page registered, as a tap on the marker would.
        page.onBackPressed();
        StartApp.waitFor(() -> top(page) instanceof BranchesTabsFragment, 3000);
        Marker riyadh = map.getMarkers().get(0);
        map.getOnMarkerClickListener().onMarkerClick(riyadh);
        StartApp.waitFor(() -> top(page) instanceof BranchFragment, 3000);
        assertEquals("Riyadh branch", text(top(page).getView(), R.id.name));
    }

    @Test
    public void oneBranchOpensOnItsPageAndItsRouteShowsDistanceAndTime() throws Exception {
        // With branch 2 inactive, only one branch is left, so the tab shows BranchFragment instead
        // of the list.
        StartApp.backend.setBranchActive(2, false);
        MainPage page = (MainPage) openBranches(StartApp.launch()).getContext();
        assertTrue("a single branch is shown at once", tab(page, "fragmentb") instanceof BranchFragment);
        View branch = tab(page, "fragmentb").getView();
        assertEquals("Riyadh branch", text(branch, R.id.name));

        // A last known network location gives the route screen its start point.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(24.80);
        here.setLongitude(46.70);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        branch.findViewById(R.id.route).performClick();
        // The route button only asks for BranchLocation. The test builds that activity from the
        // recorded intent, so it gets the extras the button put in.
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(BranchLocation.class.getName(), started.getComponent().getClassName());
        BranchLocation route = Robolectric.buildActivity(BranchLocation.class, started).setup().get();
        final GoogleMap map = mapOf(route, R.id.directionMap);
        // The polyline appears only after the directions answer, so the test waits up to 10
        // seconds before reading distance and time.
        assertTrue("the route comes from the directions service", StartApp.waitFor(() -> map.getPolylines().size() == 1, 10000));
        assertEquals(View.VISIBLE, route.findViewById(R.id.detailsLayout).getVisibility());
        System.out.println("route: " + text(route.getWindow().getDecorView(), R.id.distance) + " / " + text(route.getWindow().getDecorView(), R.id.time));
        assertTrue(text(route.getWindow().getDecorView(), R.id.distance).contains("km"));
        assertTrue(text(route.getWindow().getDecorView(), R.id.time).contains("min"));
        assertEquals("you and the branch", 2, map.getMarkers().size());
        StartApp.screen("route", route);

        // Refresh clears the map before the click returns; the route is then requested and drawn
        // again.
        route.findViewById(R.id.refresh).performClick();
        assertEquals("refresh clears the map", 0, map.getPolylines().size());
        assertTrue("and draws the route again", StartApp.waitFor(() -> map.getPolylines().size() == 1, 10000));
    }

    // Opens a branch, goes back, then opens and destroys the FAQ page. Switching tabs away and
    // back must rebuild the list with both branches, and a row must still open a branch.
    @Test
    public void theListIsOnItsTabAgainAfterAnotherPageWasOpened() {
        FragmentTabHost tabs = openBranches(StartApp.launch());
        MainPage page = (MainPage) tabs.getContext();
        tapRow(((BranchesFragment) tab(page, "fragmentb")).branchesView.findViewById(R.id.list), 1);
        StartApp.waitFor(() -> top(page) instanceof BranchFragment, 3000);
        page.onBackPressed();
        StartApp.waitFor(() -> top(page) instanceof BranchesTabsFragment, 3000);
        openFromDrawer(page, "FAQ").pause().stop().destroy();
        tabs.setCurrentTab(0);
        tabs.setCurrentTab(1);
        StartApp.waitFor(() -> tab(page, "fragmentb").getView() != null, 3000);
        ListView list = tab(page, "fragmentb").getView().findViewById(R.id.list);
        assertEquals("the two active branches", 2, list.getAdapter().getCount());
        tapRow(list, 0);
        StartApp.waitFor(() -> top(page) instanceof BranchFragment, 3000);
        assertEquals("a branch opens again", "Riyadh branch", text(top(page).getView(), R.id.name));
    }

    // Runs the same visit twice from the home grid. The second visit must again give two rows and
    // two markers, each opening its branch. Two backs then lead from the branch to the tabs and
    // from the tabs to HomeFragment.
    @Test
    public void branchesOpenedAgainFromTheHomeIconListMarkAndOpenTheirBranchesAgain() {
        MainPage main = StartApp.launch();
        for (int visit = 0; visit < 2; visit++) {
            tapItem((AbsListView) main.findViewById(R.id.grid), IconItem.class, IconItem::getTitle, "Branches");
            StartApp.waitFor(() -> tab(main, "fragmentb") != null && tab(main, "fragmentb").getView() != null, 10000);
            ListView list = tab(main, "fragmentb").getView().findViewById(R.id.list);
            assertEquals("the two active branches, visit " + visit, 2, list.getAdapter().getCount());
            GoogleMap map = mapOf(main, R.id.map);
            assertEquals("a marker each, visit " + visit, 2, map.getMarkers().size());
            tapRow(list, 1);
            StartApp.waitFor(() -> top(main) instanceof BranchFragment, 3000);
            assertEquals("Jeddah branch", text(top(main).getView(), R.id.name));
            main.onBackPressed();
            StartApp.waitFor(() -> top(main) instanceof BranchesTabsFragment, 3000);
            map.getOnMarkerClickListener().onMarkerClick(map.getMarkers().get(0));
            StartApp.waitFor(() -> top(main) instanceof BranchFragment, 3000);
            assertEquals("Riyadh branch", text(top(main).getView(), R.id.name));
            main.onBackPressed();
            StartApp.waitFor(() -> top(main) instanceof BranchesTabsFragment, 3000);
            main.onBackPressed();
            StartApp.waitFor(() -> top(main) instanceof HomeFragment, 3000);
        }
    }

    // PausedExecutorService holds every AsyncTask's background work until runAll. The page is
    // destroyed first, so the branches answer arrives after it is gone. The test passes if
    // handling that late answer throws nothing and the request was sent once.
    @Test
    public void branchesAnsweringAfterThePageWasLeftChangeNothing() {
        MainPage main = StartApp.launch();
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<MainPage> branches = openFromDrawer(main, "Branches");
        branches.pause().stop().destroy();
        background.runAll();
        StartApp.waitFor(() -> false, 1000);
        assertEquals("the branches were answered", 1, StartApp.backend.requests("branches").size());
    }

    // The intent carries the extras the route screen reads for one place. No last known location
    // is set before refresh is clicked, and after 500 ms no dialog may still be showing.
    @Test
    public void withoutANetworkFixTheRouteButtonLeavesNoLoadingDialog() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BranchLocation.class)
                .putExtra("isItem", true).putExtra("name", "Riyadh branch").putExtra("lat", 24.71).putExtra("lng", 46.67);
        BranchLocation route = Robolectric.buildActivity(BranchLocation.class, intent).setup().get();
        route.findViewById(R.id.refresh).performClick();
        StartApp.waitFor(() -> false, 500);
        assertNull("the screen is not left blocked", shownDialog());
    }
}
