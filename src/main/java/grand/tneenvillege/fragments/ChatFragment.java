/*
 * Runs a chat screen for sending text, hold-to-record voice clips, photos and GPS or map-picked
 * locations, and for showing messages that arrive by broadcast. Outgoing messages go through
 * sendMessage and addMessage, which save them with AppHelper.saveChatMessage and append them to
 * the list. pollRunnable then takes one row with sent=0 at a time, flags it 1 and uploads it
 * through sendToServer. MessageSendCallback then confirms the row or sets it back to 0, and
 * restarts the poll while the view exists. The location dialog hosts a map whose camera target
 * becomes locationString and is reverse-geocoded off the UI thread.
 */
package grand.tneenvillege.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.pkmmte.view.CircularImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.ChatDatabase;
import grand.tneenvillege.GpsTracker;
import grand.tneenvillege.ImageHolder;
import grand.tneenvillege.ImageLoader;
import grand.tneenvillege.R;
import grand.tneenvillege.adapters.ChatAdapter;
import grand.tneenvillege.models.ChatMessage;
import grand.tneenvillege.network.FilePathHelper;
import grand.tneenvillege.network.JsonRequestTask;
import grand.tneenvillege.network.ServiceResponse;
import grand.tneenvillege.network.UiUtils;

/**
 * Implements the adapter's progress callback, the map-ready callback and the Play Services
 * connection and location callbacks, so this one object receives all of them; the static fields
 * below outlive any single instance.
 */
