/*
 * Checks the home page and the category pages the app opens from it: the icon grid or list under
 * the slider, the product list below it, the full-screen slider, and what each tap leads to. Each
 * test starts the app with StartApp.launch against the fake backend, whose settings and recorded
 * requests it reads or changes first. A tap on a product starts a new activity, read back through
 * openedItem. A tap on a category or slide pushes a fragment, awaited with waitForPage. Paging
 * tests scroll to the last row and then look for one further items request and its start offset.
 */
package grand.tneenvillege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.daimajia.slider.library.SliderLayout;

import grand.tneenvillege.activities.MainPage;
import grand.tneenvillege.fragments.EventDetailsFragment;
import grand.tneenvillege.fragments.HomeFragment;
import grand.tneenvillege.fragments.ItemDetailsFragment;
import grand.tneenvillege.fragments.ItemsFragment;
import grand.tneenvillege.jess.TwoWayGridView;
import grand.tneenvillege.models.IconItem;
import grand.tneenvillege.models.Product;
import grand.tneenvillege.network.JsonRequestTask;
import host.StartApp;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class HomeAndItemsTest extends AppTestCase {
    /** The title of the page that the last openItemPage intent of this activity asks for. */
    private static String openedItem(MainPage from) {
        // Robolectric hands over started intents one at a time and removes each as it is read, so
        // every call needs a fresh start since the last one, or it gets null and the next line
        // throws.
        Intent page = shadowOf(from).getNextStartedActivity();
        // Only page-opening intents carry goPage set to true; the false default makes any other
        // intent fail here.
        assertTrue(page.getBooleanExtra("goPage", false));
        // The page title travels inside a nested Bundle under "bundle", not as a top-level extra.
        return page.getBundleExtra("bundle").getString("title");
    }

    @Test
    public void homeShowsIconsInAGridUnderTheSliderWithProductsBelowAndTheirTapsOpenTheirPages() throws Exception {
        MainPage main = StartApp.launch();
        GridViewWithHeader grid = main.findViewById(R.id.grid);
        // The single header is the slider above the icon cells.
        assertEquals(1, grid.getHeaderViewCount());
        assertTrue(StartApp.visibleTexts(grid).containsAll(Arrays.asList("Phones", "Accessories", "FAQ")));
        assertEquals(1, StartApp.backend.requests("main_page").size());
        JSONObject sent = StartApp.backend.requests("main_page").get(0);
        // The home request asks the server for active posts only, sent as the string "1".
        assertEquals("1", sent.getString("post_active"));
        ListView products = main.findViewById(R.id.fotter_list);
        // The product list below the grid shows ten products on the fake backend, the gift card
        // first.
        assertEquals(10, products.getCount());
        assertEquals("Gift card", ((Product) products.getItemAtPosition(0)).getName());
        tapItem(products, Product.class, Product::getName, "Nova bundle");
        assertEquals("Nova bundle", openedItem(main));

        tapItem(grid, IconItem.class, IconItem::getTitle, "Phones");
        ItemsFragment phones = waitForPage(main, ItemsFragment.class);
        // The tapped icon's type id (1 for Phones) reaches the items page as its typeId argument,
        // and the activity title takes the icon's title.
        assertEquals(1, phones.getArguments().getInt("typeId"));
        assertEquals("Phones", MainPage.titleView.getText().toString());
    }

    @Test
    public void aCategoryListInTheLocaleShowsOtherCategoriesPagesOnAndOpensTheTappedItemOnEveryPage() throws Exception {
        MainPage main = StartApp.launch();
        tapItem((AbsListView) main.findViewById(R.id.grid), IconItem.class, IconItem::getTitle, "Phones");
        ItemsFragment phones = waitForPage(main, ItemsFragment.class);
        ListView list = phones.getView().findViewById(R.id.list);
        // The count includes the header row, so more than one means at least one product has
        // arrived.
        StartApp.waitFor(() -> list.getCount() > 1, 10000);
        // Home icons carry no style, so the category shows as a list with banner rows every four items.
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals("Atlas 25", ((Product) list.getItemAtPosition(1)).getName());
        TwoWayGridView others = list.findViewById(R.id.random_grid);
        assertEquals("Accessories", ((Product) others.getAdapter().getItem(0)).getName());

        list.setSelection(list.getCount() - 1);
        // Moving to the last row triggers loading; the wait ends once exactly one items request
        // was sent and the list has grown past its first page.
        StartApp.waitFor(() -> StartApp.backend.requests("items").size() == 1 && list.getCount() > 25, 10000);
        // The next page starts at offset 20, so the first page held 20 items.
        assertEquals(20, StartApp.backend.requests("items").get(0).getInt("from"));
        tapItem(list, Product.class, Product::getName, "Pulse 4");
        // Pulse 4 and Nova 1 come from the second page, so taps work on rows loaded later too.
        assertEquals("Pulse 4", openedItem(main));
        tapItem(list, Product.class, Product::getName, "Nova 1");
        assertEquals("Nova 1", openedItem(main));

        // The first cell of the other-categories grid inside the header opens that category as a
        // new page on top.
        others.performItemClick(null, 0, 0);
        // The new page counts only once it differs from the phones page and has built its view.
        StartApp.waitFor(() -> top(main) != phones && top(main).getView() != null, 10000);
        ItemsFragment accessories = (ItemsFragment) top(main);
        assertEquals(2, accessories.getArguments().getInt("typeId"));
        assertEquals("the list it came from keeps its category", 1, phones.getArguments().getInt("typeId"));
        ListView accessoriesList = accessories.getView().findViewById(R.id.list);
        StartApp.waitFor(() -> accessoriesList.getCount() > 1, 10000);
        assertEquals("Accessories", MainPage.titleView.getText().toString());
        // Four items make the last page: no further page is asked for.
        accessoriesList.setSelection(accessoriesList.getCount() - 1);
        StartApp.settle(1000);
        // The count stays at the single phones request, so the accessories list asked for no
        // second page.
        assertEquals(1, StartApp.backend.requests("items").size());
    }

    @Test
    public void aGridCategoryFromTheDrawerOpensTheTappedItemOnEveryPage() throws Exception {
        MainPage main = StartApp.launch();
        // The drawer entry opens a fresh MainPage; get() yields it and all further checks run on
        // that activity.
        MainPage shop = openFromDrawer(main, "Phones").get();
        ItemsFragment phones = waitForPage(shop, ItemsFragment.class);
        GridViewWithHeader grid = phones.getView().findViewById(R.id.grid);
        StartApp.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 2, 10000);
        assertEquals(1, grid.getHeaderViewCount());
        // Position 2 is the first product after the two header cells, the newest phone.
        grid.performItemClick(null, 2, 2);
        assertEquals("Atlas 25", openedItem(shop));
        grid.setSelection(grid.getAdapter().getCount() - 1);
        // Two header cells plus the first 20 items make 22 cells, so more than 22 means the second
        // page has landed.
        StartApp.waitFor(() -> StartApp.backend.requests("items").size() == 1 && grid.getAdapter().getCount() > 22, 10000);
        assertEquals(20, StartApp.backend.requests("items").get(0).getInt("from"));
        // Two header cells, then 25 items: the last is the oldest phone.
        grid.performItemClick(null, 2 + 24, 26);
        assertEquals("Nova 1", openedItem(shop));
    }

    @Test
    public void homeInListStyleShowsIconsUnderTheSliderAndASlideOpensItsPage() throws Exception {
        // Icon style "1" makes the home a list of icons with the slider as its header instead of
        // the grid.
        StartApp.backend.setSetting("icon_style", "1");
        MainPage main = StartApp.launch();
        HomeFragment home = (HomeFragment) top(main);
        ListView icons = home.getView().findViewById(R.id.list);
        assertEquals(1, icons.getHeaderViewsCount());
        tapItem(icons, IconItem.class, IconItem::getTitle, "Accessories");
        assertEquals(2, waitForPage(main, ItemsFragment.class).getArguments().getInt("typeId"));
        // Going back returns to the home list, so its slider can still be used.
        main.onBackPressed();

        SliderLayout slider = icons.findViewById(R.id.slider);
        slider.setCurrentPosition(0);
        slider.getCurrentSlider().getView().performClick();
        ItemDetailsFragment item = waitForPage(main, ItemDetailsFragment.class);
        assertEquals(1, item.getArguments().getInt("typeId"));
        // A slide that links a product opens its details with the basket enabled and the slide's
        // text as title.
        assertTrue(item.getArguments().getBoolean("haveBasket"));
        assertEquals("Nova 1 is here", MainPage.titleView.getText().toString());
    }

    @Test
    public void aFullScreenSliderTakesTheHomeAndASlideOpensItsPage() throws Exception {
        StartApp.backend.setSetting("slider_full", "1");
        MainPage main = StartApp.launch();
        HomeFragment home = (HomeFragment) top(main);
        SliderLayout slider = home.getView().findViewById(R.id.slider);
        // With a full-screen slider the home has no icon grid at all.
        assertNull(home.getView().findViewById(R.id.grid));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, slider.getLayoutParams().height);
        // The second slide links a post, so it opens event details with post id 102 rather than
        // item details.
        slider.setCurrentPosition(1);
        slider.getCurrentSlider().getView().performClick();
        EventDetailsFragment post = waitForPage(main, EventDetailsFragment.class);
        assertEquals(102, post.getArguments().getInt("typeId"));
    }

    @Test
    public void withoutIconsTheSliderHeadsTheProductsAndATapOnItOpensNoProduct() throws Exception {
        StartApp.backend.setSetting("icon_active", "0");
        MainPage main = StartApp.launch();
        ListView products = main.findViewById(R.id.fotter_list);
        assertEquals(1, products.getHeaderViewsCount());
        // Position 0 is the slider header, so a tap there must start nothing.
        products.performItemClick(null, 0, 0);
        assertTrue(nothingStarted(main));
        tapItem(products, Product.class, Product::getName, "Gift card");
        assertEquals("Gift card", openedItem(main));
    }

    @Test
    public void aConnectionErrorOnHomeClosesTheSpinnerAndSaysSo() {
        MainPage main = StartApp.launch();
        // Later requests go to a local port where no server is expected to answer, so the request
        // fails.
        JsonRequestTask.SERVICE_URL = "http://127.0.0.1:1/web_service/go.php";
        // A click on this layout makes home reload through the now unreachable URL.
        main.findViewById(R.id.fakeeLayout).performClick();
        StartApp.waitFor(() -> main.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(main.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        // No dialog left showing means the loading spinner was closed after the failure.
        assertNull(shownDialog());
    }
}
