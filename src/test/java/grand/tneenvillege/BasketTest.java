/*
 * Exercises the basket and favourites pages through MainPage. Each test stores items or likes on
 * the device as the item page would, launches the app and opens the page with the toolbar handler.
 * It then checks rows, totals, the static item counter and the preferences after each tap or
 * dialog answer. The backend records every request, so tests also check which ids were sent and
 * how often a list was fetched. Settings set on the backend before launch, such as "vat" and
 * "carts", change what the pages show.
 */
package grand.tneenvillege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import cn.pedant.SweetAlert.SweetAlertDialog;
import grand.tneenvillege.activities.MainPage;
import grand.tneenvillege.fragments.BasketFragment;
import grand.tneenvillege.fragments.FavouritesFragment;
import host.StartApp;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The basket (`baskets`) with plus, minus, delete and its totals, and the favourites (`favourites`). */
public class BasketTest extends AppTestCase {
    // ---- helpers shared with OrdersTest ----

    /** What the item page's add-to-basket leaves on the device, one call per tap. */
    static void fillBasket(String... ids) {
        // Each id is one addToBasket call, so a repeated id such as "26", "26" becomes one basket
        // item with quantity two rather than a second row.
        Context app = RuntimeEnvironment.getApplication();
        for (String id : ids) new AppHelper().addToBasket(app, id);
    }

