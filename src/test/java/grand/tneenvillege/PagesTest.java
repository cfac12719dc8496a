/*
 * Runs the app's list and detail pages under Robolectric. Each test launches MainPage with
 * StartApp.launch and opens a page from the drawer through AppTestCase helpers. It then polls with
 * StartApp.waitFor until the stub backend's answer appears on screen. The listOf, count and
 * rowTitled helpers read the fragment's R.id.list adapter. Requests a page sent are read back from
 * StartApp.backend to check paging offsets and request counts. The voice tests read
 * NotificationFragment's private fields by reflection. They hold AsyncTask work on a
 * PausedExecutorService to choose when loading finishes.
 */
package grand.tneenvillege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import grand.tneenvillege.activities.MainPage;
import grand.tneenvillege.fragments.BasketFragment;
import grand.tneenvillege.fragments.NotificationFragment;
import grand.tneenvillege.fragments.NotificationsFragment;
import grand.tneenvillege.models.Notification;
import host.StartApp;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Notifications, FAQ, partners, said about us, teams and social media, each from its drawer entry. */
public class PagesTest extends AppTestCase {
    /**
     * The fragment must already have created its view, because getView() is dereferenced with no
     * check.
     */
    static ListView listOf(Fragment fragment) {
        return (ListView) fragment.getView().findViewById(R.id.list);
    }

