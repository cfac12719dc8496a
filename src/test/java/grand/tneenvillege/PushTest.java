/*
 * Sends push payloads through push and checks the notifications the app posts, read with
 * notifications(). It then fires each notification's PendingIntent with tap or open and builds the
 * activity the intent names. The activation and chat helpers put the user id from the
 * "userSetting" preferences into the payload, so the app's check against the current user can be
 * hit both ways. Chat pushes are also checked in the app's ChatDatabase, in its broadcasts and in
 * the "arrived" report sent to the backend. One test clears AppHelper.loadCacheSettings, so
 * tapping its notification starts SplashScreen instead of MainPage.
 */
package grand.tneenvillege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;

import grand.tneenvillege.activities.MainPage;
import grand.tneenvillege.activities.SplashScreen;
import grand.tneenvillege.fragments.ChatFragment;
import grand.tneenvillege.fragments.EventDetailsFragment;
import grand.tneenvillege.fragments.ItemDetailsFragment;
import grand.tneenvillege.fragments.NotificationFragment;
import host.StartApp;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Push messages as GcmIntentService receives them, and the pages their notifications open. */
public class PushTest extends AppTestCase {
    @Test
    public void anActivationPushNotifiesOnlyTheUserItNames() throws Exception {
        MainPage main = StartApp.launch();
        // The id defaults to 0 when none is stored, and me + 1 is always a different user from me.
        int me = main.getSharedPreferences("userSetting", 0).getInt("id", 0);
        activation(me + 1);
        assertTrue("another user's activation", notifications().isEmpty());

        activation(me);
        Notification activated = notifications().get(0);
        assertEquals(main.getString(R.string.active_user), activated.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(main.getString(R.string.activited), activated.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the activation notification opens MainPage with a NotificationFragment on top.
        assertTrue(top(open(activated)) instanceof NotificationFragment);
    }

    @Test
    public void aChatPushIsReportedStoredBroadcastAndNotifiedUnlessTheChatIsOpen() throws Exception {
        MainPage main = StartApp.launch();
        int me = main.getSharedPreferences("userSetting", 0).getInt("id", 0);
        chat(me, "77", "Your order is ready");
        // The "arrived" report is polled for rather than read at once; it must carry this push's
        // message and sender ids.
        StartApp.waitFor(() -> !StartApp.backend.requests("arrived").isEmpty(), 5000);
        JSONObject arrived = StartApp.backend.requests("arrived").get(0);
        assertEquals("77", arrived.getString("message_id"));
        assertEquals("1", arrived.getString("sender_id"));
        assertEquals("Your order is ready", lastStoredMessage(me));
        Intent broadcast = lastBroadcast("messageIntent");
        assertEquals("Your order is ready", broadcast.getStringExtra("message"));
        assertEquals(1, broadcast.getIntExtra("sender_id", 0));
        Notification message = notifications().get(0);
        assertEquals("Your order is ready", message.extras.getString(Notification.EXTRA_TEXT));

        // While the chat page is open, a second message is still stored and broadcast, but no
        // notification is added: the count stays at the first one.
        MainPage chat = open(message);
        assertTrue(top(chat) instanceof ChatFragment);
        chat(me, "78", "It is at the Riyadh branch");
        assertEquals("It is at the Riyadh branch", lastStoredMessage(me));
        assertEquals("It is at the Riyadh branch", lastBroadcast("messageIntent").getStringExtra("message"));
        assertEquals("no notification over the open chat", 1, notifications().size());
    }

    @Test
    public void otherPushesShowTheirPictureAndOpenTheirPage() throws Exception {
        AppHelper.loadCacheSettings = null; // a fresh process: the app has not run yet
        // A type "4" push with an image must post a notification carrying a big picture. Tapping
        // it opens a NotificationFragment whose "details" argument comes from the payload.
        push("notification_type", "4", "id", "1", "target_id", "0", "image", "offer-1.jpg",
                "title", "Offer of the week 1", "details", "Save up to 6% on selected phones.", "youtube", "", "voice", "");
        StartApp.waitFor(() -> notifications().size() == 1, 10000);
        Notification offer = notifications().get(0);
        assertEquals("Offer of the week 1", offer.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull("big picture", offer.extras.get(Notification.EXTRA_PICTURE));
        Intent start = tap(offer);
        assertEquals("the tap starts the app", SplashScreen.class.getName(), start.getComponent().getClassName());
        // SplashScreen is built from the tap's own intent, and StartApp.follow is expected to land
        // on a MainPage.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, start).setup().get();
        StartApp.settle(5000);
        Fragment shown = top((MainPage) StartApp.follow(splash, 20000));
        assertTrue(shown instanceof NotificationFragment);
        assertEquals("Save up to 6% on selected phones.", shown.getArguments().getString("details"));

        // Type "1" must open EventDetailsFragment and type "3" ItemDetailsFragment. Each gets its
        // target_id as the "typeId" argument: 102 and 1.
        push("notification_type", "1", "id", "2", "target_id", "102", "image", "opening.jpg", "title", "Grand opening", "details", "");
        push("notification_type", "3", "id", "3", "target_id", "1", "image", "nova-1.jpg", "title", "Nova 1", "details", "");
        StartApp.waitFor(() -> notifications().size() == 3, 10000);
        for (Notification n : notifications()) {
            String title = n.extras.getString(Notification.EXTRA_TITLE);
            // The offer notification was already checked above, so only the two new ones are
            // opened.
            if (title.equals("Offer of the week 1")) continue;
            MainPage page = open(n);
            Class<?> expected = title.equals("Grand opening") ? EventDetailsFragment.class : ItemDetailsFragment.class;
            assertEquals(title, expected, top(page).getClass());
            assertEquals(title, title.equals("Grand opening") ? 102 : 1, top(page).getArguments().getInt("typeId"));
        }
    }

    /**
     * Pushes type "22" addressed to the given user id, with empty image, youtube and voice fields.
     */
    private static void activation(int user) {
        push("notification_type", "22", "user_id", String.valueOf(user), "id", "0", "target_id", "0", "image", "",
                "title", "Welcome", "details", "Your account is active.", "youtube", "", "voice", "");
    }

    /**
     * Always from sender "1" to the given receiver, with every optional part (voice, image,
     * location) empty, so only the text is carried.
     */
    private static void chat(int me, String messageId, String text) {
        push("notification_type", "2", "message_id", messageId, "sender_id", "1", "receiver_id", String.valueOf(me),
                "message", text, "voice", "", "image", "", "location", "", "name", "Tneen Village",
                "profile_image", "", "google_id", "");
    }

    /** Taps the notification and returns the screen its intent asks for. */
    private static Intent tap(Notification notification) throws Exception {
        // Robolectric records the activity that send() starts instead of launching it.
        // getNextStartedActivity returns that intent and removes it from the record.
        notification.contentIntent.send();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps the notification of the running app: it opens a MainPage. */
    private static MainPage open(Notification notification) throws Exception {
        Intent page = tap(notification);
        assertEquals(MainPage.class.getName(), page.getComponent().getClassName());
        // The notification must name MainPage; setup() then takes the activity through its
        // start-up lifecycle.
        return Robolectric.buildActivity(MainPage.class, page).setup().get();
    }

    private static String lastStoredMessage(int receiver) {
        // Try-with-resources closes the cursor. moveToLast fails the assertion when the chat table
        // is empty, and the last row's receiver must match.
        try (Cursor rows = new ChatDatabase(RuntimeEnvironment.getApplication()).query("SELECT message, receiver_id FROM chat")) {
            assertTrue(rows.moveToLast());
            assertEquals(receiver, rows.getInt(1));
            return rows.getString(0);
        }
    }

    private static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Scans from the newest broadcast back, so the most recent one with this action is
        // returned.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        throw new AssertionError("no broadcast " + action);
    }
}
