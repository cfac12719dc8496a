package grand.tneenvillege;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import grand.tneenvillege.activities.MainPage;
import grand.tneenvillege.models.MenuEntry;
import grand.tneenvillege.models.Product;
import host.StartApp;

import org.robolectric.shadows.ShadowDialog;

/** A user's steps through the shop's pages, shared by the home, details, comments and search tests. */
final class ShopSteps {
    private ShopSteps() {
    }

    /** The page on top of MainPage's frame. */
    static Fragment top(MainPage main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** Taps the drawer entry with this title (a group without children, or a child) and follows the page it opens. */
    static MainPage drawer(MainPage main, String title) {
        ExpandableListView drawer = main.findViewById(R.id.left_drawer);
        ExpandableListAdapter menu = drawer.getExpandableListAdapter();
        for (int g = 0; g < menu.getGroupCount(); g++) {
            View row = menu.getGroupView(g, false, null, drawer);
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                tap(drawer, ExpandableListView.getPackedPositionForGroup(g));
                return (MainPage) StartApp.follow(main, 10000);
            }
            for (int c = 0; c < menu.getChildrenCount(g); c++) {
                if (title.equals(((MenuEntry) menu.getChild(g, c)).getTitle())) {
                    drawer.expandGroup(g);
                    tap(drawer, ExpandableListView.getPackedPositionForChild(g, c));
                    return (MainPage) StartApp.follow(main, 10000);
                }
            }
        }
        throw new AssertionError("no drawer entry " + title);
    }

    private static void tap(ExpandableListView drawer, long packed) {
        drawer.performItemClick(null, drawer.getFlatListPosition(packed), 0);
    }

    /** Taps the row of the list that shows the product with this name; the position counts header rows. */
    static void tapProduct(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            if (row instanceof Product && name.equals(((Product) row).getName())) {
                list.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Waits until the page on top is of this kind and its views are built. */
    static <T extends Fragment> T waitForPage(MainPage main, Class<T> type) {
        StartApp.waitFor(() -> type.isInstance(top(main)) && top(main).getView() != null, 10000);
        return type.cast(top(main));
    }

    static TextView text(View root, int id) {
        return (TextView) root.findViewById(id);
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
}
