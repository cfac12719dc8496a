/*
 * Turns incoming push messages into notifications, chat updates or both, depending on the
 * notification_type string in the data bundle. Type "22" notifies only when the bundle's user_id
 * matches the id saved in the userSetting preferences. Type "2" is a chat message: it is
 * acknowledged to the server, broadcast in-app, saved through ChatDatabase, and notified unless
 * the chat screen is showing. Any other type gets a notification whose big picture is downloaded
 * first. Each notification opens MainPage when AppHelper.loadCacheSettings is set and SplashScreen
 * otherwise, carrying the push bundle.
 */
package grand.tneenvillege;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import com.google.android.gms.gcm.GcmListenerService;

import grand.tneenvillege.activities.MainPage;
import grand.tneenvillege.activities.SplashScreen;
import grand.tneenvillege.fragments.ChatFragment;
import grand.tneenvillege.models.ChatMessage;
import grand.tneenvillege.network.JsonRequestTask;
import grand.tneenvillege.network.ServiceResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends GcmListenerService {

    NotificationManager notificationManager;
    ChatDatabase helper;
    SharedPreferences preferences;
    /**
     * Request code for activity PendingIntents; bumping it per notification keeps each one
     * distinct, so FLAG_UPDATE_CURRENT does not overwrite an earlier notification's extras. Being
     * static, it keeps counting across service instances in the process.
     */
    public static int requestCounter = 0;
    /**
     * Notification id passed to notify; postNotification post-increments it, so each post shows as
     * a separate notification instead of replacing the last.
     */
    public static int notificationCounter = 0;

    /**
     * Static and shared; handleChatMessage replaces its text with the newest message each time.
     */
    static NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
    String lastMessage = "";

    /**
     * Sets the static JsonRequestTask.SERVICE_URL before any message arrives, so reportArrival's
     * request targets baseUrl + web_service/go.php; the value is global to JsonRequestTask.
     */
    public GcmIntentService() {
        JsonRequestTask.SERVICE_URL = AppHelper.baseUrl + "web_service/go.php";
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {

        // Created for each message; storeMessage reads this field, so it has to be set before the
        // chat branch runs.
        helper = new ChatDatabase(this);
        if (data.getString("notification_type").equals("22")) {
            preferences = getSharedPreferences("userSetting", MODE_PRIVATE);
            try {
                // The saved id defaults to 0. A missing or non-numeric user_id throws inside the
                // try and is swallowed, so nothing is shown. Example: saved id 42 with user_id
                // "42" notifies; "41" does nothing.
                if (preferences.getInt("id", 0) == Integer
                        .parseInt(data.getString("user_id"))) {
                    showActivatedNotification(data);
                }
            } catch (Exception ex) {
                ex.getStackTrace();
            }
        } else if (!data.getString("notification_type").equals("2")) {
            Log.e("Error", "Testing");
            showNotification(data);
            onOtherNotification(data);
        } else if (data.getString("notification_type").equals("2")) {
            reportArrival(data.getString("message_id"),
                    data.getString("sender_id"));
            handleChatMessage(data);
        }
    }

    public void showNotification(Bundle bundle) {
        Intent activityIntent = null;
        if (AppHelper.loadCacheSettings != null) {
            activityIntent = new Intent(this, MainPage.class);
        } else {
            activityIntent = new Intent(this, SplashScreen.class);
        }
        activityIntent.putExtra("bundle", bundle);
        activityIntent.putExtra("hasBundle", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCounter++,
                activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "channel-01" )
                        .setContentIntent(pendingIntent)
                        .setContentTitle(bundle.getString("title"))
                        .setContentText(bundle.getString("details"))
                        .setContentInfo("By appmaker.example")
                        .setTicker("")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Configures the shared ImageLoader singleton with the application context on every call,
        // before loading.
        com.nostra13.universalimageloader.core.ImageLoaderConfiguration imageLoaderConfiguration = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(
                getApplicationContext()).build();
        com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        imageLoader.init(imageLoaderConfiguration);

        String imageurl;
        // target_id "0" selects the notifications folder and any other value selects posts.
        // Example: image "a.png" with target_id "0" loads filesUrl + notifications/a.png.
        if (bundle.getString("target_id").equals("0")) {
            imageurl = AppHelper.filesUrl + "notifications/";
        } else {
            imageurl = AppHelper.filesUrl + "posts/";
        }

        // The load is asynchronous, so posting happens in the listener: with the big picture on
        // success, and as plain text on cancel or failure, so the notification still appears.
        imageLoader.loadImage(imageurl + bundle.getString("image"),
                new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                    Bitmap loadedImage) {
                        NotificationCompat.BigPictureStyle bp = new NotificationCompat.BigPictureStyle();
                        bp.setBigContentTitle("");
                        bp.bigPicture(loadedImage);
                        bp.setBigContentTitle(bundle.getString("title"));
                        bp.setSummaryText("");
                        mBuilder.setStyle(bp);
                        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                        postNotification(mBuilder);

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                        postNotification(mBuilder);
                        super.onLoadingCancelled(imageUri, view);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri,
                                                 View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

                        postNotification(mBuilder);
                        super.onLoadingFailed(imageUri, view, failReason);
                    }
                });
    }

    /**
     * Title and text come from fixed resource strings; the bundle is only forwarded to the
     * activity.
     */
    public void showActivatedNotification(Bundle bundle) {
        Intent activityIntent = null;
        if (AppHelper.loadCacheSettings != null) {
            activityIntent = new Intent(this, MainPage.class);
        } else {
            activityIntent = new Intent(this, SplashScreen.class);
        }
        activityIntent.putExtra("bundle", bundle);
        activityIntent.putExtra("hasBundle", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCounter++,
                activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "channel-01" )
                .setContentIntent(pendingIntent)
                .setContentTitle(getResources().getString(R.string.active_user))
                .setContentText(
                        getResources().getString(R.string.activited))
                .setTicker("")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        postNotification(mBuilder);
    }

    public void onOtherNotification(Bundle data) {

    }

    /**
     * Order matters: the ids become ints before the broadcast and the saved message read them with
     * getInt. The bundle is relabelled after the broadcast but before it is attached to the
     * activity intent.
     */
    public void handleChatMessage(Bundle data) {

        notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Log.e("Chat_Response", data.toString());
        Intent intent = new Intent("messageIntent");

        requestCounter++;
        // Counters advance on every chat message even without a notification. Starting from
        // notificationCounter 0, a shown chat notification leaves it at 3: this line,
        // postNotification's post-increment, and the increment after posting.
        notificationCounter++;

        // putInt replaces the string under the same key, so later getInt calls succeed; a
        // non-numeric id throws NumberFormatException out of this method.
        data.putInt("sender_id", Integer.parseInt(data.getString("sender_id")));
        data.putInt("receiver_id", Integer.parseInt(data.getString("receiver_id")));
        intent.putExtra("message", data.getString("message"));
        intent.putExtra("voice", data.getString("voice"));
        intent.putExtra("image", data.getString("image"));
        intent.putExtra("profile_image", data.getString("profile_image"));
        intent.putExtra("location", data.getString("location"));
        intent.putExtra("name", data.getString("name"));
        intent.putExtra("sender_id", data.getInt("sender_id"));
        intent.putExtra("receiver_id", data.getInt("receiver_id"));
        intent.putExtra("google_id", data.getString("google_id"));
        intent.putExtra("type", 0);
        // Broadcast on the messageIntent action for in-app receivers, whether or not a
        // notification follows.
        getApplicationContext().sendBroadcast(intent);

        Intent activityIntent = null;


        if (AppHelper.loadCacheSettings != null) {
            activityIntent = new Intent(
                    this,
                    MainPage.class);
        } else {
            activityIntent = new Intent(
                    this,
                    SplashScreen.class);
        }

        // The activity receives notification_type "25" and type 0 in place of the original "2".
        data.putInt("type",0);
        data.putString("notification_type","25");

        activityIntent.putExtra("bundle", data);
        activityIntent.putExtra("hasBundle", true);

        ChatMessage messageFrom = new ChatMessage();
        messageFrom.setImageHolder(null);

        preferences = getSharedPreferences("userSetting", MODE_PRIVATE);

        messageFrom.setMessage(data.getString("message"));
        messageFrom.setReceived(true);
        messageFrom.setImage(data.getString("image"));
        messageFrom.setDate("");
        messageFrom.setVoice(data.getString("voice"));
        messageFrom.setSenderId(data.getInt("sender_id"));
        // The local user is the receiver, falling back to 0 when no id is saved.
        messageFrom.setReceiverId(preferences.getInt("id", 0));
        messageFrom.setLocation(data.getString("location"));
        messageFrom.setSeen(false);
        // Saved before the visibility check, so the message is stored even while the chat screen
        // is open.
        storeMessage(messageFrom);

        // While ChatFragment reports the chat as visible, no system notification is posted and the
        // broadcast is the only signal.
        if (ChatFragment.isChatVisible == false) {
            lastMessage =  data.getString("message");

            NotificationManager mNotifyMgr =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Fixed request code 50 with FLAG_UPDATE_CURRENT: all chat notifications share one
            // PendingIntent, whose extras are replaced by the newest bundle.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 50,
                    activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            requestCounter++;
            bigTextStyle.bigText(lastMessage);


            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, "channel-01" )
                            .setContentTitle(
                        new StringBuilder(getResources().getString(
                                R.string.message_from))
                                .append(" : ")
                                .append(getResources().getString(
                                        R.string.app_name)).toString())
                            .setContentText(lastMessage)
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setStyle(bigTextStyle);
            postNotification(mBuilder);

            notificationCounter++;
        }
    }

    public void reportArrival(String message_id, String sender_id) {

        JsonRequestTask task = new JsonRequestTask(null, new JsonRequestTask.ResponseCallback() {

            @Override
            public void onResponse(ServiceResponse result) {

            }
        });

        // Builds {"method":"arrived","message_id":...,"sender_id":...}; the empty callback above
        // means the server's reply is ignored.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("method", "arrived");
            jsonObject.put("message_id", message_id);
            jsonObject.put("sender_id", sender_id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        task.execute(jsonObject);

    }

    @SuppressLint("SimpleDateFormat")
    public void storeMessage(ChatMessage message) {
        // saveChatMessage writes through the helper set in onMessageReceived, and the returned id
        // is stored back on the message.
        int id = new AppHelper().saveChatMessage(message, 1, helper);
        message.setId(id);
    }

    private void postNotification(NotificationCompat.Builder mBuilder) {
        // From API 26, notifications need a registered channel, so "channel-01", the id every
        // builder here uses, is created before each post. Registering the same id again does not
        // add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel-01", "channel-01", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // Callers must assign notificationManager first; each one does so just before calling.
        notificationManager.notify(notificationCounter++, mBuilder.build());
    }
}
