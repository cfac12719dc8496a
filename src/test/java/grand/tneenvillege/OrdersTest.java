/*
 * Checks placing an order from the basket, the error paths of buy_now and the read-only view of
 * one past order. Before each test the device gets a stored account, so every launch logs it in.
 * Baskets are filled through BasketTest helpers, opened with openBasket and paid through buy,
 * which fills the order form and confirms. Results are read from the backend's recorded requests,
 * the basket preferences, the item count view, toasts and the rows of the shown lists.
 */
package grand.tneenvillege;

import static grand.tneenvillege.BasketTest.answer;
import static grand.tneenvillege.BasketTest.fillBasket;
import static grand.tneenvillege.BasketTest.latestSweetAlert;
import static grand.tneenvillege.BasketTest.shownList;
import static grand.tneenvillege.BasketTest.tap;
import static grand.tneenvillege.BasketTest.userItems;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import grand.tneenvillege.activities.MainPage;
import grand.tneenvillege.fragments.BasketFragment;
import grand.tneenvillege.fragments.OrdersFragment;
import grand.tneenvillege.network.JsonRequestTask;
import host.StartApp;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Placing an order (`buy_now`), the user's orders (`orders`) and one order. */
public class OrdersTest extends AppTestCase {
    @Before
    public void setUp() {
        // A returning user's device holds the account it logged in with; the splash logs it in.
        storeAccount("ahmed@example.com", "123456");
    }

    private static MainPage openBasket() {
        MainPage main = StartApp.launch();
        assertNotNull(main);
        // Exactly one login request shows the stored account was used by the start before the
        // basket opens.
        assertEquals(1, StartApp.backend.requests("login").size());
        main.basket(main.findViewById(R.id.basket));
        shownList(main, BasketFragment.class);
        return main;
    }

    /** Buy now, notes and address, Save, then "Yes, buy". */
    private static void buy(MainPage main, String notes, String address) {
        top(main).getView().findViewById(R.id.buyNow).performClick();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        // Notes and address go into the order form; the tests pass empty strings where these do
        // not matter.
        type(form, R.id.comment, notes);
        type(form, R.id.address, address);
        form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StartApp.waitFor(() -> true, 100);
        // The javadoc's "Yes, buy" answer is the alert's cancel_button.
        answer(latestSweetAlert(), R.id.cancel_button);
    }

    @Test
    public void buyingSendsTheBasketEmptiesItAndOpensTheOrders() throws Exception {
        // Two of item 26 and one of item 32 fill the basket as two rows: counts 2 and 1.
        fillBasket("26", "26", "32");
        MainPage main = openBasket();
        ListView basket = (ListView) top(main).getView().findViewById(R.id.list);
        // Row 1 is the second row, item 32, the gift card.
        tap(row(basket, 1), R.id.addedCommentLayout); // the note of the gift card row
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        type(note, R.id.comment, "Gift wrap");
        note.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StartApp.waitFor(() -> true, 100);

        buy(main, "Ring twice", "Olaya Street 5");
        ListView orders = shownList(main, OrdersFragment.class);

        JSONObject sent = StartApp.backend.requests("buy_now").get(0);
        // Items, counts and notes are sent as lists with a trailing comma, one entry per row in
        // basket order; row 0 had no note, sent as "null".
        assertEquals("26,32,", sent.getString("items"));
        assertEquals("2,1,", sent.getString("count"));
        assertEquals("null,Gift wrap,", sent.getString("comments"));
        assertEquals(411.7, sent.getDouble("total_price"), 1e-9); // 358 + 15 % VAT
        // Quantity is the sum of the counts, 2 + 1 = 3.
        assertEquals(3, sent.getDouble("quantity"), 0);
        assertEquals(1, sent.getInt("user_id"));
        assertEquals("Ring twice", sent.getString("last_notes"));
        assertEquals("Olaya Street 5", sent.getString("address"));
        assertEquals("0", MainPage.itemCountView.getText().toString());
        // The stored basket is cleared to an empty string; the "x" default would show if the key
        // had been removed instead.
        assertEquals("", userItems().getString("basketItems", "x"));
        assertEquals("Order confirmed", latestSweetAlert().getTitleText());
        View newest = row(orders, 0);
        // The new order is number 2, listed first above the user's earlier order 1.
        assertEquals("2", text(newest, R.id.orderNumber));
        assertEquals("411.7", text(newest, R.id.total));
        assertEquals("New", text(newest, R.id.orderCase));
    }

