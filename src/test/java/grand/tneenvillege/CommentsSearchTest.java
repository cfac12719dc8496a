/*
 * Robolectric tests for an item's comment list, the comment dialogs and the search page, run
 * against the backend kept by StartApp. Each test reads what the app sent through
 * StartApp.backend.requests, which returns the JSON bodies posted under one request name, in the
 * order they were sent. The comment tests reach the item through openNova1. The search tests start
 * from main.search. Paging is checked on both lists: the first request asks from 0, scrolling to
 * the last row asks from the number already loaded, and no further request follows once the list
 * is complete.
 */
package grand.tneenvillege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import grand.tneenvillege.activities.MainPage;
import grand.tneenvillege.fragments.CommentsFragment;
import grand.tneenvillege.fragments.ItemDetailsFragment;
import grand.tneenvillege.fragments.SearchFragment;
import grand.tneenvillege.models.Comment;
import grand.tneenvillege.models.Product;
import host.StartApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class CommentsSearchTest extends AppTestCase {
    /**
     * Set again in setUp before each test, so every test starts from a newly launched app.
     */
    MainPage main;

    @Before
    public void setUp() {
        main = StartApp.launch();
    }

    /** The drawer's "Featured phone": Nova 1, which has 22 comments. */
    private MainPage openNova1() {
        MainPage page = openFromDrawer(main, "Featured phone").get();
        ItemDetailsFragment details = waitForPage(page, ItemDetailsFragment.class);
        // Waits up to 10000 ms for the comments layout to be shown. The callers read the comment
        // count and tap this layout next, so the helper returns only after the item's details are
        // on screen.
        StartApp.waitFor(() -> details.getView().findViewById(R.id.commentsLayout).isShown(), 10000);
        return page;
    }

    @Test
    public void anItemsCommentsShowPageAfterPageUntilTheLastOne() throws Exception {
        MainPage page = openNova1();
        // comments_number shows the item's total (22), not the number of rows loaded so far.
        assertEquals("22", text(top(page).getView(), R.id.comments_number));
        top(page).getView().findViewById(R.id.commentsLayout).performClick();
        CommentsFragment comments = waitForPage(page, CommentsFragment.class);
        // The page's own title (the rows below have name views too).
        ViewGroup root = (ViewGroup) comments.getView();
        // Takes the last child of the fragment's root instead of a lookup by id, because the
        // comment rows hold name views too.
        assertEquals("Nova 1", ((TextView) root.getChildAt(root.getChildCount() - 1)).getText().toString());
        ListView list = comments.getView().findViewById(R.id.list);
        StartApp.waitFor(() -> list.getCount() > 1, 10000);
        // One header row plus a first page of 20 comments: 21 rows.
        assertEquals(1 + 20, list.getCount());
        // The first comments request names the item through post_id "1".
        assertEquals("1", StartApp.backend.requests("items_comments").get(0).getString("post_id"));

        // Selecting the last row stands in for scrolling to the end of the list, which makes the
        // list ask for the next page.
        list.setSelection(list.getCount() - 1);
        // 1 header row plus all 22 comments gives 23 rows.
        StartApp.waitFor(() -> list.getCount() == 1 + 22, 10000);
        List<JSONObject> asked = StartApp.backend.requests("items_comments");
        // The second request starts at 20, the number of comments the first page brought.
        assertEquals(20, asked.get(1).getInt("from"));
        assertEquals(1, list.getHeaderViewsCount());
        // The two pages follow each other: the oldest comment ends the list.
        assertEquals("Great phone, fast delivery.", ((Comment) list.getItemAtPosition(22)).getComment());
        // Scrolling to the end again after all 22 have arrived must not send a third request. The
        // 1000 ms settle leaves time for one to go out if the paging were wrong.
        list.setSelection(list.getCount() - 1);
        StartApp.settle(1000);
        assertEquals(2, StartApp.backend.requests("items_comments").size());
    }

    @Test
    public void aCommentAsksForANameFirstAndGoesWithAPickedPicture() throws Exception {
        MainPage page = openNova1();
        View view = top(page).getView();
        // No name is saved at this point, so the tap opens the name dialog before the comment
        // dialog.
        view.findViewById(R.id.makeComment).performClick();
        Dialog askName = ShadowDialog.getLatestDialog();
        type(askName, R.id.name, "Mona");
        askName.findViewById(R.id.girl).performClick();
        askName.findViewById(R.id.send).performClick();
        StartApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000);
        JSONObject named = StartApp.backend.requests("add_name").get(0);
        assertEquals("Mona", named.getString("name"));
        // Choosing the girl option sends the photo as temp_girl.png with the add_name request.
        assertEquals("temp_girl.png", named.getString("photo"));
        // The accepted name is saved under "name" in the "userSetting" preferences. Later comments
        // reuse it.
        assertEquals("Mona", page.getSharedPreferences("userSetting", 0).getString("name", ""));

        AlertDialog write = (AlertDialog) ShadowDialog.getLatestDialog();
        write.findViewById(R.id.commentImage).performClick();
        // The picture button starts an activity for a result. The test answers it with a file Uri,
        // as a gallery picker would.
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        File picture = new File(page.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 8 by 8 PNG is written, so the app has a picture it can read and encode.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        type(write, R.id.comment, "Does it come in blue?");
        write.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The shown count goes from 22 to 23 once the server accepts the comment.
        StartApp.waitFor(() -> text(view, R.id.comments_number).equals("23"), 10000);

        JSONObject sent = StartApp.backend.requests("comment_item").get(0);
        int userId = page.getSharedPreferences("userSetting", 0).getInt("id", 0);
        assertEquals("Does it come in blue?", sent.getString("comment"));
        assertEquals("Mona", sent.getString("name"));
        assertEquals("1", sent.getString("post_id"));
        assertEquals(1, sent.getInt("comment_have_image"));
        // image_name is "1", then the user id, then the file name. With user id 7 it would be
        // "17pic.png". The leading "1" is the same as the post_id asserted above.
        assertEquals("1" + userId + "pic.png", sent.getString("image_name"));
        assertTrue(sent.getString("image").length() > 0);
        assertEquals(page.getString(R.string.comment_added), ShadowToast.getTextOfLatestToast());

        // The next comment, without a picture, goes without the one before.
        view.findViewById(R.id.makeComment).performClick();
        // The name is already saved, so this tap opens the comment dialog directly.
        AlertDialog next = (AlertDialog) ShadowDialog.getLatestDialog();
        type(next, R.id.comment, "And in red?");
        next.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.waitFor(() -> text(view, R.id.comments_number).equals("24"), 10000);
        assertEquals(0, StartApp.backend.requests("comment_item").get(1).getInt("comment_have_image"));
    }

    @Test
    public void searchShowsPageAfterPageUntilNoneIsLeftOpensTheTappedItemAndSaysWhenNothingMatches() throws Exception {
        // Passing null opens the search page just as the toolbar's search action does.
        main.search(null);
        SearchFragment search = waitForPage(main, SearchFragment.class);
        SearchView field = search.getView().findViewById(R.id.searchView);
        // Passing true submits the query, which sends the first search request.
        field.setQuery("phone", true);
        ListView results = search.getView().findViewById(R.id.list);
        // The first page holds 20 results and was asked from 0.
        StartApp.waitFor(() -> results.getCount() == 20, 10000);
        assertEquals(0, StartApp.backend.requests("search").get(0).getInt("from"));
        results.setSelection(results.getCount() - 1);
        // Scrolling to the end leads to two more requests. The 1000 ms settle then leaves time for
        // a fourth request, which must not come.
        StartApp.waitFor(() -> StartApp.backend.requests("search").size() == 3, 10000);
        StartApp.settle(1000);
        List<JSONObject> asked = StartApp.backend.requests("search");
        assertEquals(3, asked.size());
        assertEquals(20, asked.get(1).getInt("from"));
        // The third request starts at the number of rows shown, so every page starts where the
        // list ends.
        assertEquals(results.getCount(), asked.get(2).getInt("from"));
        // The empty last page does not bring up the "no result" dialog.
        assertNull(shownDialog());
        tapItem(results, Product.class, Product::getName, "Pulse 4");
        Intent opened = shadowOf(main).getNextStartedActivity();
        // The tapped product's activity gets its id (4 for Pulse 4) as typeId in the "bundle"
        // extra.
        assertEquals(4, opened.getBundleExtra("bundle").getInt("typeId"));

        // false only sets the text. The search button's click then sends the query.
        field.setQuery("zzz", false);
        search.getView().findViewById(R.id.search).performClick();
        StartApp.waitFor(() -> shownDialog() != null, 10000);
        assertEquals(main.getString(R.string.no_result), ((SweetAlertDialog) shownDialog()).getTitleText());
    }

    @Test
    public void aNewSearchShowsOnlyItsOwnItemsAndATapBeforeItsReplyOpensTheShownItem() throws Exception {
        main.search(null);
        SearchFragment search = waitForPage(main, SearchFragment.class);
        SearchView field = search.getView().findViewById(R.id.searchView);
        field.setQuery("pulse", true);
        ListView results = search.getView().findViewById(R.id.list);
        StartApp.waitFor(() -> results.getCount() == 5, 10000);
        // Submitting "nova" before its reply arrives leaves the "pulse" rows on screen. The tap
        // below must open the row that is shown (Pulse 9).
        field.setQuery("nova", true);
        tapItem(results, Product.class, Product::getName, "Pulse 9");
        assertEquals(9, shadowOf(main).getNextStartedActivity().getBundleExtra("bundle").getInt("typeId"));
        field.setQuery("gift", true); // while the reply for "nova" is on its way
        StartApp.waitFor(() -> StartApp.backend.requests("search").size() == 3, 10000);
        StartApp.settle(1000);
        // Three requests were made ("pulse", "nova", "gift"), yet only the two "gift" items are
        // shown. A late "nova" reply is not mixed into the new list.
        assertEquals(2, results.getCount());
        assertEquals("Gift card", ((Product) results.getItemAtPosition(0)).getName());
    }
}
