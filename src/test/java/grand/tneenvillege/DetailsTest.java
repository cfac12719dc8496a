/*
 * Robolectric tests for the item details page and the post (event) details page. They cover prices
 * and basket adds up to the stock limit, love and favourite hearts, the link, download, share,
 * location, gallery, zoom, related-items, banner and chat buttons, audio playback and the video
 * player. Each helper launches the app itself and opens one page: openFeaturedPhone from the
 * drawer, openFromHome from the home list, and openNews from the "Latest news" list using the main
 * field. lastDownload reads the last request recorded by the DownloadManager shadow, so download
 * checks see what the app asked for last.
 */
package grand.tneenvillege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import grand.tneenvillege.activities.MainPage;
import grand.tneenvillege.activities.ZoomedImage;
import grand.tneenvillege.adapters.RandomItemAdapter;
import grand.tneenvillege.fragments.BasketFragment;
import grand.tneenvillege.fragments.BranchLocation;
import grand.tneenvillege.fragments.ChatFragment;
import grand.tneenvillege.fragments.EventDetailsFragment;
import grand.tneenvillege.fragments.ItemDetailsFragment;
import grand.tneenvillege.fragments.ItemsFragment;
import grand.tneenvillege.jess.TwoWayGridView;
import grand.tneenvillege.like.LikeButton;
import grand.tneenvillege.models.Product;
import grand.tneenvillege.models.RandomItem;
import host.StartApp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class DetailsTest extends AppTestCase {
    MainPage main;

    /** Opens the drawer's "Featured phone" (Nova 1, with link, file, location and three slides). */
    private MainPage openFeaturedPhone() {
        main = StartApp.launch();
        MainPage page = openFromDrawer(main, "Featured phone").get();
        ItemDetailsFragment details = waitForPage(page, ItemDetailsFragment.class);
        // Waits for the download button because Nova 1 has a file. Its being shown means the
        // details have arrived.
        StartApp.waitFor(() -> details.getView().findViewById(R.id.downloadFile).isShown(), 10000);
        return page;
    }

    /** Taps a product of the home page's list and waits for its page. */
    private MainPage openFromHome(String name) {
        main = StartApp.launch();
        tapItem((ListView) main.findViewById(R.id.fotter_list), Product.class, Product::getName, name);
        // follow returns the activity started from main by the tap, waiting up to 10000 ms.
        MainPage page = (MainPage) StartApp.follow(main, 10000);
        ItemDetailsFragment details = waitForPage(page, ItemDetailsFragment.class);
        // A non-empty title means the item's reply has been shown.
        StartApp.waitFor(() -> text(details.getView(), R.id.title).length() > 0, 10000);
        return page;
    }

    /** The address of the download the app asked DownloadManager for last. */
    private static String lastDownload(Context context) {
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        int count = shadowOf(downloads).getRequestCount();
        // Returns null when nothing was requested, so a check fails on the value rather than on an
        // index out of range.
        return count == 0 ? null : shadowOf(shadowOf(downloads).getRequest(count - 1)).getUri().toString();
    }

    @Test
    public void anItemPageShowsItsPricesAndAddsToTheBasketUntilTheStockRunsOut() {
        MainPage page = openFromHome("Family pack");
        View view = top(page).getView();
        assertEquals("1800.0", text(view, R.id.priceAfter));
        assertEquals("2400.0", text(view, R.id.priceBefore));
        // A discounted item shows both prices: 1800.0 after the discount and 2400.0 before it.
        assertTrue(view.findViewById(R.id.priceBefore).isShown());
        // Three in stock: three adds, each with its success dialog, then the out-of-stock alert.
        for (int i = 1; i <= 3; i++) {
            view.findViewById(R.id.addToBasket).performClick();
            SweetAlertDialog added = (SweetAlertDialog) shownDialog();
            assertEquals(page.getString(R.string.added_to_basket), added.getTitleText());
            // MainPage.itemCountView is static, so it is read through the class. It counts 1, 2, 3
            // as the adds go on.
            assertEquals("" + i, MainPage.itemCountView.getText().toString());
            // Cancel closes the success dialog, so the next shownDialog returns the next dialog.
            tapDialogButton(cn.pedant.SweetAlert.R.id.cancel_button);
        }
        view.findViewById(R.id.addToBasket).performClick();
        SweetAlertDialog alert = (SweetAlertDialog) shownDialog();
        // The fourth add exceeds the stock of three. It shows quantity_failed and the badge stays
        // at 3.
        assertEquals(page.getString(R.string.quantity_failed), alert.getContentText());
        assertEquals("3", MainPage.itemCountView.getText().toString());
        // The basket is kept as comma-terminated lists in "userItems": item id 31 once, with its
        // count 3 at the same place in "itemsCount".
        assertEquals("31,", page.getSharedPreferences("userItems", 0).getString("basketItems", ""));
        assertEquals("3,", page.getSharedPreferences("userItems", 0).getString("itemsCount", ""));
    }

    @Test
    public void anItemWithoutDiscountShowsOnePriceAndGoBasketOpensTheBasket() {
        MainPage page = openFromHome("Gift card");
        View view = top(page).getView();
        assertEquals("200.0", text(view, R.id.priceAfter));
        // With no discount, only the final price is shown.
        assertFalse(view.findViewById(R.id.priceBefore).isShown());
        view.findViewById(R.id.addToBasket).performClick();
        // Confirm on the added dialog opens the basket instead of staying on the item.
        tapDialogButton(cn.pedant.SweetAlert.R.id.confirm_button);
        assertTrue(top(page) instanceof BasketFragment);
    }

    @Test
    public void theLoveHeartLovesAndUnlovesOnTheServerAndTheFavouriteHeartToggles() throws Exception {
        MainPage page = openFromHome("Gift card");
        View view = top(page).getView();
        LikeButton love = view.findViewById(R.id.love);
        assertTrue(love.isShown());
        assertEquals("0", text(view, R.id.lovers_number));
        love.performClick();
        StartApp.waitFor(() -> text(view, R.id.lovers_number).equals("1"), 5000);
        assertTrue(love.isLiked());
        JSONObject sent = StartApp.backend.requests("like").get(0);
        // Each love tap posts a "like" request with the item's post_id (32 for Gift card) and the
        // saved user id. The tap that unloves sends a second request, and the shown count follows
        // the replies.
        assertEquals("32", sent.getString("post_id"));
        assertEquals(page.getSharedPreferences("userSetting", 0).getInt("id", 0), sent.getInt("user_id"));
        love.performClick();
        StartApp.waitFor(() -> text(view, R.id.lovers_number).equals("0"), 5000);
        assertFalse(love.isLiked());
        assertEquals(2, StartApp.backend.requests("like").size());

        // The favourite heart is kept only in the "likes" preference. The test checks no request
        // for it.
        LikeButton favourite = view.findViewById(R.id.like);
        favourite.performClick();
        assertTrue(favourite.isLiked());
        assertTrue(page.getSharedPreferences("userItems", 0).getString("likes", "").contains("32"));
        favourite.performClick();
        assertFalse(favourite.isLiked());
        assertFalse(page.getSharedPreferences("userItems", 0).getString("likes", "").contains("32"));
    }

    @Test
    public void theItemsLinkFileAndLocationButtonsOpenTheirTargets() {
        MainPage page = openFeaturedPhone();
        View view = top(page).getView();
        view.findViewById(R.id.link).performClick();
        Intent link = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The link button opens the item's web address with ACTION_VIEW.
        assertEquals("http://www.company.example/nova-1", link.getDataString());

        view.findViewById(R.id.downloadFile).performClick();
        // The file is downloaded from AppHelper.filesUrl plus "posts/" plus the file name.
        assertEquals(AppHelper.filesUrl + "posts/nova-1-manual.pdf", lastDownload(page));

        view.findViewById(R.id.share).performClick();
        // Share starts a chooser. The text intent sits in its EXTRA_INTENT.
        Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Nova 1\n"));
        // The shared text starts with the title line and holds a link under AppHelper.baseUrl plus
        // "i/".
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(AppHelper.baseUrl + "i/"));

        assertEquals("Available at the Riyadh branch", text(view, R.id.goLocation));
        view.findViewById(R.id.goLocation).performClick();
        Activity map = StartApp.follow(page, 5000);
        assertTrue(map instanceof BranchLocation);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(24.70);
        here.setLongitude(46.60);
        // The last known network location is set on the map activity's LocationManager before
        // showLocation reads it.
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        map.findViewById(R.id.showLocation).performClick();
        StartApp.waitFor(() -> map.findViewById(R.id.detailsLayout).findViewById(R.id.distance).isShown(), 10000);
        // Once a location is known, the distance from it to the branch is shown in km.
        assertTrue(text(map.getWindow().getDecorView(), R.id.distance).contains("km"));
    }

    @Test
    public void aSlideOrGalleryImageOpensZoomedWhichShowsItDownloadsItAndGoesBack() {
        MainPage page = openFeaturedPhone();
        View view = top(page).getView();
        // image_show 1: the first image is the only slide (tapped through its overlay), the others make the gallery.
        ListView gallery = view.findViewById(R.id.gallaryList);
        // Nova 1 has three images. The first is the slide, which leaves two gallery rows.
        assertEquals(2, gallery.getCount());
        // Tapping gallery row 1 opens the zoom screen with that image's full address in the
        // "image" extra.
        gallery.performItemClick(null, 1, 1);
        assertEquals(AppHelper.filesUrl + "posts/nova-1-side.jpg",
                shadowOf(page).getNextStartedActivity().getStringExtra("image"));
        // The slide is opened by tapping the overlay laid over it.
        view.findViewById(R.id.blockLayout).performClick();
        ZoomedImage zoomed = (ZoomedImage) StartApp.follow(page, 5000);
        assertEquals(AppHelper.filesUrl + "posts/nova-1-front.jpg", zoomed.getIntent().getStringExtra("image"));
        // The progress bar goes once the picture has loaded and is shown.
        assertTrue(StartApp.waitFor(() -> !zoomed.findViewById(R.id.progressBar).isShown(), 10000));
        zoomed.findViewById(R.id.download).performClick();
        // The zoom screen's download asks for the same address it shows.
        assertEquals(AppHelper.filesUrl + "posts/nova-1-front.jpg", lastDownload(zoomed));
        zoomed.findViewById(R.id.back).performClick();
        // Back closes the zoom screen instead of starting another one.
        assertTrue(zoomed.isFinishing());
    }

    @Test
    public void relatedItemsTheBannerAndChatOpenTheirPages() throws Exception {
        // Removed before the launch, so the page gets only one banner.
        StartApp.backend.removeBanner(2);
        MainPage page = openFeaturedPhone();
        View view = top(page).getView();
        TwoWayGridView related = view.findViewById(R.id.random_grid);
        Product first = (Product) related.getAdapter().getItem(0);
        related.performItemClick(null, 0, 0);
        Intent relatedPage = shadowOf(page).getNextStartedActivity();
        // The related product's id goes to the new page as typeId in the "bundle" extra.
        assertEquals(first.getId(), relatedPage.getBundleExtra("bundle").getInt("typeId"));

        // The one banner left has no link: it opens its category (Accessories, id 2).
        view.findViewById(R.id.banner).performClick();
        ItemsFragment category = waitForPage(page, ItemsFragment.class);
        assertEquals(2, category.getArguments().getInt("typeId"));
        // Returns from the category to the item page before chat is tapped.
        page.onBackPressed();

        view.findViewById(R.id.chat).performClick();
        MainPage chat = (MainPage) StartApp.follow(page, 5000);
        // pageType 5 opens the chat page. Its arguments mark it as an item chat for product 1.
        assertEquals(5, chat.getIntent().getIntExtra("pageType", 0));
        ChatFragment chatPage = waitForPage(chat, ChatFragment.class);
        assertTrue(chatPage.getArguments().getBoolean("isItem"));
        assertEquals(1, chatPage.getArguments().getInt("productId"));
    }

    @Test
    public void chatTappedBeforeTheItemsReplyOpensForThatItem() {
        main = StartApp.launch();
        AppHelper.baseUrl = "http://127.0.0.1:1/"; // the item's reply never comes
        // The drawer entry is tapped after the address change, so the item's reply never arrives.
        MainPage page = openFromDrawer(main, "Featured phone").get();
        waitForPage(page, ItemDetailsFragment.class).getView().findViewById(R.id.chat).performClick();
        Intent chat;
        do chat = shadowOf(page).getNextStartedActivity(); while (chat.getIntExtra("pageType", 0) != 5); // past NoConnection
        // The chat still carries productId 1, the id of the item the page was opened for.
        assertEquals(1, chat.getBundleExtra("bundle").getInt("productId"));
    }

    @Test
    public void aRecycledRelatedItemRowWithoutPictureDropsThePictureItShowed() {
        main = StartApp.launch();
        RandomItem pictured = new RandomItem(), plain = new RandomItem();
        pictured.setImage("nova-1-front.jpg");
        plain.setImage("");
        // The adapter is built directly with a pictured row and a row with an empty image name.
        // "posts_mid/" is passed as given.
        RandomItemAdapter adapter = new RandomItemAdapter(main, new ArrayList<>(Arrays.asList(pictured, plain)), "posts_mid/");
        View row = adapter.getView(0, null, null);
        ImageView image = row.findViewById(R.id.image);
        Drawable before = image.getDrawable();
        // Waits until loading replaces the first drawable, so that the row really shows a picture.
        assertTrue(StartApp.waitFor(() -> image.getDrawable() != before, 10000));
        Drawable picture = image.getDrawable();
        // Passing the used row back in reuses it for the row without a picture. Its image must no
        // longer be the earlier picture.
        adapter.getView(1, row, null);
        assertNotSame(picture, image.getDrawable());
    }

    /** Opens a post from the drawer's "Latest news" list. */
    private MainPage openNews(String name) {
        MainPage news = openFromDrawer(main, "Latest news").get();
        ItemsFragment list = waitForPage(news, ItemsFragment.class);
        // Waits for more than one row before tapping, so the named post is in the list.
        StartApp.waitFor(() -> ((ListView) list.getView().findViewById(R.id.list)).getCount() > 1, 10000);
        tapItem((ListView) list.getView().findViewById(R.id.list), Product.class, Product::getName, name);
        MainPage page = (MainPage) StartApp.follow(news, 10000);
        EventDetailsFragment post = waitForPage(page, EventDetailsFragment.class);
        // A non-empty title means the post's reply has been shown.
        StartApp.waitFor(() -> text(post.getView(), R.id.title).length() > 0, 10000);
        return page;
    }

    @Test
    public void aPostPageShowsItsGalleryImagesItsBannerOpensItsCategoryAndItsShareHasTheLink() throws Exception {
        StartApp.backend.removeBanner(2);
        main = StartApp.launch();
        MainPage page = openNews("Grand opening in Riyadh");
        View view = top(page).getView();
        assertEquals("Grand opening in Riyadh", text(view, R.id.title));
        ListView gallery = view.findViewById(R.id.gallaryList);
        assertEquals(2, gallery.getCount());
        // The gallery rows hold file names. Tapping one opens its full address under
        // AppHelper.filesUrl plus "posts/".
        assertEquals("opening-hall.jpg", ((TextHolder) gallery.getItemAtPosition(0)).getText());
        gallery.performItemClick(null, 1, 1);
        assertEquals(AppHelper.filesUrl + "posts/opening-gifts.jpg",
                shadowOf(page).getNextStartedActivity().getStringExtra("image"));

        view.findViewById(R.id.share_layout).performClick();
        Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The link stands on its own line, with a newline before and after it.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("\n" + AppHelper.baseUrl + "i/grand-opening\n"));

        view.findViewById(R.id.love).performClick();
        // After the tap the shown count is 2, and the heart is marked liked.
        StartApp.waitFor(() -> text(view, R.id.lovers_number).equals("2"), 5000);
        assertTrue(((LikeButton) view.findViewById(R.id.love)).isLiked());

        view.findViewById(R.id.banner).performClick();
        assertEquals(2, waitForPage(page, ItemsFragment.class).getArguments().getInt("typeId"));
    }

    @Test
    public void anAudioPostPlaysPausesAndStopsWhenLeftAndAVideoPostCuesItsVideo() throws Exception {
        // Every media source reports a duration of 125000 ms, which makes the length 02:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        main = StartApp.launch();
        MainPage page = openFromDrawer(main, "Podcast").get();
        EventDetailsFragment post = waitForPage(page, EventDetailsFragment.class);
        View view = post.getView();
        StartApp.waitFor(() -> view.findViewById(R.id.audioLayout).isShown(), 10000);
        // mediaPlayer is private and is created only after the post's reply, so it is read by
        // reflection and waited for.
        Field field = EventDetailsFragment.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        assertTrue(StartApp.waitFor(() -> {
            try {
                return field.get(post) != null;
            } catch (IllegalAccessException e) {
                return false;
            }
        }, 10000));
        MediaPlayer player = (MediaPlayer) field.get(post);
        // The player is prepared with AppHelper.filesUrl plus "posts/episode-1.mp3".
        assertEquals(DataSource.toDataSource(page, Uri.parse(AppHelper.filesUrl + "posts/episode-1.mp3")),
                shadowOf(player).getDataSource());

        view.findViewById(R.id.play).performClick();
        assertTrue(player.isPlaying());
        // 125000 ms is 2 minutes 5 seconds: "02:05".
        assertEquals("02:05", text(view, R.id.soundLength));
        StartApp.settle(2100);
        // After 2100 ms of playing, the time reads 00:02 and the seek bar is at 2000 or more.
        assertEquals("00:02", text(view, R.id.currentTime));
        assertTrue(((SeekBar) view.findViewById(R.id.seekBar)).getProgress() >= 2000);
        view.findViewById(R.id.play).performClick();
        assertFalse(player.isPlaying());
        Field handlerField = EventDetailsFragment.class.getDeclaredField("handler");
        Field loopField = EventDetailsFragment.class.getDeclaredField("progressRunnable");
        handlerField.setAccessible(true);
        loopField.setAccessible(true);
        Handler handler = (Handler) handlerField.get(post);
        Runnable loop = (Runnable) loopField.get(post);
        // Pausing removes the progress runnable from the handler, so the progress display stops
        // updating while paused.
        assertFalse("no progress polling while paused", handler.hasCallbacks(loop));
        view.findViewById(R.id.play).performClick();
        assertTrue(player.isPlaying());
        // Leaving the page releases the player (END state) and clears the progress callbacks, even
        // while it is playing.
        page.onBackPressed();
        StartApp.settle(500);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(handler.hasCallbacks(loop));

        MainPage video = openNews("Video tour of the shop");
        YouTubePlayerSupportFragment youtube = (YouTubePlayerSupportFragment)
                top(video).getChildFragmentManager().findFragmentById(R.id.youtubeVideo);
        StartApp.waitFor(() -> youtube.getPlayer().isPlaying(), 5000);
        // The video post cues its video id in the YouTube player fragment and shows that fragment.
        assertEquals("M7lc1UVf-VE", youtube.getPlayer().getVideoId());
        assertTrue(top(video).getView().findViewById(R.id.youtubeVideo).isShown());
    }
}
