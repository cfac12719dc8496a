/*
 * Drives a launched MainPage with Robolectric through the shell around its pages, and checks what
 * the user sees after each action: the drawer rows, the fragment on top, the title bar text, the
 * basket badge, and the intents started for the browser, the dialer and other apps. Each test
 * starts from StartApp.launch and often changes a setting on StartApp.backend first. It then
 * clicks real views and waits with StartApp.waitFor so that posted work and fragment transactions
 * can run. The loops collect every mismatch in a list, so one assertion names all wrong pages at
 * once.
 */
package grand.tneenvillege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import grand.tneenvillege.activities.MainPage;
import grand.tneenvillege.activities.SplashScreen;
import grand.tneenvillege.adapters.ExpandableMenuAdapter;
import grand.tneenvillege.fragments.BasketFragment;
import grand.tneenvillege.fragments.FavouritesFragment;
import grand.tneenvillege.fragments.ChatFragment;
import grand.tneenvillege.fragments.EventDetailsFragment;
import grand.tneenvillege.fragments.FaqFragment;
import grand.tneenvillege.fragments.FormDetailsFragment;
import grand.tneenvillege.fragments.HomeFragment;
import grand.tneenvillege.fragments.ItemDetailsFragment;
import grand.tneenvillege.fragments.ItemsFragment;
import grand.tneenvillege.fragments.LoginFragment;
import grand.tneenvillege.fragments.NotificationsFragment;
import grand.tneenvillege.fragments.OrdersFragment;
import grand.tneenvillege.fragments.PartnersFragment;
import grand.tneenvillege.fragments.SaidAboutFragment;
import grand.tneenvillege.fragments.UpdateProfileFragment;
import grand.tneenvillege.fragments.SearchFragment;
import grand.tneenvillege.fragments.SocialMediaFragment;
import grand.tneenvillege.fragments.TeamsFragment;
import grand.tneenvillege.models.MenuEntry;
import host.StartApp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The shell around the pages: drawer menu, titles and back, member gate, language, log out, credits, offline screen. */
public class ShellTest extends AppTestCase {
    /**
     * Checks that the drawer shows the menu the server sent, and that each entry opens the page of
     * its kind under its own title.
     */
    @Test
    public void drawerIsTheServersMenuAndEachEntryOpensItsPage() {
        MainPage main = StartApp.launch();
        ExpandableMenuAdapter menu = menu(main);
        // Position 0 of the drawer's flat adapter is the header row, and getView with a null
        // convertView inflates a fresh copy of it.
        View header = rows(main).getView(0, null, drawer(main));
        assertEquals("Tneen Village", text(header, R.id.companyName));
        assertEquals(View.VISIBLE, header.findViewById(R.id.image).getVisibility());
        assertEquals("credits footer (copyright 1)", 1, drawer(main).getFooterViewsCount());
        // Group positions leave out the header, so group 1 is the second menu group, unlike
        // position 1 of rows().
        assertEquals("Shop", menu.groups.get(1).getTitle());
        assertEquals(5, menu.getChildrenCount(1));
        assertEquals("Phones", ((MenuEntry) menu.getChild(1, 0)).getTitle());
        assertEquals(View.VISIBLE, groupRow(main, "Partners").findViewById(R.id.view).getVisibility());
        assertEquals(View.GONE, groupRow(main, "Said about us").findViewById(R.id.view).getVisibility());
        assertEquals(View.VISIBLE, groupRow(main, "Shop").findViewById(R.id.arrow).getVisibility());
        // A childless group's arrow is INVISIBLE rather than GONE, so it still takes its place in
        // the row.
        assertEquals(View.INVISIBLE, groupRow(main, "FAQ").findViewById(R.id.arrow).getVisibility());

        // A group with children opens in place; a childless group opens its page.
        tapGroup(main, groupPosition(main, "Shop"));
        // Group 1 is Shop, as asserted above. No started activity shows that the tap expanded the
        // group in place instead of navigating.
        assertTrue(drawer(main).isGroupExpanded(1));
        assertNull(shadowOf(main).peekNextStartedActivity());

        // LinkedHashMap keeps this insertion order, so pages open, and failures are listed, in the
        // order written here.
        Map<String, Class<?>> pages = new LinkedHashMap<>();
        pages.put("Home", HomeFragment.class);
        pages.put("Phones", ItemsFragment.class);
        pages.put("Accessories", ItemsFragment.class);
        pages.put("Featured phone", ItemDetailsFragment.class);
        pages.put("Gift card", ItemDetailsFragment.class);
        pages.put("Who we are", EventDetailsFragment.class);
        pages.put("Podcast", EventDetailsFragment.class);
        pages.put("Partners", PartnersFragment.class);
        pages.put("Said about us", SaidAboutFragment.class);
        pages.put("Our team", TeamsFragment.class);
        pages.put("FAQ", FaqFragment.class);
        pages.put("Job application", FormDetailsFragment.class);
        // Branches (type 9) is the branches job's page.
        pages.put("Notifications", NotificationsFragment.class);
        pages.put("Social media", SocialMediaFragment.class);
        pages.put("Search", SearchFragment.class);
        pages.put("Chat with us", ChatFragment.class);
        pages.put("My orders", OrdersFragment.class);
        pages.put("Basket", BasketFragment.class);
        pages.put("Favourites", FavouritesFragment.class);
        pages.put("Log in", LoginFragment.class);
        List<String> wrong = new ArrayList<>();
        for (Map.Entry<String, Class<?>> page : pages.entrySet()) {
            // Every page is opened through openFromDrawer from the same first page, main, and the
            // activity of the returned controller is the one inspected.
            MainPage opened = openFromDrawer(main, page.getKey()).get();
            Fragment shown = top(opened);
            // Home's title bar shows the app's name instead of the entry's title; every other page
            // must show its entry's title exactly.
            String title = page.getKey().equals("Home") ? "Tneen Village" : page.getKey();
            if (shown == null || shown.getClass() != page.getValue() || !title.equals(title(opened))) {
                // A failure reads as "title -> FragmentClass 'shown title'", with null when no
                // fragment is on top.
                wrong.add(page.getKey() + " -> " + (shown == null ? null : shown.getClass().getSimpleName()) + " '" + title(opened) + "'");
            }
            MenuEntry entry = entry(main, page.getKey());
            // When the page carries a typeId argument, it must equal the typeId of the drawer
            // entry with that title.
            if (shown != null && shown.getArguments() != null && shown.getArguments().containsKey("typeId")) {
                assertEquals(page.getKey(), entry.getTypeId(), shown.getArguments().getInt("typeId"));
            }
        }
        assertTrue(wrong.toString(), wrong.isEmpty());

        // An entry with a link starts a browser ACTION_VIEW on that link, and the page it was
        // opened from finishes.
        Activity website = openFromDrawer(main, "Our website").get();
        Intent browser = shadowOf(website).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.company.example", browser.getDataString());
        assertTrue(website.isFinishing());
    }

