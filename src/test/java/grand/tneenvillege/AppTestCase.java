package grand.tneenvillege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import grand.tneenvillege.activities.MainPage;
import grand.tneenvillege.activities.SplashScreen;
import grand.tneenvillege.adapters.ExpandableMenuAdapter;
import grand.tneenvillege.models.MenuEntry;
import host.StartApp;

import java.util.List;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What every test class of the app shares: Robolectric, a fresh backend stand-in with the permissions
 * granted before each test (and stopped after it), and the user's steps that several classes take.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    @Before
    public void setUpBackend() throws Exception {
        StartApp.startBackend();
        StartApp.grantPermissions();
    }

    @After
    public void stopBackend() {
        StartApp.backend.stop();
    }

    // ---- the device and restarts

    /** The account a user logged in with earlier, as LoginFragment stores it. */
    static void storeAccount(String mail, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("userSetting", Context.MODE_PRIVATE).edit()
                .putString("mail", mail).putString("password", password).putBoolean("login", true).commit();
    }

    /** Follows the restart through SplashScreen (the app's finishAffinity + start) into MainPage. */
    static MainPage followRestart(Activity from, long timeoutMillis) {
        Activity splash = StartApp.follow(from, timeoutMillis);
        assertTrue("restarted through the splash", splash instanceof SplashScreen);
        StartApp.settle(5000);
        Activity next = StartApp.follow(splash, 20000);
        assertTrue("the splash opened MainPage", next instanceof MainPage);
        StartApp.waitFor(() -> false, 1000);
        return (MainPage) next;
    }

    static boolean nothingStarted(Activity activity) {
        return shadowOf(activity).peekNextStartedActivity() == null;
    }

    // ---- the drawer

    static ExpandableListView drawer(Activity page) {
        return page.findViewById(R.id.left_drawer);
    }

    static ExpandableMenuAdapter menu(Activity page) {
        return (ExpandableMenuAdapter) drawer(page).getExpandableListAdapter();
    }

    /** The position of the drawer's top-level entry with this title, or -1. */
    static int groupPosition(Activity page, String title) {
        ExpandableMenuAdapter menu = menu(page);
        for (int g = 0; g < menu.getGroupCount(); g++) {
            if (title.equals(menu.groups.get(g).getTitle())) return g;
        }
        return -1;
    }

    static boolean drawerHas(Activity page, String title) {
        return groupPosition(page, title) >= 0;
    }

    /** Taps a top-level entry: a group with children opens in place, one without opens its page. */
    static void tapGroup(Activity page, int group) {
        ExpandableListView list = drawer(page);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
    }

    /**
     * Taps the drawer entry with this title (opening its group first when it is a child) and starts the
     * MainPage it asks for, as the system would.
     */
    static ActivityController<MainPage> openFromDrawer(MainPage page, String title) {
        ExpandableListView list = drawer(page);
        ExpandableMenuAdapter menu = menu(page);
        for (int g = 0; g < menu.getGroupCount(); g++) {
            if (title.equals(menu.groups.get(g).getTitle())) {
                tapGroup(page, g);
                return startDrawerPage(page, title);
            }
            for (int c = 0; c < menu.getChildrenCount(g); c++) {
                if (title.equals(((MenuEntry) menu.getChild(g, c)).getTitle())) {
                    if (!list.isGroupExpanded(g)) tapGroup(page, g);
                    list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
                    return startDrawerPage(page, title);
                }
            }
        }
        throw new AssertionError("no drawer entry " + title);
    }

    private static ActivityController<MainPage> startDrawerPage(MainPage page, String title) {
        Intent next = shadowOf(page).getNextStartedActivity();
        assertNotNull("the drawer entry " + title + " opened a page", next);
        assertEquals("the drawer entry " + title + " opened a MainPage", MainPage.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainPage.class, next).setup();
    }

    // ---- pages, lists and fields

    /** The page on top of MainPage's frame. */
    static Fragment top(MainPage page) {
        return page.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** Waits until the page on top is of this kind and its views are built. */
    static <T extends Fragment> T waitForPage(MainPage main, Class<T> type) {
        StartApp.waitFor(() -> type.isInstance(top(main)) && top(main).getView() != null, 10000);
        return type.cast(top(main));
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static void tapRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    /** Taps the row that shows the item of this kind with this name; the position counts header rows. */
    static <T> void tapItem(AbsListView list, Class<T> type, Function<T, String> name, String wanted) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (type.isInstance(item) && wanted.equals(name.apply(type.cast(item)))) {
                list.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no row " + wanted);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static void type(Dialog dialog, int id, String text) {
        type(dialog.getWindow().getDecorView(), id, text);
    }

    // ---- toasts and dialogs

    /** Waits until a toast says this; toasts shown before are forgotten then. */
    static void waitForToast(Context context, int text) {
        String expected = context.getString(text);
        assertTrue("toast " + expected + " (latest: " + ShadowToast.getTextOfLatestToast() + ")",
                StartApp.waitFor(() -> ShadowToast.showedToast(expected), 10000));
        ShadowToast.reset();
    }

    /** Waits for a dialog showing this text, and returns it. */
    static Dialog waitForDialog(Context context, int text) {
        String expected = context.getString(text);
        StartApp.waitFor(() -> dialogTexts().contains(expected), 10000);
        assertTrue("dialog " + expected + " (shown: " + dialogTexts() + ")", dialogTexts().contains(expected));
        return ShadowDialog.getLatestDialog();
    }

    /** The texts of the dialog shown last. */
    static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", dialog);
        return StartApp.visibleTexts(dialog.getWindow().getDecorView());
    }

    /** The dialog shown last, if it is still showing. */
    static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps a button of the dialog shown last and lets its animation end. */
    static void tapDialogButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        StartApp.settle(1000);
    }

    // ---- push messages

    /** A push as GcmListenerService hands it to the app: the data as the intent's extras. */
    static void push(String... keysAndValues) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GcmIntentService.class);
        for (int i = 0; i < keysAndValues.length; i += 2) intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        Robolectric.buildService(GcmIntentService.class, intent).create().startCommand(0, 1);
    }

    static List<Notification> notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
