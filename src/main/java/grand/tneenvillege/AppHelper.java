/*
 * Holds app-wide helpers. It keeps static settings such as language, server URLs and theme colour,
 * and caches the values of the "cacheSetting" preferences store. It shows images through Universal
 * Image Loader, with paths placed under baseUrl. It stores the basket, loves and likes as
 * comma-separated strings in the "userItems" preferences, saves chat messages, opens fragments by
 * menu page type, and offers small text and device utilities. The basket methods share three
 * parallel lists (basketItems, itemsCount, basketComments) matched by index, and every basket
 * write rebuilds them together so their positions stay aligned. The static fields are process-wide
 * state that other screens read and write.
 */
package grand.tneenvillege;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import grand.tneenvillege.activities.MainPage;
import cn.pedant.SweetAlert.SweetAlertDialog;
import grand.tneenvillege.fragments.BasketFragment;
import grand.tneenvillege.fragments.FavouritesFragment;
import grand.tneenvillege.fragments.BranchesTabsFragment;
import grand.tneenvillege.fragments.ChatFragment;
import grand.tneenvillege.fragments.EventDetailsFragment;
import grand.tneenvillege.fragments.FaqFragment;
import grand.tneenvillege.fragments.FormDetailsFragment;
import grand.tneenvillege.fragments.HomeFragment;
import grand.tneenvillege.fragments.ItemDetailsFragment;
import grand.tneenvillege.fragments.ItemsFragment;
import grand.tneenvillege.fragments.NotificationsFragment;
import grand.tneenvillege.fragments.OrdersFragment;
import grand.tneenvillege.fragments.PartnersFragment;
import grand.tneenvillege.fragments.SaidAboutFragment;
import grand.tneenvillege.fragments.UpdateProfileFragment;
import grand.tneenvillege.fragments.SearchFragment;
import grand.tneenvillege.fragments.SocialMediaFragment;
import grand.tneenvillege.fragments.TeamsFragment;
import grand.tneenvillege.models.Banner;
import grand.tneenvillege.models.ChatMessage;
import grand.tneenvillege.models.MenuEntry;
import grand.tneenvillege.models.Product;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AppHelper {
    /**
     * Both are filled by the constructor and read by showImage only, so showImage must be called
     * on a constructed instance.
     */
    com.nostra13.universalimageloader.core.ImageLoader imageLoader;
    com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
    /**
     * Nothing in this class reads these three flags.
     */
    public static Boolean flagM;
    public static boolean mainPageActive;
    public static Boolean isChatInForeground;
    public static String language = "ar";
    public static String locale = "ar";
    public static String currency = "ر.س";
    public static String baseUrl = "http://shop-backend.example/";
    /**
     * Computed once, when the class initialises, from the first value of baseUrl. Assigning
     * baseUrl later does not change it, while the image methods below build their URLs from the
     * current baseUrl on each call.
     */
    public static String filesUrl = baseUrl + "admin/files/";
    public static String pickedLocation = "";
    public static String themeColor = "#2b3175";
    public static Boolean locationDialogNeedsSetup=false;
    public static MenuEntry[] menuItems = null;
    public static ArrayList<Banner> banners;
    /**
     * Starts as null and works as a lazy cache. It shares its name with the method below, which
     * fills it.
     */
    public static HashMap<String, String> loadCacheSettings;

    /**
     * Replaces any earlier map with a fresh copy of every entry in the "cacheSetting" store. Each
     * value is turned into its toString form, so a stored int 5 becomes "5" and a boolean becomes
     * "true" or "false".
     */
    public static void loadCacheSettings(Context ctx) {

        loadCacheSettings = new HashMap<String, String>();

        SharedPreferences sharedPreferences = ctx.getSharedPreferences("cacheSetting", Context.MODE_PRIVATE);

        Map<String, ?> prefsMap = sharedPreferences.getAll();

        for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
            loadCacheSettings.put(entry.getKey().toString(), entry.getValue().toString());
        }

    }

    /**
     * Loads the map on the first call only. Later calls reuse that snapshot, so preference changes
     * are not seen until loadCacheSettings runs again. An unknown tag returns null.
     */
    public static String getCachedSetting(Context ctx, String tag) {
        if (loadCacheSettings == null)
            loadCacheSettings(ctx);
        return loadCacheSettings.get(tag);
    }

    /**
     * A resource id of 0 means no placeholder image is shown while loading, for an empty URI or on
     * failure. Images are cached in memory and on disk. getInstance returns the library's shared
     * singleton, which the library expects to be initialised with a configuration before it
     * displays anything.
     */
    public AppHelper() {
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder;
        builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();

        builder.showImageForEmptyUri(0);
        builder.showImageOnLoading(0);
        builder.showImageOnFail(0);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);

        displayOptions = builder.build();

        imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    }

    /**
     * Adds baseUrl + "admin/" in front of the given path, so "files/a.png" becomes baseUrl +
     * "admin/files/a.png". It builds its own options on each call, with the same settings as the
     * constructor.
     */
    public void showAdminImage(Context mContext, ImageView imageView, String url) {
        url = AppHelper.baseUrl + "admin/" + url;

        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder;
        builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();

        com.nostra13.universalimageloader.core.DisplayImageOptions options;

        builder.showImageForEmptyUri(0);
        builder.showImageOnLoading(0);
        builder.showImageOnFail(0);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);

        options = builder.build();

        // the configuration is built but never applied to the loader
        com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder configBuilder;

        configBuilder = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(mContext.getApplicationContext());
        configBuilder.threadPriority(3);
        configBuilder.denyCacheImageMultipleSizesInMemory();

        com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator fileNameGenerator = new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator();

        configBuilder.diskCacheFileNameGenerator(fileNameGenerator);
        configBuilder.tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.LIFO);
        configBuilder.build();

        // displayImage loads the image asynchronously and puts it into imageView when it is ready.
        com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

        loader.displayImage(url, imageView, options);
    }

    public void downloadFile(Context context, String url) {
        File myDir = new File(Environment.getExternalStorageDirectory() + "/Download");
        if (!myDir.exists()) {
            myDir.mkdirs();
        }
        DownloadManager mManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri downloadUri = Uri.parse(url);
        DownloadManager.Request mRequest = new DownloadManager.Request(downloadUri);
        String str = url;
        File downloadFile = new File(str);
        mRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false).setTitle(context.getResources().getString(R.string.download))
                .setDescription("Download File.")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadFile.getName());
        // The id returned by enqueue is not kept, so this helper cannot track the download later.
        mManager.enqueue(mRequest);
    }

    /**
     * Adds baseUrl + "admin/files/" in front of the path and uses the options built in the
     * constructor.
     */
    public void showImage(Context mContext, ImageView imageView, String url) {
        url = baseUrl + "admin/files/" + url;

        imageLoader.displayImage(url, imageView, displayOptions);
    }

    /**
     * Uses the URL exactly as given, with no baseUrl prefix. The caller supplies the display
     * options.
     */
    public void showImageWithOptions(Context mContext, ImageView imageView, String url,
                                     com.nostra13.universalimageloader.core.DisplayImageOptions mDisplayImageOptions) {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, imageView, mDisplayImageOptions);
    }

    /**
     * Static, so it builds its own options instead of using the instance fields.
     * RoundedBitmapDisplayer clips the image corners to cornerRadius pixels. The other settings
     * match showImage.
     */
    public static void showRoundedImage(Context mContext, ImageView imageView, String url, int cornerRadius) {
        url = AppHelper.baseUrl + "admin/files/" + url;

        com.nostra13.universalimageloader.core.DisplayImageOptions options;

        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();

        builder.displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(cornerRadius));
        builder.showImageForEmptyUri(0);
        builder.showImageOnLoading(0);
        builder.showImageOnFail(0);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);

        options = builder.build();

        // the configuration is built but never applied to the loader
        com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder configBuilder;
        configBuilder = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(mContext.getApplicationContext());
        configBuilder.threadPriority(3);
        configBuilder.denyCacheImageMultipleSizesInMemory();

        com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator fileNameGenerator = new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator();

        configBuilder.diskCacheFileNameGenerator(fileNameGenerator);
        configBuilder.tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.LIFO);
        configBuilder.build();

        com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

        imageLoader.displayImage(url, imageView, options);
    }

    /**
     * Reads the "loves" list and splits it on commas; split drops the trailing empty piece. For
     * example, "3,7," becomes ["3","7"], so "7" returns true. When the key is absent the default
     * "999999" applies, so the result is false unless id is "999999".
     */
    public Boolean isLoved(Context context, String id) {
        SharedPreferences shared = context.getSharedPreferences("userItems", Context.MODE_PRIVATE);

        String loves = shared.getString("loves", "999999");

        String loves2[] = loves.split("\\,");

        return Arrays.asList(loves2).contains(id);
    }

    /**
     * Same lookup as isLoved, but on the "likes" key.
     */
    public Boolean isLiked(Context context, String id) {
        SharedPreferences shared = context.getSharedPreferences("userItems", Context.MODE_PRIVATE);

        String likes = shared.getString("likes", "999999");

        String likes2[] = likes.split("\\,");

        return Arrays.asList(likes2).contains(id);
    }

    /**
     * Adds one unit of an item to the basket. Example: items "4,9,", counts "1,2,", comments
     * "null,null,". Adding "9" gives counts "1,3,"; adding "5" instead gives "4,9,5,", "1,2,1,"
     * and "null,null,null,".
     */
    public void addToBasket(Context context, String itemId) {

        SharedPreferences shared = context.getSharedPreferences("userItems", Context.MODE_PRIVATE);

        String items = "";
        String basketItems = shared.getString("basketItems", "");
        String counter = shared.getString("itemsCount", "");
        String comments = shared.getString("basketComments", "");
        String basketItems2[] = basketItems.split("\\,");
        String comment2[] = comments.split("\\,");

        if (Arrays.asList(basketItems2).contains(itemId)) {
            String counter2[] = counter.split("\\,");

            for (int i = 0; i < basketItems2.length; i++) {
                if (basketItems2[i].equals(itemId)) {
                    // Relies on itemsCount having an entry at the same index as the matching item.
                    counter2[i] = "" + (Integer.parseInt(counter2[i]) + 1);

                    break;
                }
            }

            counter = "";
            comments = "";
            // Rebuilds all three strings from the arrays, with a trailing comma after each entry,
            // so later appends can simply concatenate.
            for (int i = 0; i < basketItems2.length; i++) {
                items += basketItems2[i] + ",";
                counter += counter2[i] + ",";
                // Missing comment entries are filled with "null", so the comments list ends with
                // as many entries as the items list.
                comments += (comment2.length > i ? comment2[i] : "null") + ",";
            }
        } else {

            // A new item goes to the end of all three lists with count 1 and the comment "null".
            // Plain concatenation works because every write in this class ends each list with a
            // comma.
            items = basketItems + itemId + ",";
            counter = counter + "1,";
            comments += "null,";

        }

        SharedPreferences.Editor editor2 = context.getSharedPreferences("userItems", Context.MODE_PRIVATE).edit();

        editor2.putString("basketItems", items);
        editor2.putString("itemsCount", counter);
        editor2.putString("basketComments", comments);
        // commit writes synchronously, so a read straight after this call sees the new lists.
        editor2.commit();

    }

    /**
     * Replaces the comment of the first matching item and rewrites only the item and comment
     * lists; counts are left as they are. If the item is absent, the comments are only padded with
     * "null" up to the item count.
     */
    public void updateBasketComment(Context context, String itemId, String comment) {

        SharedPreferences shared = context.getSharedPreferences("userItems", Context.MODE_PRIVATE);

        String items = "";
        String basketItems = shared.getString("basketItems", "");
        String comments = shared.getString("basketComments", "");
        String basketItems2[] = basketItems.split("\\,");
        String comment2[] = comments.split("\\,");

        for (int i = 0; i < basketItems2.length; i++) {
            if (basketItems2[i].equals(itemId)) {
                // A comma would split the stored list; its look-alike U+201A takes its place.
                comment2[i] = comment.replace(",", "\u201A");

                break;
            }
        }

        comments = "";
        for (int i = 0; i < basketItems2.length; i++) {
            items += basketItems2[i] + ",";
            comments += (comment2.length > i ? comment2[i] : "null") + ",";
        }

        SharedPreferences.Editor editor2 = context.getSharedPreferences("userItems", Context.MODE_PRIVATE).edit();

        editor2.putString("basketItems", items);
        editor2.putString("basketComments", comments);
        editor2.commit();

    }

    /**
     * Lowers the count of the first matching item by one with no lower limit, so a count can reach
     * 0 or go below it. Taking an item out of the lists is left to removeFromBasket.
     */
    public void decrementBasketItem(Context context, String itemId) {

        SharedPreferences shared = context.getSharedPreferences("userItems", Context.MODE_PRIVATE);

        String items = "";
        String basketItems = shared.getString("basketItems", "");
        String counter = shared.getString("itemsCount", "");
        String comments = shared.getString("basketComments", "");
        String basketItems2[] = basketItems.split("\\,");
        String comment2[] = comments.split("\\,");
        String counter2[] = counter.split("\\,");

        for (int i = 0; i < basketItems2.length; i++) {
            if (basketItems2[i].equals(itemId)) {
                counter2[i] = "" + (Integer.parseInt(counter2[i]) - 1);

                break;
            }
        }

        counter = "";
        comments = "";
        for (int i = 0; i < basketItems2.length; i++) {
            items += basketItems2[i] + ",";
            counter += counter2[i] + ",";
            comments += (comment2.length > i ? comment2[i] : "null") + ",";
        }
        SharedPreferences.Editor editor2 = context.getSharedPreferences("userItems", Context.MODE_PRIVATE).edit();

        editor2.putString("basketItems", items);
        editor2.putString("itemsCount", counter);
        editor2.putString("basketComments", comments);
        editor2.commit();

    }

    /**
     * Rebuilds the three lists and skips every index whose id equals itemId. Example: "4,9,5,"
     * with counts "1,3,1," becomes "4,5," and "1,1," after removing "9". Removing the last item
     * leaves empty strings.
     */
    public void removeFromBasket(Context context, String itemId) {

        SharedPreferences shared = context.getSharedPreferences("userItems", Context.MODE_PRIVATE);

        String items = "";
        String basketItems = shared.getString("basketItems", "");
        String comments = shared.getString("basketComments", "");
        String counter = shared.getString("itemsCount", "");
        String basketItems2[] = basketItems.split("\\,");
        String counter2[] = counter.split("\\,");
        String comments2[] = comments.split("\\,");
        comments = "";
        counter = "";

        for (int i = 0; i < basketItems2.length; i++) {

            if (!basketItems2[i].equals(itemId)) {
                items += basketItems2[i] + ",";
                counter += counter2[i] + ",";
                comments += (comments2.length > i ? comments2[i] : "null") + ",";
            }
        }

        SharedPreferences.Editor editor2 = context.getSharedPreferences("userItems", Context.MODE_PRIVATE).edit();

        editor2.putString("basketItems", items);
        editor2.putString("itemsCount", counter);
        editor2.putString("basketComments", comments);
        editor2.commit();

    }

    /**
     * Works out the screen diagonal in inches from pixels divided by dpi on each axis. Example:
     * 1080x1920 at 420 dpi gives 2.57 by 4.57 inches, a diagonal of about 5.24, so the result is
     * false. The context must be an Activity because of the cast.
     */
    public static boolean isTablet(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        float screenHeight = dm.heightPixels / dm.ydpi;
        float screenWidth = dm.widthPixels / dm.xdpi;
        double size = Math.sqrt(screenWidth * screenWidth + screenHeight * screenHeight);

        return (size >= 6.5);
    }

    /**
     * Returns the ANDROID_ID secure setting. The lint suppression covers reading this
     * hardware-style identifier.
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(Activity act) {

        String deviceId = Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID);
        TelephonyManager manager = (TelephonyManager) act.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

        return deviceId;
    }

    /**
     * text1 is the title, text2 the body and buttonText the confirm label. type is passed straight
     * to SweetAlertDialog as its dialog type.
     */
    public void showAlertDialog(Context context, String text1, String text2, String buttonText, int type) {
        SweetAlertDialog pDialog = new SweetAlertDialog(context, type);
        pDialog.setContentText(text2);
        pDialog.setTitleText(text1);
        pDialog.setConfirmText(buttonText);
        pDialog.show();
    }

    /**
     * flagOut reports whether the item is loved now. When true, every copy of itemId is removed
     * from "loves" and the method returns false. Otherwise itemId is appended and it returns true,
     * so the result is the new state. Example: "3,7," with "7" removed becomes "3,".
     */
    public Boolean toggleLove(Context context, Boolean flagOut, String itemId) {

        SharedPreferences shared = context.getSharedPreferences("userItems", Context.MODE_PRIVATE);

        String items = "";
        String loves = shared.getString("loves", "");

        if (flagOut) {

            String loves2[] = loves.split("\\,");

            for (int i = 0; i < loves2.length; i++) {

                if (!loves2[i].equals(itemId)) {
                    items += loves2[i] + ",";
                }
            }

            SharedPreferences.Editor editor2 = shared.edit();

            editor2.putString("loves", items);
            editor2.commit();
            return false;
        } else {

            // Appends without first checking for an existing entry; the removal branch drops every
            // copy.
            items += loves + itemId + ",";

            SharedPreferences.Editor editor2 = shared.edit();

            editor2.putString("loves", items);
            editor2.commit();
            return true;
        }

    }

    /**
     * Same toggle as toggleLove, applied to the "likes" key.
     */
    public Boolean toggleLike(Context context, Boolean flagOut, String itemId) {

        SharedPreferences shared = context.getSharedPreferences("userItems", Context.MODE_PRIVATE);

        String items = "";
        String loves = shared.getString("likes", "");

        if (flagOut) {

            String loves2[] = loves.split("\\,");

            for (int i = 0; i < loves2.length; i++) {

                if (!loves2[i].equals(itemId)) {
                    items += loves2[i] + ",";
                }
            }

            SharedPreferences.Editor editor2 = shared.edit();

            editor2.putString("likes", items);
            editor2.commit();
            return false;
        } else {

            items += loves + itemId + ",";

            SharedPreferences.Editor editor2 = shared.edit();

            editor2.putString("likes", items);
            editor2.commit();
            return true;
        }

    }

    /**
     * Stamps the message with the current local time in "hh:mm aa" form, for example "03:07 PM",
     * which changes m itself. It then maps each field to a column of the "chat" table and returns
     * the result of db.insert narrowed to int.
     */
    public int saveChatMessage(ChatMessage m, int sent, ChatDatabase db) {

        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
        String timeString = sdf.format(new Date());

        m.setCreatedTime(timeString);

        ContentValues values = new ContentValues();

        values.put("message", m.getMessage());
        values.put("voice", m.getVoice());
        values.put("image", m.getImage());
        values.put("location", m.getLocation());
        values.put("sender_id", m.getSenderId());
        values.put("receiver_id", m.getReceiverId());

        values.put("local_image_path", m.getLocalImagePath());
        values.put("local_voice_path", m.getLocalVoicePath());

        // sent is stored exactly as passed; this method does not read it.
        values.put("sent", sent);
        values.put("created_time", m.getCreatedTime());

        // The temporary image is stored as the bytes of its stream, or as an explicit SQL NULL
        // when there is none.
        if (m.getTempImage() != null)
            values.put("temp_image", m.getTempImage().getStream().toByteArray());
        else
            values.put("temp_image", (byte[]) null);

        return (int) db.insert("chat", values);
    }

    /**
     * Opens a screen by the menu entry's page type. Types 1 and 5 both open EventDetailsFragment.
     * Types 6 and 13 open ItemDetailsFragment, and only 6 sets haveBasket. Types 21, 22, 23 and 25
     * run their own transactions, and the rest share the generic path at the end. Any other type
     * opens nothing, but the title has already been changed.
     */
    public void openCategory(MenuEntry menu, Context context) {

        Fragment rr = null;

        int pageType = menu.getPageType();
        Bundle bundle = new Bundle();

        // Every fragment that receives this bundle gets typeId and styleType from the menu entry.
        bundle.putInt("typeId", menu.getTypeId());
        bundle.putInt("styleType", menu.getStyleType());
        MainPage.titleView.setText(menu.getTitle());

        if (pageType == 1) {
            rr = new EventDetailsFragment();
        } else if (pageType == 2) {
            rr = new PartnersFragment();
        } else if (pageType == 3) {
            rr = new TeamsFragment();
        } else if (pageType == 4) {
            rr = new ItemsFragment();
        } else if (pageType == 5) {
            rr = new EventDetailsFragment();
        } else if (pageType == 6) {
            rr = new ItemDetailsFragment();
            bundle.putBoolean("haveBasket", true);
        } else if (pageType == 7) {
            rr = new FaqFragment();
        } else if (pageType == 13) {
            rr = new ItemDetailsFragment();
        } else if (pageType == 9) {
            rr = new BranchesTabsFragment();
        } else if (pageType == 10) {
            rr = new NotificationsFragment();
        } else if (pageType == 12) {
            rr = new SocialMediaFragment();
        } else if (pageType == 8) {
            rr = new FormDetailsFragment();
        } else if (pageType == 15) {
            rr = new SearchFragment();
        } else if (pageType == 16) {
            rr = new ChatFragment();
        } else if (pageType == 17) {
            rr = new OrdersFragment();
        } else if (pageType == 20) {
            rr = new SaidAboutFragment();
        } else if (pageType == 21) {
            FragmentTransaction ft = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();

            // The basket alone uses replace, which removes the fragments now in the container. The
            // other branches use add, which stacks the new fragment on top.
            ft.replace(R.id.frame_container, new BasketFragment());
            ft.addToBackStack(context.getResources().getString(R.string.basket) + ",30bs14");
            ft.commit();
            MainPage.titleView.setText(context.getResources().getString(R.string.basket));
        } else if (pageType == 22) {
            FragmentTransaction ft = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();

            ft.add(R.id.frame_container, new FavouritesFragment());
            ft.addToBackStack(context.getResources().getString(R.string.favourite) + ",20fv04");
            ft.commit();
        } else if (pageType == 23) {
            FragmentTransaction ft = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();

            ft.add(R.id.frame_container, new HomeFragment());
            ft.addToBackStack(context.getResources().getString(R.string.main_page) + ",mm67mp11pp");
            ft.commit();
        } else if (pageType == 25) {
            FragmentTransaction ft = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
            // The profile screen gets the shared bundle with update set to true.
            Fragment register = new UpdateProfileFragment();
            bundle.putBoolean("update", true);
            register.setArguments(bundle);

            ft.add(R.id.frame_container, register);
            ft.addToBackStack("update");
            ft.commit();
        }
        // rr is non-null only for the page types that chose a fragment above. The back-stack name
        // joins the title and "m" plus the menu id.
        if (rr != null) {
            rr.setArguments(bundle);
            FragmentTransaction ft = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();

            ft.add(R.id.frame_container, rr);
            ft.addToBackStack(menu.getTitle() + ",m" + menu.getId());
            ft.commit();
            MainPage.titleView.setText(menu.getTitle());
        }

    }

    /**
     * Scales the HSV value (brightness) by a fixed 0.8 and keeps hue and saturation. Example: a
     * value of 1.0 becomes 0.8.
     */
    public static int darkenColor(int color, float fraction) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = hsv[2] * 0.8f;
        color = Color.HSVToColor(hsv);
        return color;
    }

    /**
     * Caps text at 600 characters on tablets and 200 otherwise; shorter strings come back whole. a
     * must be an Activity, as isTablet requires.
     */
    public static String truncateText(String s, Context a) {

        if (isTablet(a))
            return s.substring(0, s.length() <= 600 ? s.length() : 600);
        else
            return s.substring(0, s.length() <= 200 ? s.length() : 200);
    }

    public String generateRandomString() {
        String s = "";

        Random x = new Random();

        // nextInt(2) returns 0 or 1, so the length is 5 or 6.
        int sizeChar = x.nextInt(2) + 5;

        char[] charsArray = "qwertyuiopasdfghjklzxcvbnm1234567890".toCharArray();

        // picks from the first 35 characters only
        for (int i = 0; i < sizeChar; i++) {
            s += charsArray[x.nextInt(35)];
        }

        return s;
    }

    /**
     * Shows the register prompt with an empty title, an OK button and dialog type 0.
     */
    public void showRegisterAlert(Context a) {

        showAlertDialog(a, "", a.getResources().getString(R.string.you_need_to_register),

                a.getResources().getString(R.string.ok), 0);
    }

    /**
     * Opens MainPage for a product. The first pageType extra is overwritten right away: it becomes
     * 1 when the product's page type is 1, and 2 otherwise. The product fields go into a bundle
     * sent under "bundle".
     */
    public void openItemPage(Context context, Product p) {
        Intent intent = new Intent(context, MainPage.class);
        intent.putExtra("pageType", 1);
        intent.putExtra("goPage", true);
        if (p.getPageType() == 1) {
            intent.putExtra("pageType", 1);
        } else {
            intent.putExtra("pageType", 2);
        }

        Bundle bundle = new Bundle();
        bundle.putInt("id", p.getId());
        bundle.putString("details", p.getDetails());
        bundle.putInt("categoryId", p.getCategoryId());
        bundle.putInt("sold", p.getSold());
        bundle.putDouble("priceBefore", p.getPriceBefore());
        bundle.putDouble("priceAfter", p.getPriceAfter());

        bundle.putString("title", p.getTitle());
        bundle.putString("image", p.getImage());
        bundle.putString("url", p.getUrl());
        bundle.putBoolean("iLike", p.isLiked());
        bundle.putBoolean("cached", true);

        bundle.putInt("typeId", p.getId());
        bundle.putInt("loversNumber", p.getLoversNumber());
        bundle.putInt("commentsNumber", p.getCommentsNumber());
        // Passes the current activity's "menue" extra on, so the new MainPage receives the same
        // menu.
        intent.putExtra("menue", ((Activity) context).getIntent().getSerializableExtra("menue"));

        intent.putExtra("bundle", bundle);
        bundle.putString("comments_active", p.getCommentsActive());
        bundle.putString("likes_active", p.getLikesActive());
        context.startActivity(intent);
    }

    /**
     * Turns Arabic-Indic digits into ASCII digits and the Arabic decimal separator into ".", so
     * "١٢٫٥" becomes "12.5". replaceAll takes regexes, but none of these characters is special in
     * a regex.
     */
    public static String convertArabicDigits(String digits) {
        return digits.replaceAll("١", "1").replaceAll("٢", "2")
                .replaceAll("٣", "3").replaceAll("٤", "4")
                .replaceAll("٥", "5").replaceAll("٦", "6")
                .replaceAll("٧", "7").replaceAll("٨", "8")
                .replaceAll("٩", "9").replaceAll("٠", "0").replaceAll("٫", ".");
    }
}