    /**
     * Checks that header navigation pushes onto the back stack and that back restores both the
     * previous page and its title.
     */
    @Test
    public void headerOpensHomeAndBackRestoresThePreviousTitle() {
        MainPage faq = openFromDrawer(StartApp.launch(), "FAQ").get();
        faq.findViewById(R.id.basket).performClick();
        // The condition is never true, so this simply waits the full 300 ms for the click's
        // fragment transaction to run.
        StartApp.waitFor(() -> false, 300);
        assertTrue(top(faq) instanceof BasketFragment);
        assertEquals("Basket", title(faq));

        // Back pops the basket that was pushed over FAQ, and the title must revert to FAQ, not
        // stay on Basket.
        faq.onBackPressed();
        StartApp.waitFor(() -> false, 300);
        assertTrue(top(faq) instanceof FaqFragment);
        assertEquals("FAQ", title(faq));

        // The click goes to R.id.fakeeLayout on a freshly inflated header row, and its listener
        // still reaches the activity.
        rows(faq).getView(0, null, drawer(faq)).findViewById(R.id.fakeeLayout).performClick();
        StartApp.waitFor(() -> false, 300);
        assertTrue(top(faq) instanceof HomeFragment);
        assertEquals("Tneen Village", title(faq));

        // Home opened from the header sits above FAQ, so one back press returns to FAQ. A second
        // press at the bottom of the stack finishes the activity.
        faq.onBackPressed();
        StartApp.waitFor(() -> false, 300);
        assertEquals("FAQ", title(faq));
        faq.onBackPressed();
        assertTrue("the last page closes the screen", faq.isFinishing());
    }

