package grand.tneenvillege;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import grand.tneenvillege.activities.MainPage;
import grand.tneenvillege.activities.SplashScreen;
import host.StartApp;

import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the account tests do as the user: drawer taps, typing, following restarts. */
final class AccountSteps {
    private AccountSteps() {
    }

    /** The account a user logged in with earlier, as LoginFragment stores it. */
    static void storeAccount(String mail, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("userSetting", Context.MODE_PRIVATE).edit()
                .putString("mail", mail).putString("password", password).putBoolean("login", true).commit();
    }

    /** Taps the drawer's top-level entry with this title and returns the MainPage it opens. */
    static MainPage tapDrawer(MainPage main, String title) {
        ExpandableListView drawer = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getExpandableListAdapter().getGroupCount(); i++) {
            View row = drawer.getExpandableListAdapter().getGroupView(i, false, null, drawer);
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                int position = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i));
                drawer.performItemClick(row, position, drawer.getExpandableListAdapter().getGroupId(i));
                Activity next = StartApp.follow(main, 5000);
                assertTrue("the drawer entry opened a MainPage", next instanceof MainPage);
                StartApp.waitFor(() -> false, 300);
                return (MainPage) next;
            }
        }
        throw new AssertionError("no drawer entry " + title);
    }

    static boolean drawerHas(MainPage main, String title) {
        ExpandableListView drawer = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getExpandableListAdapter().getGroupCount(); i++) {
            View row = drawer.getExpandableListAdapter().getGroupView(i, false, null, drawer);
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) return true;
        }
        return false;
    }

    /** The page on top of MainPage's frame. */
    static Fragment page(MainPage main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** Follows the restart through SplashScreen (the app's finishAffinity + start) into MainPage. */
    static MainPage followRestart(Activity from) {
        Activity splash = StartApp.follow(from, 10000);
        assertTrue("restarted through the splash", splash instanceof SplashScreen);
        StartApp.settle(5000);
        Activity next = StartApp.follow(splash, 20000);
        assertTrue("the splash opened MainPage", next instanceof MainPage);
        StartApp.waitFor(() -> false, 1000);
        return (MainPage) next;
    }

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

    static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", dialog);
        return StartApp.visibleTexts(dialog.getWindow().getDecorView());
    }

    static boolean nothingStarted(Activity activity) {
        return shadowOf(activity).peekNextStartedActivity() == null;
    }
}
