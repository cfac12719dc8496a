/*
 * Drives the chat screen end to end under Robolectric, as a user would: opening it, answering the
 * name dialog, sending text, voice, images and locations, taking shop pushes, playing clips, and
 * the resend loop that delivers queued messages. The private helpers open the chat, find rows in
 * its ListView and inject touches, pushes and activity results. Each test then checks what reached
 * the server through the requests recorded by StartApp.backend, and what was stored through the
 * sent column of the chat table. The name dialog has to be answered before anything is sent, and
 * every clip reports the same duration, set before each test.
 */
package grand.tneenvillege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import grand.tneenvillege.activities.MainPage;
import grand.tneenvillege.activities.ZoomedImage;
import grand.tneenvillege.adapters.ChatAdapter;
import grand.tneenvillege.fragments.ChatFragment;
import grand.tneenvillege.fragments.ItemDetailsFragment;
import host.StartApp;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/** Chat with the shop: opened as a user opens it, through the backend stand-in. */
public class ChatTest extends AppTestCase {
    /**
     * The Robolectric application, used for shared preferences, the cache directory, the chat
     * database, the location service and its own shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so every player in every test sees 4000 ms clips; the voice test
     * checks that 4000 comes back as the seek bar's maximum.
     */
    @Before
    public void setUp() {
        // The device plays any clip (sounds, voice messages) as four seconds long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    /** The action bar's chat button on the home page: the chat opens and asks for a name. */
    private static MainPage openChatPage() {
        // Calls the page's chat handler directly with the action bar view. The returned page is
        // whatever follow picks up within 5000 ms, and the first test checks that it hosts a
        // ChatFragment.
        MainPage main = StartApp.launch();
        main.chat(main.findViewById(R.id.chat));
        return (MainPage) StartApp.follow(main, 5000);
    }

    /** The chat, with the name dialog answered. */
    private MainPage openChat() {
        // The returned page is ready for sending, because the name dialog is already closed.
        MainPage chat = openChatPage();
        giveName("Mona");
        return chat;
    }

    private void giveName(String name) {
        // Takes whatever dialog opened last, so this has to run while the name dialog is still the
        // newest one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.name, name);
        dialog.findViewById(R.id.send).performClick();
        // The dialog closing is the signal that the name went through; the first test reads the
        // add_name request right after this returns.
        assertTrue(StartApp.waitFor(() -> !dialog.isShowing(), 5000));
    }

    private static void sendText(MainPage chat, String text) {
        ((EditText) chat.findViewById(R.id.messageEditText)).setText(text);
        chat.findViewById(R.id.sendButton).performClick();
    }

    /** Lets the resend loop run until the server has n chat messages. */
    private static List<JSONObject> chats(int n) {
        // Each poll first settles for 1000 ms so the loop can send, then counts. The result of
        // waitFor is ignored, so after 15 s this returns whatever arrived, and a later get(index)
        // fails if fewer came.
        StartApp.waitFor(() -> {
            StartApp.settle(1000);
            return StartApp.backend.requests("chat").size() >= n;
        }, 15000);
        // All chat requests in arrival order, so index 0 is the first message the loop sent; the
        // list may hold more than n.
        return StartApp.backend.requests("chat");
    }

    private static ListView list(MainPage chat) {
        return chat.findViewById(R.id.chatListView);
    }

    private static View row(MainPage chat, int position) {
        return row(list(chat), position);
    }

    private static View lastRow(MainPage chat) {
        // The newest row; with three rows in the adapter this is position 2.
        return row(chat, list(chat).getAdapter().getCount() - 1);
    }

    /** The sent (done) or waiting (clock) icon of a row. */
    private static int deliveredIcon(View row) {
        // Reads which resource the icon's drawable was built from through its Robolectric shadow,
        // so it can be compared with R.mipmap.clock_icon or R.mipmap.done_icon.
        return shadowOf(((ImageView) row.findViewById(R.id.deliveredImageView)).getDrawable()).getCreatedFromResId();
    }

    /** A chat push from the shop, delivered as GcmListenerService hands it to the app. */
    private void pushFromShop(int messageId, String message, String image, String voice, String location) {
        // Fields are passed as alternating key and value strings. The receiver is the id saved
        // under userSetting, or 0 if none is saved, and callers pass empty strings for the kinds
        // of content a message lacks.
        push("notification_type", "2", "message_id", "" + messageId, "sender_id", "1",
                "receiver_id", "" + app.getSharedPreferences("userSetting", 0).getInt("id", 0), "message", message,
                "image", image, "voice", voice, "location", location, "name", "Tneen Village",
                "profile_image", "shop.png", "google_id", "");
        // Runs whatever the push posted to the main thread, so callers can check rows and the
        // database right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sent flags of the stored messages with this text (1 sent or received, 0 waiting). */
    private List<Integer> stored(String message) {
        // Uses a bound parameter for the text. It gives one flag per stored row, so List.of(1)
        // shows the message was stored exactly once and already marked sent, and an empty list
        // means it was never stored.
        List<Integer> flags = new ArrayList<>();
        try (Cursor rows = new ChatDatabase(app).getReadableDatabase().rawQuery(
                "select sent from chat where message = ?", new String[]{message})) {
            while (rows.moveToNext()) flags.add(rows.getInt(0));
        }
        return flags;
    }

    @Test
    public void aNameComesFirstThenTextIsSentAndShownAsSent() {
        MainPage chat = openChatPage();
        // Before any name is given, the chat fragment is already the page's top fragment.
        assertTrue(top(chat) instanceof ChatFragment);
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        // Picks the girl avatar before naming; the add_name and chat requests then both carry
        // temp_girl.png.
        nameDialog.findViewById(R.id.girl).performClick();
        giveName("Mona");
        JSONObject addName = StartApp.backend.requests("add_name").get(0);
        assertEquals("Mona", addName.optString("name"));
        assertEquals("temp_girl.png", addName.optString("photo"));

        sendText(chat, "Is the Nova 1 in stock?");
        // Right after the tap the row shows the waiting icon, because the loop has not sent it
        // yet.
        assertEquals(R.mipmap.clock_icon, deliveredIcon(lastRow(chat)));
        JSONObject sent = chats(1).get(0);
        assertEquals("Is the Nova 1 in stock?", sent.optString("message"));
        // Type 1 is plain text; the image, voice and location tests expect 2, 3 and 4.
        assertEquals(1, sent.optInt("type"));
        assertEquals("Mona", sent.optString("name"));
        assertEquals("temp_girl.png", sent.optString("profile_image"));
        // The icon turns to done only after the server has taken the message, and the stored row
        // then has sent set to 1.
        assertTrue(StartApp.waitFor(() -> deliveredIcon(lastRow(chat)) == R.mipmap.done_icon, 3000));
        assertEquals(List.of(1), stored("Is the Nova 1 in stock?"));
    }

    @Test
    public void aVoiceClipHeldOverASecondIsSentAndShorterOrSlidAwayOnesAreDropped() throws Exception {
        MainPage chat = openChat();
        View button = chat.findViewById(R.id.sendButton);
        TextView recordTime = chat.findViewById(R.id.recordTimeTextView);
        // The test reads the file path the fragment chose for the recording, because the test has
        // to write the file the device would record into.
        Field path = ChatFragment.class.getDeclaredField("recordingFilePath");
        path.setAccessible(true);
        Object fragment = top(chat);

        // A tap too short for one timer tick, and a hold slid off to the left: neither is kept.
        touch(button, MotionEvent.ACTION_DOWN, 10);
        touch(button, MotionEvent.ACTION_UP, 10);
        touch(button, MotionEvent.ACTION_DOWN, 10);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.recorderLayout).getVisibility());
        // Moving to x = -40, left of the button, closes the recorder while the finger is still
        // down; the release that follows sends nothing.
        touch(button, MotionEvent.ACTION_MOVE, -40);
        assertEquals(View.GONE, chat.findViewById(R.id.recorderLayout).getVisibility());
        touch(button, MotionEvent.ACTION_UP, -40);

        // A two-second hold; the device's microphone fills the file the app named.
        touch(button, MotionEvent.ACTION_DOWN, 10);
        // Only the round trip matters: later, file_data must equal the Base64 of these exact
        // bytes.
        byte[] clip = {0x23, 0x21, 0x41, 0x4d, 0x52, 0x0a, 1, 2, 3};
        Files.write(new File((String) path.get(fragment)).toPath(), clip);
        // Moving the clock two seconds lets the record timer tick; waiting until it no longer
        // shows 00:00 proves the hold was counted before release.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertTrue(StartApp.waitFor(() -> !recordTime.getText().toString().equals("00:00"), 5000));
        touch(button, MotionEvent.ACTION_UP, 10);

        // Type 3 is voice, and the clip's name is sent both as voice and as file_name.
        JSONObject sent = chats(1).get(0);
        assertEquals(3, sent.optInt("type"));
        assertEquals(sent.optString("voice"), sent.optString("file_name"));
        assertTrue(sent.optString("voice").endsWith(".mp3"));
        assertEquals(Base64.encodeToString(clip, Base64.DEFAULT), sent.optString("file_data"));
        // After another 3000 ms there is still one request, so neither the short tap nor the
        // slid-off hold was queued.
        StartApp.settle(3000);
        assertEquals("only the held clip went out", 1, StartApp.backend.requests("chat").size());
        assertEquals(View.VISIBLE, lastRow(chat).findViewById(R.id.voiceLayout).getVisibility());
    }