    @Test
    public void theBasketBadgeCountsTheBasketAndDropsToZeroWhenItEmpties() {
        MainPage main = StartApp.launch();
        assertEquals("0", badge(main));
        ActivityController<MainPage> item = openFromDrawer(main, "Featured phone");
        // Waits up to 10 s for the item's name from the server data to appear before tapping add.
        assertTrue("item loaded", StartApp.waitFor(() -> StartApp.visibleTexts(top(item.get()).getView()).contains("Nova 1"), 10000));
        top(item.get()).getView().findViewById(R.id.addToBasket).performClick();
        assertEquals("1", badge(item.get()));
        // Closes, through its cancel button, the SweetAlert dialog that the add raised.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();

        // Stopping the item page and later calling restart().resume() checks that the badge is
        // reread on return, not kept from before.
        item.pause().stop();
        ActivityController<MainPage> basket = openFromDrawer(item.get(), "Basket");
        // A new MainPage shows the same count, so the count is held outside the item page's
        // instance.
        assertEquals("1", badge(basket.get()));
        ListView rows = top(basket.get()).getView().findViewById(R.id.list);
        // Waits up to 5 s for the basket list to hold the one item added above.
        StartApp.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1, 5000);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.delete).performClick();
        // Closes the dialog raised by the delete tap, then expects the badge to read 0.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        assertEquals("0", badge(basket.get()));

        basket.get().onBackPressed();
        basket.pause().stop().destroy();
        item.restart().resume();
        assertEquals("back on the item page", "0", badge(item.get()));
    }

    /**
     * With member_app set to "1", each header button shows the log-in page instead of its own
     * page.
     */
    @Test
    public void guestsMeetTheLogInPageWhenTheAppIsForMembers() throws Exception {
        StartApp.backend.setSetting("member_app", "1");
        MainPage main = StartApp.launch();
        for (int button : new int[] {R.id.basket, R.id.chat, R.id.favourite, R.id.notification}) {
            main.findViewById(button).performClick();
            // Gives each click 200 ms for its fragment transaction before the top fragment is
            // read.
            StartApp.waitFor(() -> false, 200);
            assertTrue(main.getResources().getResourceEntryName(button), top(main) instanceof LoginFragment);
            assertEquals("Log in", title(main));
        }
        // getNextStartedActivity is null, so none of the four buttons left the screen for another
        // activity.
        assertNull("chat opened no page", shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aMemberReachesTheBasketUpdatesTheProfileAndLogsOut() throws Exception {
        StartApp.backend.setSetting("member_app", "1");
        // The account is stored before launch, so the start logs in with it; the first login
        // request must carry the stored mail.
        storeAccount("ahmed@example.com", "123456");
        MainPage main = StartApp.launch();
        assertEquals("ahmed@example.com", StartApp.backend.requests("login").get(0).getString("mail_phone"));

        main.findViewById(R.id.basket).performClick();
        StartApp.waitFor(() -> false, 300);
        assertTrue(top(main) instanceof BasketFragment);

        // Update profile opens UpdateProfileFragment with its "update" argument set to true.
        MainPage profile = openFromDrawer(main, "Update profile").get();
        assertTrue(top(profile) instanceof UpdateProfileFragment);
        assertTrue(top(profile).getArguments().getBoolean("update"));
        assertEquals("Update profile", title(profile));

        // Log out resets the saved user id to 0 and the mail to "". followRestart then waits up to
        // 2000 ms for the next MainPage.
        Activity logOut = openFromDrawer(main, "Log out").get();
        assertEquals(0, main.getSharedPreferences("userSetting", 0).getInt("id", -1));
        assertEquals("", main.getSharedPreferences("userSetting", 0).getString("mail", null));
        MainPage guest = followRestart(logOut, 2000);
        // After the restart as a guest, a fake_account request appears again and the drawer offers
        // Log in.
        assertFalse("the device account again", StartApp.backend.requests("fake_account").isEmpty());
        assertNotNull(entry(guest, "Log in"));
    }

    @Test
    public void theLanguageMenuRestartsTheAppInTheChosenLanguage() {
        MainPage main = StartApp.launch();
        assertEquals("Shop", menu(main).groups.get(1).getTitle());
        main.findViewById(R.id.language).performClick();
        // The language button shows a popup, and its ListView is found by walking the popup's
        // content view.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView choices = findList(popup.getContentView());
        for (int i = 0; i < choices.getCount(); i++) {
            // Rows are matched by menu item id, not by position, so the order of the languages
            // does not matter.
            if (((MenuItem) choices.getAdapter().getItem(i)).getItemId() == R.id.arabic) choices.performItemClick(null, i, 0);
        }
        assertEquals("ar", main.getSharedPreferences("userSetting", 0).getString("language", null));
        MainPage arabic = followRestart(main, 2000);
        // Two setting requests are expected: one at the first launch and one after the restart.
        // The restarted page then shows the menu and the header name in Arabic.
        assertEquals(2, StartApp.backend.requests("setting").size());
        assertEquals("المتجر", menu(arabic).groups.get(1).getTitle());
        assertEquals("قرية تنين", text(rows(arabic).getView(0, null, drawer(arabic)), R.id.companyName));
    }

    @Test
    public void theCreditsFooterOffersACallWhatsAppAndTheDevelopersSite() {
        MainPage main = StartApp.launch();
        ListAdapter rows = rows(main);
        // The last row of the flat adapter is the credits footer.
        rows.getView(rows.getCount() - 1, null, drawer(main)).findViewById(R.id.bygrand).performClick();
        Dialog credits = ShadowDialog.getLatestDialog();
        assertTrue(credits.isShowing());
        assertEquals("00966500000000", ((TextView) credits.findViewById(R.id.mobile)).getText().toString());

        credits.findViewById(R.id.callPhone).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number the dialog shows is dialed as-is with the tel: scheme.
        assertEquals("tel:00966500000000", call.getDataString());

        credits.findViewById(R.id.callWhatsApp).performClick();
        Intent whatsApp = shadowOf(main).getNextStartedActivity();
        assertEquals("com.whatsapp.Conversation", whatsApp.getComponent().getClassName());
        // The chat intent's jid is the number without its leading "00", followed by the server
        // suffix.
        assertEquals("966500000000@s.whatsapp.net", whatsApp.getStringExtra("jid"));

        TextView site = credits.findViewById(R.id.grandSite);
        // The site link is a URLSpan inside the text, and calling its onClick does what tapping
        // the linked text would do.
        URLSpan[] links = ((Spanned) site.getText()).getSpans(0, site.getText().length(), URLSpan.class);
        links[0].onClick(site);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.developer-site.example/", browser.getDataString());

        credits.findViewById(R.id.close).performClick();
        assertFalse(credits.isShowing());
    }

    @Test
    public void aFailedRequestShowsTheOfflineScreenAndReloadGoesBackToTheSplash() {
        MainPage main = StartApp.launch();
        // Stopping the backend makes the FAQ page's request fail.
        StartApp.backend.stop();
        Activity faq = openFromDrawer(main, "FAQ").get();
        // follow waits up to 20 s for the activity that the failing page starts.
        Activity offline = StartApp.follow(faq, 20000);
        assertTrue(offline instanceof NoConnection);

        // The lookup of google.com is answered by the hosts file that the surefire configuration names.
        offline.findViewById(R.id.reload).performClick();
        Intent[] next = new Intent[1];
        // The lambda stores the intent in a one-element array, because a lambda can only capture
        // effectively final locals.
        StartApp.waitFor(() -> (next[0] = shadowOf(offline).getNextStartedActivity()) != null, 10000);
        assertEquals(SplashScreen.class.getName(), next[0].getComponent().getClassName());
        assertTrue(offline.isFinishing());
    }

    @Test
    public void openCategoryOpensThePageOfEveryType() {
        MainPage main = StartApp.launch();
        List<MenuEntry> entries = new ArrayList<>();
        // AppHelper.menuItems is the static menu loaded at start; every entry passes to
        // openCategory except branches and linked entries.
        for (MenuEntry entry : AppHelper.menuItems) {
            // Branches (type 9) is the branches job's page; linked entries open the browser before openCategory.
            if (entry.getType() != 9 && entry.getLink().isEmpty()) entries.add(entry);
        }
        // Type 25 is not in the server's menu, so an entry is built by hand to cover the
        // update-profile page.
        MenuEntry profile = new MenuEntry();
        profile.setType(25);
        profile.setTitle("Update profile");
        entries.add(profile);
        List<String> wrong = new ArrayList<>();
        for (MenuEntry entry : entries) {
            new AppHelper().openCategory(entry, main);
            // 100 ms lets each opened page's transaction run before the top fragment and title are
            // read.
            StartApp.waitFor(() -> false, 100);
            Fragment shown = top(main);
            // Type 23 (home) expects the app's name and type 21 (basket) expects "Basket",
            // whatever the entry's title; every other type expects its entry's title.
            String expected = entry.getType() == 23 ? "Tneen Village" : entry.getType() == 21 ? "Basket" : entry.getTitle();
            if (shown == null || !expected.equals(title(main)) || !typeOf(shown, entry)) {
                wrong.add(entry.getTitle() + " (" + entry.getType() + ") -> " + (shown == null ? null : shown.getClass().getSimpleName()) + " '" + title(main) + "'");
            }
        }
        assertTrue(wrong.toString(), wrong.isEmpty());
        // The profile entry was added last, so its page is the one still on top.
        assertTrue("profile update, not a new registration", top(main).getArguments().getBoolean("update"));
    }

    @Test
    public void aMainPageWithoutTheMenuRestartsTheSplashOnce() {
        MainPage main = StartApp.launch();
        MenuEntry[] menu = AppHelper.menuItems;
        // Clearing the static menu imitates a page created without it. The finally block puts the
        // menu back so that later tests keep it.
        AppHelper.menuItems = null;
        try {
            MainPage restored = Robolectric.buildActivity(MainPage.class, new Intent(main, MainPage.class)).setup().get();
            int splashes = 0;
            // Drains every intent the page started and counts splash launches; exactly one means
            // the splash was not started twice.
            for (Intent next; (next = shadowOf(restored).getNextStartedActivity()) != null; ) {
                if (next.getComponent().getClassName().equals(SplashScreen.class.getName())) splashes++;
            }
            assertEquals(1, splashes);
            assertTrue(restored.isFinishing());
        } finally {
            AppHelper.menuItems = menu;
        }
    }

    // --- what the user touches

    private static boolean typeOf(Fragment shown, MenuEntry entry) {
        // Maps each menu type to the fragment it must open; types 1 and 5 share
        // EventDetailsFragment, and 6 and 13 share ItemDetailsFragment.
        Map<Integer, Class<?>> types = new LinkedHashMap<>();
        types.put(1, EventDetailsFragment.class);
        types.put(2, PartnersFragment.class);
        types.put(3, TeamsFragment.class);
        types.put(4, ItemsFragment.class);
        types.put(5, EventDetailsFragment.class);
        types.put(6, ItemDetailsFragment.class);
        types.put(7, FaqFragment.class);
        types.put(8, FormDetailsFragment.class);
        types.put(10, NotificationsFragment.class);
        types.put(12, SocialMediaFragment.class);
        types.put(13, ItemDetailsFragment.class);
        types.put(15, SearchFragment.class);
        types.put(16, ChatFragment.class);
        types.put(17, OrdersFragment.class);
        types.put(20, SaidAboutFragment.class);
        types.put(21, BasketFragment.class);
        types.put(22, FavouritesFragment.class);
        types.put(23, HomeFragment.class);
        types.put(25, UpdateProfileFragment.class);
        // A type missing from the map, such as 9, yields null and fails. The comparison is by
        // exact class, so a subclass fails too.
        return shown.getClass() == types.get(entry.getType());
    }

    /** The drawer's rows as the list shows them: header, groups (and open children), footer. */
    private static ListAdapter rows(Activity page) {
        // This flat adapter counts the header as row 0, the open children among the groups, and
        // the footer last.
        return drawer(page).getAdapter();
    }

    private static String badge(Activity page) {
        return ((TextView) page.findViewById(R.id.itemCount)).getText().toString();
    }

    private static String title(Activity page) {
        return ((TextView) page.findViewById(R.id.title)).getText().toString();
    }

    private static View groupRow(Activity page, String title) {
        // Inflates the group's row fresh, in its collapsed state.
        return menu(page).getGroupView(groupPosition(page, title), false, null, drawer(page));
    }

    private static MenuEntry entry(Activity page, String title) {
        ExpandableMenuAdapter menu = menu(page);
        // Each group is checked before its own children. The first title match wins, and null
        // means no entry has that title.
        for (int g = 0; g < menu.getGroupCount(); g++) {
            if (title.equals(menu.groups.get(g).getTitle())) return menu.groups.get(g);
            for (int c = 0; c < menu.getChildrenCount(g); c++) {
                if (title.equals(((MenuEntry) menu.getChild(g, c)).getTitle())) return (MenuEntry) menu.getChild(g, c);
            }
        }
        return null;
    }

    private static ListView findList(View view) {
        // Depth-first search that returns the first ListView found, or null when the tree has
        // none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }
}