    /**
     * The "userItems" preferences hold the basket ids, per-item counts, comments and likes that
     * the tests read back; mode 0 is MODE_PRIVATE.
     */
    static SharedPreferences userItems() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("userItems", 0);
    }

    /** Waits for the page on top to be of the type and to show its list. */
    static ListView shownList(MainPage main, Class<? extends Fragment> type) {
        // A set adapter on R.id.list is taken as the sign that the rows can be read. The wait
        // fails the test after 15 seconds if the page, its view or the adapter is still missing.
        assertTrue("list of " + type.getSimpleName(), StartApp.waitFor(() -> type.isInstance(top(main))
                && top(main).getView() != null
                && ((ListView) top(main).getView().findViewById(R.id.list)).getAdapter() != null, 15000));
        return top(main).getView().findViewById(R.id.list);
    }

    /**
     * Clicks the view of that id inside a row built by row(). It then calls waitFor with a
     * condition that holds at once, under a 100 ms limit, before the caller reads the page again.
     */
    static void tap(View row, int id) {
        row.findViewById(id).performClick();
        StartApp.waitFor(() -> true, 100);
    }

    /** The SweetAlertDialog shown last (a loading dialog may have been shown after it). */
    static SweetAlertDialog latestSweetAlert() {
        // Scans the shown dialogs from newest to oldest and returns the first SweetAlertDialog, so
        // a later dialog of another kind does not hide it.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof SweetAlertDialog) return (SweetAlertDialog) shown.get(i);
        }
        throw new AssertionError("no SweetAlertDialog shown");
    }

    /** Taps one of a SweetAlertDialog's two buttons (R.id.confirm_button or R.id.cancel_button). */
    static void answer(SweetAlertDialog dialog, int button) {
        // Clicks a button of the given dialog, not whichever dialog is latest, then takes the same
        // short waitFor as tap().
        dialog.findViewById(button).performClick();
        StartApp.waitFor(() -> true, 100);
    }

    // ---- basket ----

    @Test
    public void theBasketShowsTheServersPricesWithVatAndFinalPrice() throws Exception {
        // The counter reads 3 from the stored quantities before any page is opened.
        fillBasket("26", "26", "32");
        MainPage main = StartApp.launch();
        assertNotNull(main);
        assertEquals("3", MainPage.itemCountView.getText().toString());

        // basket() is the toolbar button's click handler, called here with that button's view.
        main.basket(main.findViewById(R.id.basket));
        ListView list = shownList(main, BasketFragment.class);

        // The basket request sends each distinct id once, in order and comma-terminated, although
        // 26 was added twice.
        assertEquals("26,32,", StartApp.backend.requests("baskets").get(0).getString("basket"));
        assertEquals("Basket", MainPage.titleView.getText().toString());
        View charger = row(list, 0);
        assertEquals("Fast charger", text(charger, R.id.title));
        assertEquals("79 SAR", text(charger, R.id.price));
        assertEquals("2", text(charger, R.id.quantity));
        assertEquals("158 SAR", text(charger, R.id.total));
        assertEquals("200 SAR", text(row(list, 1), R.id.total));
        View page = top(main).getView();
        // Subtotal 2 × 79 + 200 = 358; the count text sums the quantities (2 + 1 = 3).
        assertEquals("358", text(page, R.id.totalPrice));
        assertEquals("(3 products)", text(page, R.id.basketCount));
        assertEquals("Total: 411.7 SAR", text(page, R.id.finalPrice)); // 358 + 15 %
        assertEquals(View.VISIBLE, page.findViewById(R.id.buyNow).getVisibility());
    }

    @Test
    public void aBasketThatFailedToLoadOffersNoBuy() throws Exception {
        fillBasket("26");
        MainPage main = StartApp.launch();
        // The backend stops after launch, so the basket request fails. The test waits up to 20
        // seconds for buyNow to become GONE.
        StartApp.backend.stop();
        main.basket(main.findViewById(R.id.basket));
        StartApp.waitFor(() -> top(main) instanceof BasketFragment, 3000);
        View buy = top(main).getView().findViewById(R.id.buyNow);
        assertTrue("nothing was priced", StartApp.waitFor(() -> buy.getVisibility() == View.GONE, 20000));
    }

    @Test
    public void plusStopsAtTheStockLeftAndTheVatComesFromTheSetting() throws Exception {
        // A "vat" setting of 10 replaces the 15 % used when no setting is given.
        StartApp.backend.setSetting("vat", "10");
        fillBasket("31", "31"); // family pack: 1800 after discount, 3 in stock
        MainPage main = StartApp.launch();
        main.basket(main.findViewById(R.id.basket));
        ListView list = shownList(main, BasketFragment.class);
        View page = top(main).getView();
        // 2 × 1800 = 3600, and 3600 × 1.10 = 3960.
        assertEquals("3600", text(page, R.id.totalPrice));
        assertEquals("Total: 3960 SAR", text(page, R.id.finalPrice));

        // A third unit gives 3 × 1800 = 5400, and 5400 × 1.10 = 5940. itemsCount holds one
        // comma-terminated count per basket item.
        tap(row(list, 0), R.id.plus);
        assertEquals("3", text(row(list, 0), R.id.quantity));
        assertEquals("5400", text(page, R.id.totalPrice));
        assertEquals("Total: 5940 SAR", text(page, R.id.finalPrice));
        assertEquals("3", MainPage.itemCountView.getText().toString());
        assertEquals("3,", userItems().getString("itemsCount", ""));

        tap(row(list, 0), R.id.plus); // nothing left in stock
        // At the stock limit, plus shows this alert and leaves quantity, total and stored count as
        // they were.
        assertEquals("The quantity you asked for is not available.", latestSweetAlert().getContentText());
        assertEquals("3", text(row(list, 0), R.id.quantity));
        assertEquals("5400", text(page, R.id.totalPrice));

        // Minus goes back to 3600, and the final line returns to 3960.
        tap(row(list, 0), R.id.mins);
        assertEquals("2", text(row(list, 0), R.id.quantity));
        assertEquals("Total: 3960 SAR", text(page, R.id.finalPrice));
        assertEquals("2,", userItems().getString("itemsCount", ""));
    }

    @Test
    public void deletingAsksFirstAndTheLastRowLeavesAnEmptyBasket() throws Exception {
        // Row 1 holds id 26 at 79; deleting it leaves only the 200 item, so 200 × 1.15 = 230.
        fillBasket("32", "26");
        MainPage main = StartApp.launch();
        main.basket(main.findViewById(R.id.basket));
        ListView list = shownList(main, BasketFragment.class);
        View page = top(main).getView();

        tap(row(list, 1), R.id.delete);
        SweetAlertDialog ask = latestSweetAlert();
        assertEquals("Delete this item?", ask.getTitleText());
        answer(ask, R.id.cancel_button); // "Yes"
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("200", text(page, R.id.totalPrice));
        assertEquals("Total: 230 SAR", text(page, R.id.finalPrice)); // the final price follows the delete too
        assertEquals("1", MainPage.itemCountView.getText().toString());

        tap(row(list, 0), R.id.mins); // one left: minus asks to delete
        answer(latestSweetAlert(), R.id.confirm_button); // "No"
        assertEquals(1, list.getAdapter().getCount());
        tap(row(list, 0), R.id.mins);
        answer(latestSweetAlert(), R.id.cancel_button);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("Total: 0 SAR", text(page, R.id.finalPrice));
        assertEquals("0", MainPage.itemCountView.getText().toString());
        // basketItems is stored as an empty string rather than removed, or the default "x" would
        // come back.
        assertEquals("", userItems().getString("basketItems", "x"));

        // Opening the basket again shows the empty layout and hides buyNow. The request count
        // stays at 1, so an empty basket is not fetched.
        Fragment before = top(main);
        main.basket(main.findViewById(R.id.basket));
        StartApp.waitFor(() -> top(main) != before && top(main).getView() != null, 5000);
        View empty = top(main).getView();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.noCartLayout).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.buyNow).getVisibility());
        assertEquals(1, StartApp.backend.requests("baskets").size());
    }

    @Test
    public void aTwoDecimalPriceKeepsTheTotalThroughPlusAndMinus() throws Exception {
        // 2 × 29.95 = 59.9. After one plus and one minus, the text must read 59.9 again with no
        // stray digits from floating-point sums.
        fillBasket("29", "29"); // screen protector, 29.95
        MainPage main = StartApp.launch();
        main.basket(main.findViewById(R.id.basket));
        ListView list = shownList(main, BasketFragment.class);
        View page = top(main).getView();
        assertEquals("59.9", text(page, R.id.totalPrice));
        tap(row(list, 0), R.id.plus);
        tap(row(list, 0), R.id.mins);
        assertEquals("59.9", text(page, R.id.totalPrice));
    }

    @Test
    public void aCommentWithACommaStaysWithItsOwnItem() throws Exception {
        // Comments are stored comma-separated, one field per basket item. The split must give
        // exactly two fields, so the comma typed into the first comment must not add a field. The
        // item without a comment is stored as the text "null".
        fillBasket("29", "26");
        MainPage main = StartApp.launch();
        main.basket(main.findViewById(R.id.basket));
        tap(row(shownList(main, BasketFragment.class), 0), R.id.addedCommentLayout);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        type(dialog, R.id.comment, "Black, please");
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick(); // "Save"
        // Waits until the saved text starts with the typed comment, which shows the save reached
        // the preferences.
        StartApp.waitFor(() -> userItems().getString("basketComments", "").startsWith("Black"), 5000);
        String[] comments = userItems().getString("basketComments", "").split(",");
        assertEquals(2, comments.length);
        assertEquals("null", comments[1]);
    }

    // ---- favourites ----

    @Test
    public void favouritesListTheLikedItemsAndTheirBasketButtonLeadsToTheBasket() throws Exception {
        // Two toggleLike calls store ids 28 and 32 as liked before launch; the favourites request
        // then carries them as "28,32,".
        Context app = RuntimeEnvironment.getApplication();
        new AppHelper().toggleLike(app, false, "28");
        new AppHelper().toggleLike(app, false, "32");
        MainPage main = StartApp.launch();
        main.favourite(main.findViewById(R.id.favourite));
        ListView list = shownList(main, FavouritesFragment.class);

        assertEquals("28,32,", StartApp.backend.requests("favourites").get(0).getString("favourite"));
        assertEquals(2, list.getAdapter().getCount());
        View gift = row(list, 1);
        assertEquals("Gift card", text(gift, R.id.title));
        assertEquals("200", text(gift, R.id.priceAfter));
        // The favourites page hides totalLayout, which the basket page shows.
        assertEquals(View.GONE, top(main).getView().findViewById(R.id.totalLayout).getVisibility());

        // Adding from a favourites row raises the counter to 1 and shows an alert; its confirm
        // button opens the basket, which lists that item.
        tap(gift, R.id.addToBasket);
        assertEquals("1", MainPage.itemCountView.getText().toString());
        answer(latestSweetAlert(), R.id.confirm_button); // "Go to basket"
        ListView basket = shownList(main, BasketFragment.class);
        assertEquals("Basket", MainPage.titleView.getText().toString());
        assertEquals("Gift card", text(row(basket, 0), R.id.title));
    }

    @Test
    public void withCartsOffFavouritesHaveNoBasketButtonAndNoLikesShowTheEmptyView() throws Exception {
        // A "carts" setting of 0 hides the toolbar basket button and each row's add-to-basket
        // button.
        StartApp.backend.setSetting("carts", "0");
        new AppHelper().toggleLike(RuntimeEnvironment.getApplication(), false, "28");
        MainPage main = StartApp.launch();
        assertEquals(View.GONE, main.findViewById(R.id.basket).getVisibility());
        main.favourite(main.findViewById(R.id.favourite));
        ListView list = shownList(main, FavouritesFragment.class);
        View leather = row(list, 0);
        assertEquals("Leather case", text(leather, R.id.title));
        assertFalse(leather.findViewById(R.id.addToBasket).getVisibility() == View.VISIBLE);

        // Unliking the only favourite leaves "likes" as an empty string. Reopening shows the empty
        // view with its message and sends no second favourites request.
        tap(leather, R.id.like); // unlike the only favourite
        assertEquals("", userItems().getString("likes", "x"));
        Fragment before = top(main);
        main.favourite(main.findViewById(R.id.favourite));
        StartApp.waitFor(() -> top(main) != before && top(main).getView() != null, 5000);
        View empty = top(main).getView();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.noCartLayout).getVisibility());
        assertEquals("Your favourites list is empty.", text(empty, R.id.noCart));
        assertEquals(1, StartApp.backend.requests("favourites").size());
    }
}