    @Test
    public void notEnoughStockAndAConnectionErrorEachShowOnlyTheirMessage() throws Exception {
        // Three of item 2 are asked for, one more than the backend has in stock.
        fillBasket("2", "2", "2"); // two left in stock
        MainPage main = openBasket();

        int toasts = ShadowToast.shownToastCount();
        buy(main, "", "");
        // The wait ends on the first toast shown after the buy started.
        assertTrue(StartApp.waitFor(() -> ShadowToast.shownToastCount() > toasts, 10000));
        assertEquals("Not enough quantity in stock.", ShadowToast.getTextOfLatestToast());
        // The stored count stays "3,", one entry for item 2.
        assertEquals("3,", userItems().getString("itemsCount", "")); // the basket is kept

        int closed;
        // Port 0 asks the system for a free port; closing the socket leaves nothing listening
        // there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        JsonRequestTask.SERVICE_URL = "http://127.0.0.1:" + closed + "/web_service/go.php"; // out of reach
        buy(main, "", "");
        assertTrue(StartApp.waitFor(() -> ShadowToast.shownToastCount() > toasts + 1, 20000));
        // Exactly two new toasts in all: one per failure, with no extra message for either.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals("Connection error.", ShadowToast.getTextOfLatestToast());
        // After the failure the basket count still shows 3.
        assertEquals("3", MainPage.itemCountView.getText().toString());
        // Only the stock failure reached the backend; the second buy never got through.
        assertEquals(1, StartApp.backend.requests("buy_now").size());
    }

    @Test
    public void myOrdersListsTheUsersOrdersAndOneOpensReadOnly() throws Exception {
        MainPage home = StartApp.launch();
        MainPage main = openFromDrawer(home, "My orders").get();
        ListView orders = shownList(main, OrdersFragment.class);

        // The orders request is for user 1, the stored account.
        assertEquals(1, StartApp.backend.requests("orders").get(0).getInt("user_id"));
        assertEquals(1, orders.getAdapter().getCount());
        View order = row(orders, 0);
        assertEquals("1", text(order, R.id.orderNumber));
        assertEquals("2024-06-10 15:45:00", text(order, R.id.date));
        assertEquals("1330.55", text(order, R.id.total));
        assertEquals("Delivered", text(order, R.id.orderCase));
        // A delivered order shows its status in this green.
        assertEquals(Color.parseColor("#4caf50"), ((TextView) order.findViewById(R.id.orderCase)).getCurrentTextColor());

        orders.performItemClick(order, 0, 0);
        ListView items = shownList(main, BasketFragment.class);
        View page = top(main).getView();
        // Opening an order asks the backend for its items by their ids, written with a trailing
        // comma.
        assertEquals("2,26,", StartApp.backend.requests("baskets").get(0).getString("basket"));
        assertEquals("1", text(page, R.id.orderNumber));
        // The buy button is hidden, so the order cannot be placed again.
        assertEquals(View.GONE, page.findViewById(R.id.buyNow).getVisibility());
        View charger = row(items, 1);
        assertEquals("Fast charger", text(charger, R.id.title));
        assertEquals("2", text(charger, R.id.quantity));
        assertEquals("Black please", text(charger, R.id.addedComment));
        // The plus and delete controls turn invisible, leaving the row's place in the layout but
        // no way to change it.
        assertEquals(View.INVISIBLE, charger.findViewById(R.id.plus).getVisibility());
        assertEquals(View.INVISIBLE, charger.findViewById(R.id.delete).getVisibility());
    }
}