    /**
     * Builds an event with the same down and event time, y fixed at 10 and no meta state; only x
     * changes, and a negative x lies left of the view.
     */
    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }

    @Test
    public void aGalleryImageOrACameraPictureIsPreviewedThenSent() throws Exception {
        MainPage chat = openChat();
        // A 6 × 4 PNG in the cache directory gives the gallery result a file URI the app can read.
        File picked = new File(app.getCacheDir(), "shirt.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        chat.findViewById(R.id.attachmentButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.attachImageLayout).performClick();
        // Takes the gallery intent the chat started and answers it as the picker would, with
        // RESULT_OK and the file's URI.
        Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Dialog preview = ShadowDialog.getLatestDialog();
        // The preview bitmap is 6 wide, which shows the picked file itself was decoded.
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((ImageView) preview.findViewById(R.id.attachImage)).getDrawable()).getBitmap();
        assertEquals(6, shown.getWidth());
        preview.findViewById(R.id.send).performClick();

        // The camera shortcut; the camera answers with its small picture, as without an output file.
        chat.findViewById(R.id.sendPhotoButton).performClick();
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        Bitmap photo = Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888);
        // The camera returns a 5 × 3 bitmap in the data extra and no file, and the preview that
        // follows is sent the same way.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        ShadowDialog.getLatestDialog().findViewById(R.id.send).performClick();

        // Index 0 is the gallery picture and index 1 the camera picture, in the order they were
        // sent; both go as type 2.
        List<JSONObject> sent = chats(2);
        assertEquals(2, sent.get(0).optInt("type"));
        assertTrue(sent.get(0).optString("image").endsWith("shirt.png"));
        // Decoding each file_data back into a bitmap and checking its width, 6 or 5, ties each
        // upload to its source picture.
        byte[] png = Base64.decode(sent.get(0).optString("file_data"), Base64.DEFAULT);
        assertEquals(6, android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        assertEquals(2, sent.get(1).optInt("type"));
        byte[] jpeg = Base64.decode(sent.get(1).optString("file_data"), Base64.DEFAULT);
        assertEquals(5, android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

        // A picture the device has no file for is not previewed.
        chat.findViewById(R.id.attachmentButton).performClick();
        Dialog attach = ShadowDialog.getLatestDialog();
        attach.findViewById(R.id.attachImageLayout).performClick();
        gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
        // A content URI that no file backs: when no preview opens, the attachment dialog is still
        // the newest dialog.
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/99")));
        assertEquals(attach, ShadowDialog.getLatestDialog());
    }

    /** The attachment dialog's "another place": the map dialog, once its views are bound. */
    private static Dialog openMap(MainPage chat) {
        // Opens the attachment dialog and picks "another place". The map dialog finishes its setup
        // later, so callers wait until the Locality view has a click listener before using it.
        chat.findViewById(R.id.attachmentButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sendOtherLayout).performClick();
        Dialog map = ShadowDialog.getLatestDialog();
        assertTrue(StartApp.waitFor(() -> map.findViewById(R.id.Locality).hasOnClickListeners(), 3000));
        return map;
    }

    @Test
    public void theGpsPositionAndAPlacePickedOnTheMapAreSentAsLocations() {
        // GPS is enabled and a fix is fed to it before the chat opens, so the app already has a
        // position when the user sends one.
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(24.7136);
        fix.setLongitude(46.6753);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix);
        MainPage chat = openChat();

        chat.findViewById(R.id.attachmentButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sendLocationLayout).performClick();
        // A location is sent as latitude|longitude|flag. Flag 0 goes with the "Current Location"
        // row and flag 1 with the "Another Location" row.
        assertEquals("24.7136|46.6753|0", chats(1).get(0).optString("location"));
        assertEquals("Current Location", text(lastRow(chat), R.id.addressTextView));

        Dialog map = openMap(chat);
        TextView marker = map.findViewById(R.id.locationMarkertext);
        // The map first centres on the user.
        assertTrue(StartApp.waitFor(() -> marker.getText().toString().contains("24.7136"), 3000));
        map.findViewById(R.id.Locality).performClick();
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The place picker answers with lat and lng extras; the marker text changing to 21.4858
        // shows the map moved there before Send.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("lat", 21.4858).putExtra("lng", 39.1925));
        assertTrue(StartApp.waitFor(() -> marker.getText().toString().contains("21.4858"), 3000));
        map.findViewById(R.id.send).performClick();

        JSONObject place = chats(2).get(1);
        // Type 4 is a location picked on the map.
        assertEquals(4, place.optInt("type"));
        assertEquals("21.4858|39.1925|1", place.optString("location"));
        assertEquals("Another Location", text(lastRow(chat), R.id.addressTextView));
    }

    @Test
    public void fromAnItemTheFirstMessageTheUserSendsCarriesTheItemsCard() {
        MainPage main = StartApp.launch();
        // Opens the first product below the list's headers: with one header, position 1 is
        // clicked.
        ListView products = top(main).getView().findViewById(R.id.fotter_list);
        int first = products.getHeaderViewsCount();
        products.performItemClick(row(products, first), first, first);
        MainPage itemPage = (MainPage) StartApp.follow(main, 5000);
        ItemDetailsFragment item = (ItemDetailsFragment) top(itemPage);
        String title = item.getArguments().getString("title");
        TextView shownTitle = item.getView().findViewById(R.id.title);
        // Waits until the item's title from its arguments is on screen before tapping chat, so the
        // page has finished loading.
        assertTrue(StartApp.waitFor(() -> title.equals(shownTitle.getText().toString()), 5000));
        item.getView().findViewById(R.id.chat).performClick();
        MainPage chat = (MainPage) StartApp.follow(itemPage, 5000);
        giveName("Mona");

        // A message from the shop arriving first does not bring the card along.
        pushFromShop(501, "Welcome!", "", "", "");
        StartApp.settle(2000);
        assertEquals(0, StartApp.backend.requests("chat").size());

        sendText(chat, "Does it come in black?");
        List<JSONObject> sent = chats(2);
        JSONObject card = sent.get(0);
        // The card's text is the title, a newline, then priceAfter as Java prints a double; a
        // title "Nova 1" priced 250 gives "Nova 1\n250.0".
        assertEquals(title + "\n" + item.getArguments().getDouble("priceAfter"), card.optString("message"));
        assertEquals(item.getArguments().getString("image"), card.optString("image"));
        // The card carries the item's image name but goes as type 1 text, without file_data.
        assertEquals("a card with text goes as text, without the file", 1, card.optInt("type"));
        assertFalse(card.has("file_data"));
        assertEquals("Does it come in black?", sent.get(1).optString("message"));

        sendText(chat, "Thanks");
        assertEquals("Thanks", chats(3).get(2).optString("message"));
        // The card's picture opens the item.
        int cardRow = list(chat).getAdapter().getCount() - 3;
        View cardView = row(chat, cardRow);
        cardView.findViewById(R.id.photoImageView).performClick();
        Intent opened = shadowOf(chat).getNextStartedActivity();
        // Tapping the card's picture starts a page with pageType 6 and the item's id as typeId in
        // its bundle.
        assertEquals(6, opened.getIntExtra("pageType", 0));
        assertEquals(item.getArguments().getInt("id"), opened.getBundleExtra("bundle").getInt("typeId"));
        // That row's view, scrolled away and reused for the user's message, opens nothing.
        list(chat).getAdapter().getView(cardRow + 1, cardView, list(chat)).findViewById(R.id.linearLayout1).performClick();
        assertTrue(nothingStarted(chat));
    }

    @Test
    public void aChatPushIsStoredShownInTheOpenChatAndItsNotificationOpensTheChat() {
        MainPage main = StartApp.launch();
        pushFromShop(601, "Your order has shipped", "", "", "");
        // A push that comes with the chat closed is stored at once, with sent set to 1.
        assertEquals(List.of(1), stored("Your order has shipped"));
        // The app tells the server the message arrived, sending the pushed message_id in an
        // arrived request.
        assertTrue(StartApp.waitFor(() -> StartApp.backend.requests("arrived").size() == 1, 5000));
        assertEquals(601, StartApp.backend.requests("arrived").get(0).optInt("message_id"));
        Notification notification = notifications().get(0);
        // Opens the page from the intent saved in the notification's PendingIntent; setup takes it
        // through create, start and resume.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        MainPage chat = Robolectric.buildActivity(MainPage.class, tap).setup().get();
        assertTrue(top(chat) instanceof ChatFragment);
        giveName("Mona");
        // The message stored from the push shows up in the list once the chat is open.
        assertTrue(StartApp.visibleTexts(list(chat)).contains("Your order has shipped"));

        pushFromShop(602, "It arrives tomorrow", "", "", "");
        assertEquals("It arrives tomorrow", text(lastRow(chat), R.id.messageDetailsTextView));
        // Incoming rows hide the delivered icon, and a push that comes while the chat is open adds
        // no second notification.
        assertEquals(View.GONE, lastRow(chat).findViewById(R.id.deliveredImageView).getVisibility());
        assertEquals(List.of(1), stored("It arrives tomorrow"));
        assertEquals("no notification while the chat is open", 1, notifications().size());
    }

    @Test
    public void incomingVoicePlaysPausesAndResumesAndLocationAndImageRowsOpen() {
        MainPage chat = openChat();
        pushFromShop(701, "", "", "hello.mp3", "");
        int voiceRow = list(chat).getAdapter().getCount() - 1;
        row(chat, voiceRow).findViewById(R.id.playButton).performClick();
        // Prepared and started: the seek bar spans the clip.
        assertTrue(StartApp.waitFor(() -> ((SeekBar) row(chat, voiceRow).findViewById(R.id.seekBar)).getMax() == 4000, 5000));
        // After about 1200 ms the position reads "0:1", as minutes:seconds with no padding. The
        // row is fetched again after each wait because the list may have rebuilt its views.
        StartApp.settle(1200);
        View playing = row(chat, voiceRow);
        assertEquals("0:1", text(playing, R.id.songDuration));
        assertEquals(R.mipmap.pause_icon, shadowOf(playing.findViewById(R.id.playButton).getBackground()).getCreatedFromResId());
        playing.findViewById(R.id.playButton).performClick();
        StartApp.settle(1000);
        assertEquals(R.mipmap.play_icon, shadowOf(row(chat, voiceRow).findViewById(R.id.playButton).getBackground()).getCreatedFromResId());
        // Played again, it goes on from where it was paused.
        row(chat, voiceRow).findViewById(R.id.playButton).performClick();
        // Another 1200 ms after the pause brings the total to about 2400 ms, so "0:2" shows
        // playback went on from the pause; starting over would show "0:1".
        StartApp.settle(1200);
        assertEquals("0:2", text(row(chat, voiceRow), R.id.songDuration));

        pushFromShop(702, "", "", "", "21.4858|39.1925|1");
        lastRow(chat).findViewById(R.id.locationLayout).performClick();
        Intent map = shadowOf(chat).getNextStartedActivity();
        // The map intent's data holds the pushed coordinates joined by a comma, with the trailing
        // flag left out.
        assertEquals("http://maps.google.com/maps?q=loc:21.4858,39.1925", map.getDataString());
        shadowOf(app).checkActivities(true); // a device without the Maps app
        lastRow(chat).findViewById(R.id.locationLayout).performClick();
        // With activity checks on, no app takes the intent, and the tap has to start nothing
        // rather than fail.
        assertTrue(nothingStarted(chat));
        shadowOf(app).checkActivities(false);

        pushFromShop(703, "", "receipt.png", "", "");
        lastRow(chat).findViewById(R.id.photoImageView).performClick();
        Intent zoom = shadowOf(chat).getNextStartedActivity();
        assertEquals(ZoomedImage.class.getName(), zoom.getComponent().getClassName());
        // The zoom page receives the full URL, built from AppHelper.baseUrl, the chat files path
        // and the pushed name.
        assertEquals(AppHelper.baseUrl + "admin/files/chat/receipt.png", zoom.getStringExtra("image"));
    }

    /** The clip the chat's player is playing, or null. */
    private static DataSource playing(MainPage chat) {
        // Reads the adapter's private mediaPlayer field and reports its data source only while it
        // is playing, so a poll succeeds only when the right clip is actually playing.
        try {
            Field field = ChatAdapter.class.getDeclaredField("mediaPlayer");
            field.setAccessible(true);
            MediaPlayer player = (MediaPlayer) field.get(list(chat).getAdapter());
            return player.isPlaying() ? shadowOf(player).getDataSource() : null;
        } catch (ReflectiveOperationException e) {
            // Turns a reflection failure, such as a renamed field, into a plain test failure.
            throw new AssertionError(e);
        }
    }

    private DataSource clip(String name) {
        // Builds the URL the same way the app does, so equals against the player's data source
        // matches.
        return DataSource.toDataSource(app, Uri.parse(AppHelper.baseUrl + "admin/files/chat/" + name));
    }

    private static void tapPlay(MainPage chat, int position) {
        row(chat, position).findViewById(R.id.playButton).performClick();
    }

    @Test
    public void eachVoiceRowPlaysItsOwnClip() {
        // Players keep to their states as on a device: a call out of turn fails.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        MainPage chat = openChat();
        pushFromShop(711, "", "", "first.mp3", "");
        pushFromShop(712, "", "", "second.mp3", "");
        // The two pushed clips are the last two rows.
        int second = list(chat).getAdapter().getCount() - 1, first = second - 1;
        // The first paused, the second played, then the first tapped again.
        tapPlay(chat, first);
        assertTrue(StartApp.waitFor(() -> clip("first.mp3").equals(playing(chat)), 5000));
        // Taps first, first again to pause, then second; each wait checks which clip the single
        // shared player is playing.
        tapPlay(chat, first);
        tapPlay(chat, second);
        assertTrue(StartApp.waitFor(() -> clip("second.mp3").equals(playing(chat)), 5000));
        tapPlay(chat, first);
        assertTrue(StartApp.waitFor(() -> clip("first.mp3").equals(playing(chat)), 5000));

        // The second tapped, then the first while the second's clip still loads.
        List<Runnable> loading = new ArrayList<>();
        // Loading tasks are held back, so both taps happen while the second clip is still loading;
        // they are then run in their original order.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        tapPlay(chat, second);
        tapPlay(chat, first);
        ShadowPausedAsyncTask.overrideExecutor(null);
        loading.forEach(Runnable::run);
        // The clip tapped last must win, even though the second clip's load finished after the
        // first was tapped.
        assertTrue(StartApp.waitFor(() -> clip("first.mp3").equals(playing(chat)), 5000));
    }

    @Test
    public void leavingStopsTheResendLoopAndTheReceiverAndTheChatOpensAgain() {
        MainPage main = StartApp.launch();
        main.chat(main.findViewById(R.id.chat));
        // The chat page is built through a controller from the started intent, so the test can
        // drive its pause, stop and destroy.
        ActivityController<MainPage> page = Robolectric.buildActivity(MainPage.class, shadowOf(main).getNextStartedActivity()).setup();
        giveName("Mona");
        // The map dialog is opened and cancelled here so the page reopened later can be checked
        // for its own map fragment.
        openMap(page.get()).findViewById(R.id.cancel).performClick();
        sendText(page.get(), "Are you open on Friday?");
        List<Runnable> network = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(network::add);
        // One second on the clock plus an idle lets the resend loop fire once; its network task is
        // held in the list instead of running.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idle(); // the loop sends it
        ShadowPausedAsyncTask.overrideExecutor(null);
        sendText(page.get(), "And on Saturday?");
        leave(page);
        // The held send completes only after the page is destroyed. One request on the server and
        // a stored flag of 1 show that the late answer still marked the message sent.
        network.forEach(Runnable::run); // the server's answer comes after the user has left
        StartApp.settle(3000);
        assertEquals("the closed chat sends no more", 1, StartApp.backend.requests("chat").size());
        assertEquals(List.of(1), stored("Are you open on Friday?"));
        pushFromShop(801, "We open at four", "", "", "");
        // A push that comes after leaving is still stored, once and marked received.
        assertEquals(List.of(1), stored("We open at four"));

        // Again, from the menu entry "Chat with us" (menu type 16).
        page = openFromDrawer(main, "Chat with us");
        MainPage again = page.get();
        assertTrue(top(again) instanceof ChatFragment);
        // The second message, queued while the first was in flight, goes out only from the
        // reopened chat, as the second chat request.
        assertEquals("And on Saturday?", chats(2).get(1).optString("message"));
        assertTrue(StartApp.visibleTexts(list(again)).contains("We open at four"));
        pushFromShop(802, "See you", "", "", "");
        // Exactly one visible row with this text, so the push is added to the list only once.
        assertEquals("shown once", 1, StartApp.visibleTexts(list(again)).stream().filter("See you"::equals).count());
        Dialog map = openMap(again);
        assertNotNull("the map dialog's map is on this page", again.getFragmentManager().findFragmentById(R.id.locationMap));
        map.findViewById(R.id.cancel).performClick();
        sendText(again, "And on Sunday?");
        leave(page);
        StartApp.settle(3000);
        // "And on Sunday?" was sent just before leaving and never reached the server, so the count
        // stays at two.
        assertEquals(2, StartApp.backend.requests("chat").size());
    }

    private static void leave(ActivityController<MainPage> page) {
        // The page's own back button has to finish the activity; the controller calls then end it
        // as the system would.
        page.get().findViewById(R.id.back).performClick();
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy(); // as the system ends a finished activity
    }

    @Test
    public void aFailedSendStaysQueuedAndIsResentUntilTheServerTakesIt() throws Exception {
        MainPage chat = openChat();
        // With the backend stopped, the loop's send fails, the row keeps the waiting icon and the
        // stored flag stays 0.
        StartApp.backend.stop();
        sendText(chat, "Hello?");
        StartApp.settle(3000);
        assertEquals(R.mipmap.clock_icon, deliveredIcon(lastRow(chat)));
        assertTrue(StartApp.waitFor(() -> stored("Hello?").equals(List.of(0)), 3000));
        // The failure also opens the NoConnection page.
        Intent offline = shadowOf(chat).getNextStartedActivity();
        assertNotNull(offline);
        assertEquals(NoConnection.class.getName(), offline.getComponent().getClassName());

        // Once the backend is back, the loop resends the same message without another tap. The
        // icon turns to done, and the single stored row changes to 1 instead of a second row being
        // added.
        StartApp.startBackend(); // the connection is back
        assertEquals("Hello?", chats(1).get(0).optString("message"));
        assertTrue(StartApp.waitFor(() -> deliveredIcon(lastRow(chat)) == R.mipmap.done_icon, 3000));
        assertEquals(List.of(1), stored("Hello?"));
    }
}