@SuppressLint({"SimpleDateFormat", "DefaultLocale"})
public class ChatFragment extends Fragment implements ChatAdapter.ProgressListener, OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    // Set true when the view is created or resumed, and false on pause or when the view is
    // destroyed; being static, it reflects whichever instance changed it last.
    public static Boolean isChatVisible = false;
    // Shared by every instance and created lazily by the map-location attachment option;
    // onDestroyView drops it so that a later view builds a dialog bound to its own activity.
    static Dialog locationDialog = null;
    private static String mapLogTag="MAP LOCATION";
    TextView locationMarkerText;
    private GoogleMap mapInstance;
    private LatLng currentLatLng;
    Context appContext;
    EditText addressField;
    TextView localityView;
    private GoogleApiClient googleApiClient;
    RelativeLayout recorderLayout;
    RelativeLayout headerLayout;
    View headerDivider;
    View rootView;
    ChatAdapter chatAdapter = null;
    ArrayList<ChatMessage> messages = null;
    // False while a product card still has to go out before the user's first outgoing message;
    // onCreateView sets it from the isItem argument and sendMessage sets it true once the card is
    // added.
    boolean productSent = true;
    ListView chatListView;
    EditText messageEditText;
    // Location text sent with location messages, in the form latitude|longitude|flag: GPS fixes
    // from initGpsLocation end in 0, map camera targets from onMapReady end in 1. It keeps its
    // last value (initially empty) when no new fix is available.
    String locationString = "";
    ImageButton sendButton,attachmentButton,sendPhotoButton;
    String recorderFolderName = "AudioRecorder";
    Dialog attachmentDialog;
    String selectedImagePath;
    GpsTracker gpsTracker;
    ImageHolder tempImage;
    ChatDatabase chatDatabase;
    String recordingFilePath;
    private MediaRecorder mediaRecorder;
    TextView recordTimeText;
    // recordStartTime is the uptime at which the current recording began; the timer task derives
    // sessionElapsedMillis from it and adds baseElapsedMillis to get totalElapsedMillis, which it
    // shows as mm:ss.
    long recordStartTime = 0;
    long sessionElapsedMillis;
    long baseElapsedMillis = 0;
    long totalElapsedMillis;
    // A held press is cancelled when the finger's x, measured from the send button's left edge,
    // drops below the negative of this value.
    private float cancelThreshold;
    Timer recordTimer;
    int currentMessageId;
    // sendMode is 0 while the text field is empty, making the send button a hold-to-record mic,
    // and 1 once text is typed, making it a plain send button; the TextWatcher in setupInputViews
    // switches it.
    int outputFormatIndex,pickerMode,sendMode;
    // Container formats for MediaRecorder, indexed by outputFormatIndex, whose default of 0
    // selects MPEG_4.
    int[] outputFormats = { MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.OutputFormat.THREE_GPP };
    Boolean blinkToggle = false;
    CountDownTimer blinkTimer = null;
    FilePathHelper mediaPathResolver;
    SharedPreferences userPrefs;
    MediaPlayer mediaPlayer = null;
    // Avatar file name sent with the add_name request; the default matches the boy avatar, which
    // showNameDialog draws as selected when it opens.
    String selectedPhotoName = "temp_boy.png";

    // Created with the fragment, so it posts to the looper of the thread that built it;
    // pollRunnable and MessageSendCallback both reschedule polling through it.
    Handler handler = new Handler();
    // Sends one unsent message; polls again in a second when none is pending.
    Runnable pollRunnable = new Runnable() {
        // Only the first unsent row is handled per run, so a backlog drains one message per server
        // reply rather than all at once.
        public void run() {

            Cursor unSentMessages = null;
            try {
                unSentMessages = chatDatabase.query("select * from chat where sent=" + 0);

                ChatMessage message = new ChatMessage();
                if (unSentMessages.moveToNext()) {

                    message.setMessage("" + unSentMessages.getString(unSentMessages.getColumnIndex("message")));
                    message.setImage("" + unSentMessages.getString(unSentMessages.getColumnIndex("image")));
                    message.setLocation("" + unSentMessages.getString(unSentMessages.getColumnIndex("location")));
                    message.setVoice("" + unSentMessages.getString(unSentMessages.getColumnIndex("voice")));
                    message.setSenderId(unSentMessages.getInt(unSentMessages.getColumnIndex("sender_id")));
                    message.setReceiverId(unSentMessages.getInt(unSentMessages.getColumnIndex("receiver_id")));
                    message.setId(unSentMessages.getInt(unSentMessages.getColumnIndex("id")));
                    message.setLocalImagePath(unSentMessages.getString(unSentMessages.getColumnIndex("local_image_path")));
                    message.setLocalVoicePath(unSentMessages.getString(unSentMessages.getColumnIndex("local_voice_path")));

                    // The row is flagged sent before the upload starts so that no other poll picks
                    // it up while the request is in flight; MessageSendCallback sets it back to 0
                    // if the reply lacks "ok".
                    chatDatabase.execute("update chat set sent=" + 1 + " where id = " + message.getId());
                    sendToServer(message);
                }

                // moveToFirst is true whenever the cursor had a row, so after a send no delay is
                // posted here and polling resumes from MessageSendCallback once the reply arrives.
                // An empty result retries in 1000 ms.
                if (!unSentMessages.moveToFirst()) {
                    handler.postDelayed(pollRunnable, 1000);
                }
                unSentMessages.close();
            } finally {
                if (unSentMessages != null) {
                    unSentMessages.close();
                }
            }

        }
    };
    // Receives messageIntent broadcasts while the fragment is resumed. Only type 0, which is also
    // the default when the extra is missing, is shown; it becomes an incoming message stamped with
    // the local time in hh:mm aa form and addressed to the stored user id.
    private BroadcastReceiver incomingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int messageType = intent.getIntExtra("type", 0);
            if (messageType == 0) {

                ChatMessage message = new ChatMessage();
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
                String currentDate = sdf.format(new Date());
                message.setTime(currentDate);
                message.setMessage(intent.getStringExtra("message"));
                message.setImage(intent.getStringExtra("image"));
                message.setVoice(intent.getStringExtra("voice"));
                message.setSenderId(intent.getIntExtra("sender_id", 0));
                message.setLocation(intent.getStringExtra("location"));
                message.setReceiverId(userPrefs.getInt("id", 0));
                message.setSent(1);

                // Type 1 keeps addMessage from saving the message to the database and keeps
                // sendMessage from inserting the product card, so incoming messages are only
                // shown, never queued for upload.
                sendMessage(message, 1);

            }
        }
    };

    // Builds a path of the form external storage/AudioRecorder/current millis.mp3, creating the
    // folder if needed, and stores it in recordingFilePath, which stopRecording later reads to
    // attach the file to the voice message.
    private String newRecordingPath() {
        String sdCard = Environment.getExternalStorageDirectory().getPath();
        File dir = new File(sdCard, recorderFolderName);
        if (!dir.exists())
            dir.mkdirs();
        String id = System.currentTimeMillis() + ".mp3";
        recordingFilePath = dir.getAbsolutePath() + "/" + id;

        return recordingFilePath;
    }

    // Uses request code 2, apart from the image and camera pickers' 1, so onActivityResult tells
    // them apart. The first failure kind shows a dialog built from its code; the
    // second shows only a toast.
    private void startLocationPicker() {

        try {
            startActivityForResult(new com.google.android.gms.location.places.ui.PlaceAutocomplete.IntentBuilder(1).build(getActivity()), 2);
        } catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {
            int resultCode = e.getConnectionStatusCode();
            Dialog dialog = com.google.android.gms.common.GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), resultCode, 0);
            dialog.show();
        } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
            String message = "Google Play Services is not available: " + com.google.android.gms.common.GoogleApiAvailability.getInstance().getErrorString(e.errorCode);
            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
        }
    }

    // Starts a recording session: vibrates, shows the recording bar, starts the elapsed-time
    // display with its first tick one second in, then records microphone audio to a new file. A
    // failed prepare is only logged, and mediaRecorder stays set so stopRecording still releases
    // it.
    private void startRecording() {
        upVibe();
        recorderLayout.setVisibility(View.VISIBLE);

        // Uptime rather than wall-clock time, so a change to the device clock during recording
        // does not disturb the elapsed display.
        recordStartTime = SystemClock.uptimeMillis();
        recordTimer = new Timer();

        RecordTimerTask recordTask = new RecordTimerTask();
        recordTimer.schedule(recordTask, 1000, 1000);

        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // MediaRecorder needs the audio source, then the output format, then the file and encoder,
        // all before prepare; calling them out of this order throws IllegalStateException.
        mediaRecorder.setOutputFormat(outputFormats[outputFormatIndex]);
        mediaRecorder.setOutputFile(newRecordingPath());
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    // Ends the session begun by startRecording. The time text still reads 00:00 when no timer tick
    // has updated it (the button was held under about a second) or when a slide-cancel already
    // reset it; then the recorder is only released and nothing is sent. Otherwise the recorded
    // file becomes a voice message.
    @SuppressLint("SetTextI18n")
    private void stopRecording() {
        recorderLayout.setVisibility(View.GONE);
        recordTimer.cancel();

        if (recordTimeText.getText().toString().equals("00:00")) {
            if (mediaRecorder != null) {
                try {
                    mediaRecorder.stop();
                    mediaRecorder.reset();
                    mediaRecorder.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                mediaRecorder = null;
            }
        } else {
            recordTimeText.setText("00:00");
            upVibe();
            if (mediaRecorder != null) {
                try {
                    mediaRecorder.stop();
                    mediaRecorder.reset();
                    mediaRecorder.release();
                } catch (Exception ex) {
                    ex.getStackTrace();
                }

                try {

                    ChatMessage message = new ChatMessage();
                    // Ids are random in 1..2,000,000,000, not sequential, until addMessage gives
                    // the message its row id, by which markMessageSent finds it.
                    currentMessageId=randomInt(1, 2000000000);
                    message.setId(currentMessageId);
                    message.setTime("                      ");
                    message.setMessage("");
                    message.setUnread(false);
                    message.setImage("");
                    // currentMessageId and uptimeMillis are added as numbers before the text is
                    // appended: id 500 at uptime 1000 gives 1500.mp3. This name is what
                    // sendToServer sends as file_name.
                    message.setVoice(currentMessageId+SystemClock.uptimeMillis()+".mp3");
                    message.setVideo("");
                    message.setLocation("");
                    message.setRead(false);
                    message.setSenderId(userPrefs.getInt("id", -1));

                    String audioPath = recordingFilePath;
                    // Opening the file checks that it exists; if it does not, the exception skips
                    // the send and the sound below.
                    new FileInputStream(audioPath).close();
                    message.setLocalVoicePath(audioPath);
                    sendMessage(message, 0);


                    // Any earlier player is stopped and released first, so at most one sound
                    // player is held at a time.
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                    }
                    mediaPlayer = MediaPlayer.create(getActivity().getApplicationContext(), R.raw.sent);
                    mediaPlayer.start();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                mediaRecorder = null;
            }
        }
    }

    // Vibrates for 300 ms; any failure, such as the fragment being detached from its activity, is
    // only logged.
    private void upVibe() {
        try {
            Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        isChatVisible = false;
        // Stops the poll loop so it does not keep running for a destroyed view;
        // MessageSendCallback also checks getView() before posting it again.
        handler.removeCallbacks(pollRunnable);
        locationDialog = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        AppHelper.isChatInForeground = isChatVisible = false;
        // Pairs with the registration in onResume, so incoming broadcasts are handled only between
        // resume and pause.
        getActivity().unregisterReceiver(incomingReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        // AppHelper.isChatInForeground is set alongside isChatVisible here and cleared with it in
        // onPause.
        AppHelper.isChatInForeground = isChatVisible = true;
        getActivity().registerReceiver(incomingReceiver, new IntentFilter("messageIntent"));
        super.onResume();
    }
    @Override
    public void onStart() {
        super.onStart();
        try {
            // googleApiClient is null until initMapViews first builds it, so before the location
            // dialog has opened this connect call throws a NullPointerException, which is only
            // logged.
            googleApiClient.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        try {
            if (null != googleApiClient && googleApiClient.isConnected()) {
                googleApiClient.disconnect();
            }
        } catch (RuntimeException re) {
          re.printStackTrace();
        }
    }
    // Timer task that runs off the UI thread once a second while recording and posts the mm:ss
    // text to the view, since views may only be changed on the UI thread.
    class RecordTimerTask extends TimerTask {
        @Override
        public void run() {

            sessionElapsedMillis = SystemClock.uptimeMillis() - recordStartTime;
            totalElapsedMillis = baseElapsedMillis + sessionElapsedMillis;
            long seconds = TimeUnit.MILLISECONDS.toSeconds(totalElapsedMillis);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(totalElapsedMillis);
            // Minutes are taken within the hour and seconds within the minute: 75,500 ms gives 75
            // s and 1 min, so 1 - 0 and 75 - 60 produce 01:15.
            final String time = String.format("%02d:%02d",
                    minutes - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(totalElapsedMillis)),
                    seconds - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalElapsedMillis)));

            final long timeSeconds = TimeUnit.MILLISECONDS.toSeconds(totalElapsedMillis);
            final long timeMinutes = TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalElapsedMillis));

            recordTimeText.post(new Runnable() {
                @Override
                public void run() {

                    if (recordTimeText != null) {
                        recordTimeText.setText(time);
                    }
                }
            });

        }
    }

    // Asks for a display name and avatar before chatting. The dialog cannot be dismissed by back
    // or outside taps; its cancel button calls getActivity().finish().
    public void showNameDialog() {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_name);
        dialog.setCancelable(false);

        Button sendDialogButton = (Button) dialog.findViewById(R.id.send);
        Button cancelDialogButton = (Button) dialog.findViewById(R.id.cancel);
        final CircularImageView boyImage = (CircularImageView) dialog.findViewById(R.id.boy);
        final CircularImageView girlImage = (CircularImageView) dialog.findViewById(R.id.girl);
        final TextView nameView = (TextView) dialog.findViewById(R.id.name);
        // The boy avatar starts with the theme-coloured ring, matching the default
        // selectedPhotoName.
        boyImage.setBorderColor(Color.parseColor(AppHelper.themeColor));
        // A transparent border leaves the ring on the selected avatar only.
        girlImage.setBorderColor(Color.TRANSPARENT);
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            e.getStackTrace();
        }

        boyImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                girlImage.setBorderColor(Color.TRANSPARENT);
                boyImage.setBorderColor(Color.parseColor(AppHelper.themeColor));
                selectedPhotoName = "temp_boy.png";
            }
        });

        girlImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boyImage.setBorderColor(Color.TRANSPARENT);
                girlImage.setBorderColor(Color.parseColor(AppHelper.themeColor));
                selectedPhotoName = "temp_girl.png";
            }
        });

        sendDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AsyncTask<JSONObject, Integer, ServiceResponse> task = new JsonRequestTask(getActivity(),
                        new JsonRequestTask.ResponseCallback() {
                            @Override
                            public void onResponse(ServiceResponse response) {

                                // A body of exactly 1 means the server stored the name; only then
                                // are name and photo saved to userSetting and userPrefs reloaded,
                                // so sendToServer sends them. Any other reply leaves the dialog
                                // open for another try.
                                if (response.getBody().equals("1")) {
                                    SharedPreferences preferences = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("name", "" + nameView.getText());
                                    editor.putString("photo", "" + selectedPhotoName);
                                    editor.commit();
                                    dialog.cancel();

                                    userPrefs = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);

                                } else if (response.getStatus().equals("ConnectionError")) {
                                    UiUtils.showToast(getActivity(), getResources().getString(R.string.connection_error));

                                }
                            }
                        });


                // The request carries the stored user id (0 if none), the typed name and the
                // chosen avatar file name.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("method", "add_name");
                    jsonObject.put("id", userPrefs.getInt("id", 0));
                    jsonObject.put("name", "" + nameView.getText());
                    jsonObject.put("photo", selectedPhotoName);
                } catch (Exception ex) {

                }

                task.execute(jsonObject);
            }
        });


        cancelDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                getActivity().finish();
            }
        });

        dialog.show();
    }

    // Inserts the configured reply text once, when the cached chat_reply setting is 1 and the
    // autoReply preference is not yet set. The row is saved with sent=1 so the poll never uploads
    // it, and its empty created_time is shown as is by loadChatMessages. Setting autoReply true
    // keeps it from being added on later opens.
    public void sendAutoReply() {

        if (AppHelper.getCachedSetting(getActivity(), "chat_reply").equals("1") && !userPrefs.getBoolean("autoReply", false)) {
            ContentValues messageValues = new ContentValues();
            messageValues.put("message", AppHelper.getCachedSetting(getActivity(), "reply"));
            messageValues.put("voice", "");
            messageValues.put("image", "");
            messageValues.put("location", "");
            messageValues.put("sender_id", 456723625);
            messageValues.put("receiver_id", 435363475);
            messageValues.put("local_image_path", "");
            messageValues.put("local_voice_path", "");
            messageValues.put("sent", 1);
            messageValues.put("created_time", "");
            messageValues.put("temp_image", "");

            chatDatabase.insert("chat", messageValues);

            SharedPreferences preferences = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("autoReply", true);
            editor.commit();
        }
    }

    // Builds a client with the location API that reports to this fragment's onConnected,
    // onConnectionSuspended and onConnectionFailed; initMapViews and onStart connect it.
    protected synchronized void buildGoogleApiClient() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getActivity());
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        googleApiClient = builder.build();
    }

    // Rebuilds the message list from every chat row, attaches a new adapter and scrolls to the
    // last item.
    public void loadChatMessages() {

        messages = new ArrayList<ChatMessage>();
        try {
            // The query has no ordering clause, so the list follows whatever row order the
            // database returns.
            Cursor chatMessages = chatDatabase.query("select * from chat");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String currentDate = sdf.format(new Date());

            while (chatMessages.moveToNext()) {

                ChatMessage message = new ChatMessage();
                message.setMessage("" + chatMessages.getString(chatMessages.getColumnIndex("message")));
                message.setImage("" + chatMessages.getString(chatMessages.getColumnIndex("image")));
                message.setVoice("" + chatMessages.getString(chatMessages.getColumnIndex("voice")));
                message.setVideo("" + chatMessages.getString(chatMessages.getColumnIndex("video")));
                message.setSenderId(chatMessages.getInt(chatMessages.getColumnIndex("sender_id")));
                message.setReceiverId(chatMessages.getInt(chatMessages.getColumnIndex("receiver_id")));
                message.setLocation(chatMessages.getString(chatMessages.getColumnIndex("location")));
                message.setId(chatMessages.getInt(chatMessages.getColumnIndex("id")));
                message.setLocalImagePath(chatMessages.getString(chatMessages.getColumnIndex("local_image_path")));
                message.setLocalVoicePath(chatMessages.getString(chatMessages.getColumnIndex("local_voice_path")));


                String createdTime = chatMessages.getString(chatMessages.getColumnIndex("created_time"));
                String time;
                // Rows created today show only the clock: for a created_time in yyyy-MM-dd
                // HH:mm:ss form, characters 11 to 18 are HH:mm:ss. Older rows show the whole
                // stored value.
                if (createdTime.contains(currentDate)) {
                    time = chatMessages.getString(chatMessages.getColumnIndex("created_time")).substring(11, 19);
                } else {
                    time = chatMessages.getString(chatMessages.getColumnIndex("created_time"));

                }
                message.setTime(time);

                // Progress starts at 0:0; onProgressUpdate replaces it as the adapter reports.
                message.setProgressText("0:0");
                message.setSent(chatMessages.getInt(chatMessages.getColumnIndex("sent")));
                try {
                    // A missing temp_image blob makes decoding throw, and the message is then kept
                    // without a preview.
                    byte[] imageholder = chatMessages.getBlob(chatMessages.getColumnIndex("temp_image"));
                    tempImage = new ImageHolder();
                    tempImage.setBitmap(BitmapFactory.decodeByteArray(imageholder, 0, imageholder.length));
                    message.setTempImage(tempImage);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                messages.add(message);
            }

            // An exception anywhere above ends reading early; the rows read so far are still
            // shown, because the adapter setup below lies outside the try.
            if (chatMessages != null) {
                chatMessages.close();
            }
        } catch (Exception ex) {
            ex.getStackTrace();
        }
        chatListView = (ListView) rootView.findViewById(R.id.chatListView);
        chatAdapter = new ChatAdapter(getActivity(), messages, this);
        chatListView.setAdapter(chatAdapter);
        chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            }
        });

        chatListView.setSelection(messages.size() - 1);

    }
    // Reads the GPS tracker: with a fix, locationString becomes latitude|longitude|0; without one
    // the user is prompted to turn on location, and locationString keeps its previous value, which
    // the caller still sends.
    public void initGpsLocation() {
        gpsTracker = new GpsTracker(getActivity());
        if (!gpsTracker.canGetLocation()) {
            gpsTracker.promptLocationSettings();
        } else {
            locationString = gpsTracker.getLatitude() + "|" + gpsTracker.getLongitude() + "|" + "0";
        }

    }

    // Wires the compose bar. The send button serves both modes: its touch listener drives press,
    // slide and release recording while sendMode is 0, and its click listener sends typed text
    // while sendMode is 1.
    @SuppressLint("ClickableViewAccessibility")
    public void setupInputViews() {
        mediaPathResolver = new FilePathHelper();
        messageEditText = (EditText) rootView.findViewById(R.id.messageEditText);
        attachmentButton = (ImageButton) rootView.findViewById(R.id.attachmentButton);
        sendButton = (ImageButton) rootView.findViewById(R.id.sendButton);
        sendPhotoButton = (ImageButton) rootView.findViewById(R.id.sendPhotoButton);
        recorderLayout = (RelativeLayout) rootView.findViewById(R.id.recorderLayout);
        recordTimeText = (TextView) rootView.findViewById(R.id.recordTimeTextView);
        final ImageView recordRedIcon = (ImageView) rootView.findViewById(R.id.recordRedIcon);
        sendButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Reloaded on each touch so the sender id picks up values saved by the name
                // dialog.
                userPrefs = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);
                if (sendMode == 0) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        // Pressing inverts the button colours to a white icon on the theme colour;
                        // release or cancel puts back the theme icon on white.
                        sendButton.setColorFilter(Color.parseColor("#ffffff"));
                        sendButton.getBackground().setColorFilter(Color.parseColor(AppHelper.themeColor), PorterDuff.Mode.SRC_ATOP);
                        if (blinkTimer != null) {
                            blinkTimer.cancel();
                        }

                        // Blinks the red recording icon: each 500 ms tick alternates fade-out and
                        // fade-in through blinkToggle, for up to 9,000,000 ms (two and a half
                        // hours). Any earlier blink timer is cancelled first so two never run
                        // together.
                        blinkTimer = new CountDownTimer(9000000, 500) {
                            @Override
                            public void onTick(long l) {
                                try {
                                    Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
                                    Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);

                                    AnimationSet set = new AnimationSet(false);
                                    fadeIn.setDuration(500);
                                    fadeOut.setDuration(500);
                                    if (blinkToggle) {
                                        set.addAnimation(fadeIn);
                                        blinkToggle = false;

                                    } else {
                                        set.addAnimation(fadeOut);
                                        blinkToggle = true;
                                    }

                                    set.setFillAfter(true);
                                    recordRedIcon.startAnimation(set);
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }

                            }

                            @Override
                            public void onFinish() {

                            }
                        }.start();

                        startRecording();

                    } else if (event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // Release ends the session; stopRecording decides from the time text
                        // whether to send or discard.
                        stopRecording();
                        sendButton.setColorFilter(Color.parseColor(AppHelper.themeColor));
                        sendButton.getBackground().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // x is relative to the button, so a negative value means the finger has
                        // slid left past its edge. Sliding further than cancelThreshold discards
                        // the recording, plays the delete sound and resets the text to 00:00, so
                        // the later release makes stopRecording send nothing.
                        if (event.getX() < -cancelThreshold) {
                            recorderLayout.setVisibility(View.GONE);
                            if (mediaPlayer != null) {
                                mediaPlayer.stop();
                                mediaPlayer.release();
                            }
                            mediaPlayer = MediaPlayer.create(getActivity().getApplicationContext(), R.raw.delete);
                            mediaPlayer.start();

                            sendButton.setColorFilter(Color.parseColor("#ffffff"));
                            sendButton.getBackground().setColorFilter(Color.parseColor(AppHelper.themeColor), PorterDuff.Mode.SRC_ATOP);

                            recordTimer.cancel();
                            recordTimeText.setText("00:00");
                            if (mediaRecorder != null) {
                                try {
                                    mediaRecorder.stop();
                                    mediaRecorder.reset();
                                    mediaRecorder.release();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                mediaRecorder = null;
                            }
                        }
                    }
                    // Consuming every event in mic mode keeps the click listener from firing; in
                    // text mode returning false lets the click through to send the text.
                    return true;
                } else {
                    return false;
                }
            }
        });


        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatMessage message = new ChatMessage();
                currentMessageId=randomInt(1, 2000000000);
                message.setId(currentMessageId);
                message.setTime("                      ");
                message.setMessage(messageEditText.getText().toString());
                message.setUnread(false);
                message.setImage("");
                message.setVoice("");
                message.setVideo("");
                message.setLocation("");
                message.setSenderId(userPrefs.getInt("id", -1));
                message.setRead(false);

                sendMessage(message, 0);
                sendButton.setEnabled(true);
                // Clearing the field fires the TextWatcher, which returns the button to mic mode
                // and shows the photo button again.
                messageEditText.setText("");


            }
        });
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field shows the camera shortcut and the mic icon (mode 0); any text
                // hides the shortcut and shows the send icon (mode 1).
                String str = s.toString();

                if (str.equals("")) {

                    sendPhotoButton.setVisibility(View.VISIBLE);
                    sendButton.setImageResource(R.mipmap.mic_icon);
                    sendMode=0;

                } else {

                    sendPhotoButton.setVisibility(View.GONE);
                    sendButton.setImageResource(R.mipmap.send_icon);

                    sendMode=1;

                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }


        });


        sendPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses request code 1 like the gallery picker, so onActivityResult handles camera
                // and gallery results the same way.
                Intent openCameraIntent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(Intent.createChooser(openCameraIntent,"Choose Picture"),1);
            }
        });
        attachmentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                attachmentDialog = new Dialog(getActivity());
                attachmentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                attachmentDialog.setContentView(R.layout.chat_attachment_dialog);
                try {
                    attachmentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                } catch (Exception e) {
                    e.getStackTrace();
                }

                RelativeLayout attachImageLayout = (RelativeLayout) attachmentDialog.findViewById(R.id.attachImageLayout);
                RelativeLayout openCameraLayout = (RelativeLayout) attachmentDialog.findViewById(R.id.openCameraLayout);
                RelativeLayout sendOtherLayout = (RelativeLayout) attachmentDialog.findViewById(R.id.sendOtherLayout);
                RelativeLayout sendLocationLayout = (RelativeLayout) attachmentDialog.findViewById(R.id.sendLocationLayout);

                attachImageLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        attachmentDialog.dismiss();
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        // Gallery picker for any image type; its result arrives in
                        // onActivityResult under request code 1 and is previewed before sending.
                        startActivityForResult(Intent.createChooser(intent, "Choose Picture"), 1);
                        pickerMode = 0;
                    }
                });
                openCameraLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        attachmentDialog.dismiss();
                        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(Intent.createChooser(openCameraIntent, "Choose Picture"), 1);
                    }
                });
                // Opens the full-screen map dialog, where the user picks a location by moving the
                // map.
                sendOtherLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        attachmentDialog.dismiss();
                        // locationDialog is static and built once. AppHelper.locationDialogNeedsSetup is set true
                        // at creation so that the layout and background are applied only on that
                        // first pass.
                        if (locationDialog == null) {
                            locationDialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                            AppHelper.locationDialogNeedsSetup = true;
                        }

                        if (AppHelper.locationDialogNeedsSetup) {

                            locationDialog.setContentView(R.layout.location_dialog);
                            locationDialog.setTitle(getResources().getString(R.string.send_location));

                            locationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                            AppHelper.locationDialogNeedsSetup = false;
                        }
                        // MapInitTask does nothing in the background; its onPostExecute runs
                        // initMapViews on the UI thread only after this handler returns, so the
                        // map is set up after show() below has been called.
                        new MapInitTask().execute();

                        try {


                            Button sendDialogButton = (Button) locationDialog.findViewById(R.id.send);

                            // Listeners are set again on every open because the dialog object is
                            // reused; the message carries whatever locationString the last camera
                            // move left.
                            sendDialogButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    ChatMessage message = new ChatMessage();
                                    currentMessageId=randomInt(1, 2000000000);
                                    message.setId(currentMessageId);
                                    message.setTime("                      ");
                                    message.setMessage("");
                                    message.setUnread(false);
                                    message.setImage("");
                                    message.setVoice("");
                                    message.setVideo("");
                                    message.setLocation(locationString);
                                    message.setSenderId(userPrefs.getInt("id", -1));
                                    message.setRead(false);
                                    sendMessage(message, 0);
                                    locationDialog.cancel();
                                }
                            });

                            Button cancelDialogButton = (Button) locationDialog.findViewById(R.id.cancel);

                            cancelDialogButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    locationDialog.cancel();
                                }
                            });
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        locationDialog.show();
                    }


                });


                // Sends the current GPS position straight away, without the map.
                sendLocationLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        attachmentDialog.dismiss();
                        // initGpsLocation runs first so that locationString holds a fresh fix when
                        // one is available.
                        initGpsLocation();
                        ChatMessage message = new ChatMessage();
                        currentMessageId=randomInt(1, 2000000000);
                        message.setId(currentMessageId);
                        message.setTime("                      ");
                        message.setMessage("");
                        message.setUnread(false);
                        message.setImage("");
                        message.setVoice("");
                        message.setVideo("");
                        message.setLocation(locationString);
                        message.setSenderId(userPrefs.getInt("id", -1));
                        message.setRead(false);
                        sendMessage(message, 0);

                    }

                });

                attachmentDialog.show();
            }
        });

    }

    // Binds the location dialog's views and map. The map fragment is found through the activity's
    // fragment manager, getMapAsync leads to onMapReady, and a fresh Play Services client is
    // connected, which leads to onConnected centring the map on the device. Tapping the locality
    // text opens the place picker.
    public void initMapViews() {
        appContext = getActivity();
        MapFragment mapFragment = (MapFragment) getActivity()
                .getFragmentManager().findFragmentById(
                        R.id.locationMap);

        locationMarkerText = (TextView) locationDialog.findViewById(R.id.locationMarkertext);
        addressField = (EditText) locationDialog.findViewById(R.id.Address);
        localityView = (TextView) locationDialog.findViewById(R.id.Locality);

        localityView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startLocationPicker();


            }
        });
        try {
            // A failure here, such as the map fragment not being found, is only logged and the map
            // stays unset.
            mapFragment.getMapAsync(this);
        } catch (Exception e) {
            e.getStackTrace();
        }

        LocationResultReceiver mResultReceiver = new LocationResultReceiver(new Handler());

        // The client of an earlier open is replaced, so it is disconnected first.
        if (googleApiClient != null) googleApiClient.disconnect();
        buildGoogleApiClient();
        googleApiClient.connect();

    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            if (location != null) {
                moveMapToLocation(location);
            }
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Returns a value in min..max inclusive: nextInt(max - min + 1) gives 0..max-min, then min is
    // added. For 1 and 2,000,000,000 that is nextInt(2,000,000,000) plus 1. max - min + 1 must be
    // positive and fit in an int.
    public static int randomInt(int min, int max) {

        Random rand = new Random();
        int randomNum = rand.nextInt((max - min) + 1) + min;
        return randomNum;
    }

    // Finds the first list entry with this id, flags it sent and drops its preview image, then
    // redraws; an id not in the list changes nothing. The id is the saved row id that addMessage
    // gave the message, which is also the id the upload reply is tied to.
    public void markMessageSent(int msgId) {
        for (int i = 0; i < messages.size(); ++i) {
            if (messages.get(i).getId() == msgId) {
                ChatMessage newMsg = messages.get(i);
                newMsg.setSent(1);
                newMsg.setTempImage(null);
                messages.set(i, newMsg);

                chatAdapter.notifyDataSetChanged();

                break;
            }
        }
    }
    // Before the first outgoing message of a product chat, inserts a card built from the fragment
    // arguments (title, a newline, then priceAfter) and stamps the user's message with the current
    // hh:mm aa time. productSent then stays true, so the card is added once per fragment. Incoming
    // messages (type 1) never trigger it.
    public void sendMessage(final ChatMessage message, int type) {
        if (!productSent && type != 1) {

            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
            String currentDate = sdf.format(new Date());
            message.setTime(currentDate);
            ChatMessage productMessage = new ChatMessage();
            productMessage.setId(currentMessageId);
            productMessage.setTempImage(null);
            productMessage.setProductId(getArguments().getInt("productId"));
            productMessage.setMessage(getArguments().getString("title") + "\n" + getArguments().getDouble("priceAfter"));
            productMessage.setUnread(false);
            productMessage.setLocalImagePath("");
            productMessage.setImage(getArguments().getString("image"));
            productMessage.setVoice("");
            productMessage.setVideo("");
            productMessage.setSenderId(userPrefs.getInt("id", -1));
            productMessage.setLocation("");
            productMessage.setRead(false);
            // The card is added before the user's message, so it sits above it in the list.
            addMessage(productMessage, 0);
            productSent = true;

        }
        addMessage(message, type);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        rootView = inflater.inflate(R.layout.chat, container, false);

        Bitmap pic = BitmapFactory.decodeResource(getResources(), R.drawable.sup);

        BitmapDrawable background = new BitmapDrawable(pic);
        background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        RelativeLayout rel= (RelativeLayout) rootView.findViewById(R.id.chatBackground);
        rel.setBackgroundDrawable(background);
        // Hides the host activity's own header and divider while the chat is shown.
        headerLayout = (RelativeLayout) getActivity().findViewById(R.id.headerlayout);
        headerDivider = getActivity().findViewById(R.id.view);
        headerLayout.setVisibility(View.GONE);
        headerDivider.setVisibility(View.GONE);

        userPrefs = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);

        ImageView backButton = (ImageView) rootView.findViewById(R.id.back);
        // Mirrors the back arrow for Arabic, a right-to-left locale.
        if (AppHelper.locale.equals("ar")) {
            backButton.setRotation(180);
        }

        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the notification posted under id 30.
        notificationManager.cancel(30);

        ImageView userImageView = (ImageView) rootView.findViewById(R.id.userImage);
        TextView userNameView = (TextView) rootView.findViewById(R.id.userName);
        userImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        userNameView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });


        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });


        isChatVisible = true;

        chatDatabase = new ChatDatabase(getActivity());

        try {
            // Product chats (isItem true) start with productSent false so sendMessage adds the
            // card; with no arguments at all, getArguments() is null and the exception path leaves
            // it true.
            productSent = !getArguments().getBoolean("isItem");
        } catch (Exception ex) {
            productSent = true;
        }

        try {
            // Runs before loadChatMessages so an inserted auto-reply row is part of the first
            // list.
            sendAutoReply();
        } catch (Exception ex) {
            ex.getStackTrace();
        }

        loadChatMessages();

        setupInputViews();

        // Starts the send loop a second after the view is built; onDestroyView removes it.
        handler.postDelayed(pollRunnable, 1000);

        // With no stored name the user must set one before chatting.
        if (userPrefs.getString("name", "").equals("")) {
            showNameDialog();
        }


        return rootView;
    }


    @Override
    public void onProgressUpdate(ChatMessage message, String progress) {
        // Called by ChatAdapter with progress text for a message; the adapter is redrawn to show
        // it.
        message.setProgressText(progress);

        chatAdapter.notifyDataSetChanged();
    }

    // Saves outgoing messages (any type other than 1) locally first, and they take their id from
    // the save. The list change and refresh run on the UI thread, as the adapter
    // requires.
    public void addMessage(final ChatMessage message, int type) {

        if (type != 1) {
            // type is passed on to saveChatMessage, and the returned id is what the poll, the
            // upload and markMessageSent all use.
            message.setId(new AppHelper().saveChatMessage(message, type, chatDatabase));
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messages.add(message);

                chatAdapter.notifyDataSetChanged();
                chatListView.setSelection(chatAdapter.getCount() - 1);
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful gallery or camera result (request code 1) is previewed here; the place
        // picker's (2) is read further down.
        if (requestCode == 1 && resultCode == getActivity().RESULT_OK) {
            // FilePathHelper turns the returned content into a file path.
            selectedImagePath = mediaPathResolver.getPath(getActivity(), data);
            // A picture with no file the device can name is not previewed.
            if (selectedImagePath == null) return;

            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.attach_image);
            try {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (Exception e) {
                e.getStackTrace();
            }

            ImageView attachImageView = (ImageView) dialog.findViewById(R.id.attachImage);
            Button sendDialogButton = (Button) dialog.findViewById(R.id.send);
            Button cancelDialogButton = (Button) dialog.findViewById(R.id.cancel);


            // The preview appears only if the path names an existing file; otherwise the dialog
            // opens without an image.
            File imgFile = new File(selectedImagePath);

            if (imgFile.exists()) {

                // tempImage, a field, carries the loaded preview to the send button below and on
                // into the message.
                tempImage = new ImageLoader(getActivity()).loadImage(selectedImagePath, imgFile.getName());
                attachImageView.setImageBitmap(tempImage.getBitmap());

            }


            sendDialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ChatMessage message = new ChatMessage();
                    File imgFile = new File(selectedImagePath);
                    message.setId(currentMessageId);
                    message.setTempImage(tempImage);
                    message.setTime("                      ");
                    message.setMessage("");
                    message.setUnread(false);
                    // The image name sent to the server is the current time in millis followed by
                    // the file name, so sends of one file in different milliseconds get different
                    // names.
                    message.setImage(System.currentTimeMillis() + imgFile.getName());
                    message.setLocalImagePath(selectedImagePath);
                    message.setVoice("");
                    message.setVideo("");
                    message.setSenderId(userPrefs.getInt("id", -1));
                    message.setLocation("");
                    message.setRead(false);
                    sendMessage(message, 0);
                    dialog.cancel();
                }
            });

            cancelDialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });


            dialog.show();

        }


        try {
            // Place-picker result: the map animates to the chosen place at zoom 19 and tilt 70,
            // and the camera listener from onMapReady then updates locationString and the address.
            // With neither location permission granted, nothing moves.
            if (requestCode == 2) {
                if (resultCode == getActivity().RESULT_OK) {
                    LatLng latLng = com.google.android.gms.location.places.ui.PlaceAutocomplete.getPlace(appContext, data).getLatLng();
                    CameraPosition.Builder positionBuilder = new CameraPosition.Builder();
                    positionBuilder.target(latLng);
                    positionBuilder.zoom(19.0f);
                    positionBuilder.tilt(70.0f);
                    CameraPosition cameraPosition = positionBuilder.build();
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(),"android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(),"android.permission.ACCESS_COARSE_LOCATION") !=PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    mapInstance.setMyLocationEnabled(true);
                    mapInstance.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }

            } else if (resultCode == 2) {

                com.google.android.gms.location.places.ui.PlaceAutocomplete.getStatus(appContext, data);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }


    }


    // Builds the upload request for one queued message and sends it asynchronously, with
    // MessageSendCallback handling the reply. The sender name falls back to Customer followed by
    // the user id, and the avatar to nophoto.jpg. One type is chosen, checked in the order text,
    // image, voice, location; image and voice also carry their file as Base64 in file_data with
    // file_name.
    public void sendToServer(ChatMessage message) {


        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("method", "chat");
            jsonObject.put("message", message.getMessage());
            jsonObject.put("voice", message.getVoice());
            jsonObject.put("image", message.getImage());
            jsonObject.put("location", message.getLocation());
            jsonObject.put("message_id", message.getId());
            jsonObject.put("sender_id", message.getSenderId());
            jsonObject.put("receiver_id", message.getReceiverId());
            jsonObject.put("name", userPrefs.getString("name", "").equals("") ? "Customer " + userPrefs.getInt("id", 0) : userPrefs.getString("name", ""));
            jsonObject.put("profile_image", userPrefs.getString("photo", "").equals("") ? "nophoto.jpg" : userPrefs.getString("photo", ""));
            jsonObject.put("google_id", userPrefs.getString("googleId", "tes"));
            jsonObject.put("is_user",1);

            // type: 1 text, 2 image, 3 voice, 4 location
            if (!message.getMessage().equals("")) {

                jsonObject.put("type", 1);
            } else if (!message.getImage().equals("")) {
                jsonObject.put("type", 2);
                // The image is reloaded from its local path through ImageLoader and its stream
                // bytes are encoded, not the file as stored.
                jsonObject.put("file_data", Base64.encodeToString(new ImageLoader(getActivity()).loadImage(message.getLocalImagePath(), message.getImage()).getStream().toByteArray(), Base64.DEFAULT));
                jsonObject.put("file_name", message.getImage());

            } else if (!message.getVoice().equals("")) {
                try {
                    jsonObject.put("type", 3);

                    // A voice file that cannot be read is only logged, and the request still goes
                    // out.
                    jsonObject.put("file_data", mediaPathResolver.fileToBase64(message.getLocalVoicePath()));
                    jsonObject.put("file_name", message.getVoice());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (!message.getLocation().equals("")) {
                jsonObject.put("type", 4);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The callback keeps this fragment and message, and after handling the reply reschedules
        // pollRunnable.
        MessageSendCallback responseCallback=new MessageSendCallback(this,message);
        AsyncTask<JSONObject, Integer, ServiceResponse> jsonRequestTask = new JsonRequestTask(null,responseCallback);
        jsonRequestTask.execute(jsonObject);
    }

    @Override
    public void onMapReady(GoogleMap mapInstance) {
        Log.d(mapLogTag,"OnMapReady");
        this.mapInstance = mapInstance;
        mapInstance.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                Log.d("Camera postion change" + "", cameraPosition + "");
                currentLatLng = cameraPosition.target;
                ChatFragment.this.mapInstance.clear();

                try {
                    Location tempLocation = new Location("");
                    tempLocation.setLatitude(currentLatLng.latitude);
                    tempLocation.setLongitude(currentLatLng.longitude);
                    locationMarkerText.setText("Lat : " + currentLatLng.latitude + "," + "Long : " + currentLatLng.longitude);
                    locationString = currentLatLng.latitude + "|" + currentLatLng.longitude+"|"+"1";

                    // Cancelling the earlier lookup stops its onPostExecute, so a slower, older
                    // address cannot overwrite the newer one.
                    if (addressTask != null) {
                        addressTask.cancel(true);
                    }
                     addressTask = new AddressLookupTask();
                    addressTask.execute(currentLatLng);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
    // The latest reverse-geocoding task, kept so that the next camera move can cancel it.
    AddressLookupTask addressTask=null;
    @Override
    public void onConnected(Bundle bundle) {

        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(),"android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(),"android.permission.ACCESS_COARSE_LOCATION") !=PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Location tempLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (tempLocation != null) {
            moveMapToLocation(tempLocation);
            Log.d(mapLogTag, "ON connected");
        } else {
            try {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
         }
        try {
            LocationRequest mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(10000);
            mLocationRequest.setFastestInterval(5000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, this);
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(mapLogTag, "Connection suspended");
        googleApiClient.connect();
    }

    // Animates to the given position at zoom 19 and tilt 70 with zoom buttons hidden and the
    // my-location button shown, and writes the coordinates to the marker text. It needs a location
    // permission and a ready map; without the map it shows a toast.
    private void moveMapToLocation(Location tempLocation) {
        Log.d(mapLogTag, "Reaching map" + mapInstance);
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(),"android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(),"android.permission.ACCESS_COARSE_LOCATION") !=PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (mapInstance != null) {
            mapInstance.getUiSettings().setZoomControlsEnabled(false);
            LatLng latLng = new LatLng(tempLocation.getLatitude(), tempLocation.getLongitude());
            CameraPosition.Builder positionBuilder = new CameraPosition.Builder();
            positionBuilder.target(latLng);
            positionBuilder.zoom(19.0f);
            positionBuilder.tilt(70.0f);
            CameraPosition cameraPosition = positionBuilder.build();
            mapInstance.getUiSettings().setMyLocationButtonEnabled(true);
            mapInstance.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            locationMarkerText.setText("Lat : " + tempLocation.getLatitude() + "," + "Long : " + tempLocation.getLongitude());

        } else {
            Toast.makeText(getActivity(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
        }
    }

    // Returns the first address for the point as its lines, each followed by a newline, or an
    // empty string on failure or when nothing is found (get(0) on an empty list throws into the
    // catch). Geocoder blocks, so this is called from AddressLookupTask's background thread.
    private String reverseGeocode(double lat, double lng) {
        String displayAddress = "";
        Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());

        try {
            List<Address> addressList = geocoder.getFromLocation(lat, lng, 1);
            if (addressList != null) {
                Address address = addressList.get(0);
                StringBuilder builder = new StringBuilder("");
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    builder.append(address.getAddressLine(i)).append("\n");
                }
                displayAddress = builder.toString();
            }
        } catch (Exception fetchException) {
            fetchException.printStackTrace();

        }

        return displayAddress;
    }

    // Looks up the address for the field currentLatLng, set by the camera listener just before
    // execution, rather than its argument, and writes the result into the address field on the UI
    // thread.
    public class AddressLookupTask extends AsyncTask<LatLng, String, String> {
        @Override
        protected String doInBackground(LatLng... params) {
            String addressString = reverseGeocode(currentLatLng.latitude, currentLatLng.longitude);

            return addressString;
        }

        @Override
        protected void onPostExecute(String result) {

            addressField.setText(result);
            super.onPostExecute(result);
        }
    }

     // Runs nothing in the background; it only defers initMapViews to a later pass on the UI
     // thread.
     class MapInitTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            initMapViews();
            super.onPostExecute(result);
        }
    }

    class LocationResultReceiver extends ResultReceiver{
        LocationResultReceiver(Handler handler) {
            super(handler);
        }

    }
}