    /**
     * A list with no adapter yet counts as 0 rows, so waitFor conditions can poll before the data
     * arrives instead of throwing.
     */
    static int count(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Test
    public void notificationsPageByTwentyAndOneOpensWithItsVideoAgainAfterFullscreen() {
        // The first page holds 20 rows. Reaching its end loads a second page, and the stub answers
        // it with one more row, so the list grows to 21.
        ActivityController<MainPage> controller = openFromDrawer(StartApp.launch(), "Notifications");
        MainPage page = controller.get();
        assertTrue(top(page) instanceof NotificationsFragment);
        final ListView list = listOf(top(page));
        assertTrue(StartApp.waitFor(() -> count(list) == 20, 10000));
        // Row 19 is the last row of the first page, and selecting it is the scroll to the end that
        // asks for the next page.
        list.setSelection(19);
        assertTrue("the next page comes on scrolling to the end", StartApp.waitFor(() -> count(list) == 21, 10000));
        // Requests come back in the order they were sent. The "from" offset equals the number of
        // rows already loaded: 0 for the first page, then 20.
        List<org.json.JSONObject> asked = StartApp.backend.requests("notifications");
        assertEquals(0, asked.get(0).optInt("from"));
        assertEquals(20, asked.get(1).optInt("from"));

        // Scans every loaded row, including the one from the second page, and keeps the index of
        // the last row whose title matches.
        int video = -1;
        for (int i = 0; i < count(list); i++) {
            if (((Notification) list.getAdapter().getItem(i)).getTitle().equals("Watch the shop tour")) video = i;
        }
        tapRow(list, video);
        // This wait's result isn't asserted; the checks below fail anyway if the detail page did
        // not replace the list.
        StartApp.waitFor(() -> top(page) instanceof NotificationFragment, 3000);
        View body = top(page).getView();
        assertEquals("Watch the shop tour", text(body, R.id.title));
        assertEquals(View.VISIBLE, body.findViewById(R.id.videoLayout).getVisibility());
        YouTubePlayerSupportFragment youtube = (YouTubePlayerSupportFragment) top(page).getChildFragmentManager().findFragmentById(R.id.video);
        assertEquals("M7lc1UVf-VE", youtube.getPlayer().getVideoId());
        assertTrue(youtube.getPlayer().isPlaying());

        // The current fragment is kept so the wait below can see it replaced. After fullscreen and
        // a pause/resume cycle, a new NotificationFragment must show the same notification.
        youtube.getPlayer().setFullscreen(true);
        Fragment before = top(page);
        controller.pause().resume();
        StartApp.waitFor(() -> top(page) != before, 3000);
        assertTrue(top(page) instanceof NotificationFragment);
        assertEquals("Watch the shop tour", text(top(page).getView(), R.id.title));
        StartApp.screen("notification", page);
    }

    /**
     * Returns the first loaded row with this title. It throws instead of returning -1, so a row
     * missing from the stub fails with the title named rather than tapping a bad position.
     */
    static int rowTitled(ListView list, String title) {
        for (int i = 0; i < count(list); i++) {
            if (((Notification) list.getAdapter().getItem(i)).getTitle().equals(title)) return i;
        }
        throw new AssertionError("no notification " + title);
    }

    @Test
    public void aVoiceNotificationPlaysAndAPictureOneShowsItsImage() {
        MainPage page = openFromDrawer(StartApp.launch(), "Notifications").get();
        final ListView list = listOf(top(page));
        assertTrue(StartApp.waitFor(() -> count(list) == 20, 10000));
        int voice = rowTitled(list, "A message from our manager");
        String url = ((Notification) list.getAdapter().getItem(voice)).getVoice();
        // MediaInfo sets a 65000 ms duration and 0 ms preparation delay for the voice's data
        // source. Without this entry the shadow player can't prepare the source, which the next
        // test uses to make loading fail.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(page, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(65000, 0));
        tapRow(list, voice);
        StartApp.waitFor(() -> top(page) instanceof NotificationFragment, 3000);
        final View body = top(page).getView();
        assertEquals(View.VISIBLE, body.findViewById(R.id.voiceLayout).getVisibility());
        assertEquals(View.GONE, body.findViewById(R.id.videoLayout).getVisibility());
        // The play button only gets a click listener once the voice has loaded, so polling for the
        // listener is how the test knows loading finished.
        assertTrue("the voice loads", StartApp.waitFor(() -> body.findViewById(R.id.play).hasOnClickListeners(), 10000));
        body.findViewById(R.id.play).performClick();
        // The 65000 ms duration is shown as 65 s, split into 1 min and 5 sec.
        assertEquals("1 min, 5 sec", text(body, R.id.soundLength));

        page.onBackPressed();
        StartApp.waitFor(() -> top(page) instanceof NotificationsFragment, 3000);
        // The ListView found before opening the voice page is reused here, so the rows must still
        // be in it after coming back.
        tapRow(list, rowTitled(list, "Offer of the week 17"));
        StartApp.waitFor(() -> top(page) instanceof NotificationFragment, 3000);
        View picture = top(page).getView();
        assertEquals(View.VISIBLE, picture.findViewById(R.id.imageLayout).getVisibility());
        assertEquals(View.GONE, picture.findViewById(R.id.voiceLayout).getVisibility());
        assertEquals("This week's offer number 17: save up to 22% on selected phones.", text(picture, R.id.details));
    }

    /**
     * getDeclaredField looks only at the runtime class itself, not its superclasses, so the field
     * must be declared on that class. setAccessible lets the test read it even when it is private.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void aVoiceThatFailsToLoadSaysSoAndAPlayingOneIsReleasedAndPlaysAgainWithItsListWhenThePageComesBack() throws Exception {
        MainPage page = openFromDrawer(StartApp.launch(), "Notifications").get();
        final ListView list = listOf(top(page));
        assertTrue(StartApp.waitFor(() -> count(list) == 20, 10000));
        int voice = rowTitled(list, "A message from our manager");
        tapRow(list, voice); // no media info yet: the voice does not load
        // With no media info registered, loading fails and the page must show the connection-error
        // toast.
        waitForToast(page, R.string.connection_error);
        // Tapping play after a failed load has no assertion; the test only needs it not to throw.
        top(page).getView().findViewById(R.id.play).performClick();
        page.onBackPressed();
        StartApp.waitFor(() -> top(page) instanceof NotificationsFragment, 3000);

        String url = ((Notification) list.getAdapter().getItem(voice)).getVoice();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(page, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(65000, 0));
        tapRow(list, voice);
        NotificationFragment voicePage = waitForPage(page, NotificationFragment.class);
        View body = voicePage.getView();
        assertTrue(StartApp.waitFor(() -> body.findViewById(R.id.play).hasOnClickListeners(), 10000));
        // The player, handler and progress runnable are captured before playing so their state can
        // be checked after the page is covered.
        MediaPlayer player = (MediaPlayer) field(voicePage, "mediaPlayer");
        Handler handler = (Handler) field(voicePage, "handler");
        Runnable progress = (Runnable) field(voicePage, "progressUpdater");
        // Three taps toggle play, pause and play again. Between the second and third, no progress
        // update may be pending.
        body.findViewById(R.id.play).performClick();
        body.findViewById(R.id.play).performClick();
        assertFalse("no progress polling while paused", handler.hasCallbacks(progress));
        body.findViewById(R.id.play).performClick();
        // Opening the basket covers the voice page. The player captured earlier must end in the
        // END state (released), and no progress update may be left on the handler.
        page.basket(page.findViewById(R.id.basket));
        waitForPage(page, BasketFragment.class);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(handler.hasCallbacks(progress));

        page.onBackPressed();
        // Waits for the same fragment instance to be back on top with a newly created view.
        StartApp.waitFor(() -> top(page) == voicePage && voicePage.getView() != null, 3000);
        View again = voicePage.getView();
        assertTrue(StartApp.waitFor(() -> again.findViewById(R.id.play).hasOnClickListeners(), 10000));
        again.findViewById(R.id.play).performClick();
        // The field is read again because the player captured earlier was released, and the
        // returning page must play at its first tap.
        assertTrue("plays at the first tap", ((MediaPlayer) field(voicePage, "mediaPlayer")).isPlaying());
        page.onBackPressed();
        StartApp.waitFor(() -> top(page) instanceof NotificationsFragment, 3000);
        // The list is looked up again from the current top fragment, since its view was rebuilt,
        // and it must reload to the 20 rows of its first page.
        assertTrue("the list shows its first page again", StartApp.waitFor(() -> count(listOf(top(page))) == 20, 10000));
    }

    @Test
    public void aVoiceStillLoadingWhenItsPageIsLeftIsReleased() throws Exception {
        MainPage page = openFromDrawer(StartApp.launch(), "Notifications").get();
        final ListView list = listOf(top(page));
        assertTrue(StartApp.waitFor(() -> count(list) == 20, 10000));
        int voice = rowTitled(list, "A message from our manager");
        String url = ((Notification) list.getAdapter().getItem(voice)).getVoice();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(page, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(65000, 0));
        // Loading work queued through AsyncTask waits in this executor until runAll, so the page
        // can be left before the voice finishes loading.
        PausedExecutorService loading = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loading);
        tapRow(list, voice);
        NotificationFragment voicePage = waitForPage(page, NotificationFragment.class);
        page.onBackPressed();
        StartApp.waitFor(() -> voicePage.getView() == null, 3000);
        // The load finishes only after the page's view is gone. The condition is never true, so
        // the wait below always lasts the full 300 ms before the player must be found released.
        loading.runAll();
        StartApp.waitFor(() -> false, 300);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) field(voicePage, "mediaPlayer")).getState());
    }

    @Test
    public void faqQuestionsOpenToTheirAnswers() {
        MainPage page = openFromDrawer(StartApp.launch(), "FAQ").get();
        final ListView list = listOf(top(page));
        assertTrue(StartApp.waitFor(() -> count(list) == 4, 10000));
        // The row is fetched again after the click because the adapter may rebind the row's views.
        // Expanding an answer must not send a second "faqs" request.
        View row = row(list, 1);
        assertEquals("Can I return a product?", text(row, R.id.question));
        assertEquals(View.GONE, row.findViewById(R.id.answer).getVisibility());
        row.findViewById(R.id.question).performClick();
        row = row(list, 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.answer).getVisibility());
        assertEquals("Yes, within 14 days of delivery.", text(row, R.id.answer));
        assertEquals(1, StartApp.backend.requests("faqs").size());
    }

    @Test
    public void pagesLeftBeforeTheirAnswerCameChangeNothing() {
        MainPage main = StartApp.launch();
        // Each page gets a fresh paused executor, so its controller is destroyed before any
        // background work runs. runAll then lets that work finish against a page already torn
        // down.
        for (String title : new String[] {"FAQ", "Partners", "Said about us", "Our team", "Notifications", "Social media", "My orders"}) {
            PausedExecutorService background = new PausedExecutorService();
            ShadowPausedAsyncTask.overrideExecutor(background);
            openFromDrawer(main, title).pause().stop().destroy();
            background.runAll();
            // The condition is never true, so each pass waits the full 500 ms. Any exception
            // thrown while a late answer reaches a destroyed page fails the test.
            StartApp.waitFor(() -> false, 500);
        }
        // Each held request is still sent once when its work runs, so exactly one "faqs" and one
        // "orders" call reach the backend.
        assertEquals("the questions were answered", 1, StartApp.backend.requests("faqs").size());
        assertEquals("and the orders", 1, StartApp.backend.requests("orders").size());
    }

    @Test
    public void partnersShowHeaderAndDescriptionAndSaidAboutUsStepsWithArrowsAndStrip() {
        MainPage main = StartApp.launch();
        MainPage page = openFromDrawer(main, "Partners").get();
        final View partners = top(page).getView();
        // "Oasis Bank" appearing means the partners answer has arrived; the header and the other
        // names are checked only after that.
        assertTrue(StartApp.waitFor(() -> StartApp.visibleTexts(partners).contains("Oasis Bank"), 10000));
        List<String> texts = StartApp.visibleTexts(partners);
        assertTrue(texts.toString(), texts.contains("We are proud to work with the best brands in the region."));
        assertTrue(texts.contains("Arabia Electronics") && texts.contains("Gulf Network"));
        StartApp.screen("partners", page);

        page = openFromDrawer(main, "Said about us").get();
        final View said = top(page).getView();
        final TextView name = said.findViewById(R.id.companyName);
        // The entries run Khalid, Mona, Fahad. Right from Khalid gives Mona, and left twice from
        // Mona passes Khalid and wraps to Fahad.
        assertTrue(StartApp.waitFor(() -> name.getText().toString().equals("Khalid"), 10000));
        assertEquals("Excellent service and fair prices.", text(said, R.id.whatSaid));
        said.findViewById(R.id.rightArrow).performClick();
        assertEquals("Mona", name.getText().toString());
        said.findViewById(R.id.leftArrow).performClick();
        said.findViewById(R.id.leftArrow).performClick();
        assertEquals("the left arrow wraps round to the last", "Fahad", name.getText().toString());
        // The first child of saidGrid is the strip, holding one view per entry; child 1 is Mona.
        android.view.ViewGroup strip = (android.view.ViewGroup) ((android.view.ViewGroup) said.findViewById(R.id.saidGrid)).getChildAt(0);
        assertEquals(3, strip.getChildCount());
        strip.getChildAt(1).performClick();
        assertEquals("Mona", name.getText().toString());
        said.findViewById(R.id.rightArrow).performClick();
        // Tapping Mona in the strip moves the current entry, so the right arrow steps from Mona to
        // Fahad.
        assertEquals("the arrows step from the tapped entry", "Fahad", name.getText().toString());
    }

    @Test
    public void teamsAndSocialMediaOpenFromTheDrawer() {
        MainPage main = StartApp.launch();
        MainPage page = openFromDrawer(main, "Our team").get();
        final View team = top(page).getView();
        final TextView name = team.findViewById(R.id.companyName);
        assertTrue(StartApp.waitFor(() -> name.getText().toString().equals("Mohammed Alotaibi"), 10000));
        // The teams request must ask for type_id 1, whose three members fill the strip.
        assertEquals(1, StartApp.backend.requests("teams").get(0).optInt("type_id"));
        android.view.ViewGroup strip = (android.view.ViewGroup) ((android.view.ViewGroup) team.findViewById(R.id.saidGrid)).getChildAt(0);
        assertEquals("the members of team 1", 3, strip.getChildCount());
        // Left from the first member wraps round to the last, Yousef Alharbi.
        team.findViewById(R.id.leftArrow).performClick();
        assertEquals("Yousef Alharbi", name.getText().toString());
        assertTrue(text(team, R.id.whatSaid).startsWith("Repair technician"));

        page = openFromDrawer(main, "Social media").get();
        final ListView list = listOf(top(page));
        assertTrue(StartApp.waitFor(() -> count(list) == 4, 10000));
        // Row 1 of the four social links starts an ACTION_VIEW intent carrying that link's address
        // as its data.
        tapRow(list, 1);
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.company.example/twitter", opened.getDataString());
    }
}
