/*
 * Shows one post on a scrolling page, fetched by the integer "typeId" argument. onCreateView binds
 * the views, places a random banner, wires share and the local favorite button, then calls
 * loadEventDetails, which sends a JsonRequestTask with method "event". When the reply arrives it
 * fills the text and picks one media area from the post's "kind": audio through loadAudio, a
 * YouTube player through playYoutube, or an image slider through setupSlider. Likes, comments,
 * download, link and location controls appear only when cached app settings and the post's own
 * fields both allow them. The parsed post (eventJson, eventId, imageShow) and the audio state
 * (mediaPlayer, isPlaying, handler) are fields shared by the listeners that run later.
 */
package grand.tneenvillege.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.pkmmte.view.CircularImageView;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.ImageHolder;
import grand.tneenvillege.ImageLoader;
import grand.tneenvillege.R;
import grand.tneenvillege.TextHolder;
import grand.tneenvillege.activities.ZoomedImage;
import grand.tneenvillege.adapters.GalleryAdapter;
import grand.tneenvillege.adapters.RandomItemAdapter;
import com.daimajia.slider.library.SliderLayout;
import grand.tneenvillege.jess.GridViewBase;
import grand.tneenvillege.jess.TwoWayGridView;
import grand.tneenvillege.like.LikeButton;
import grand.tneenvillege.like.LikeListener;
import grand.tneenvillege.models.Banner;
import grand.tneenvillege.models.MenuEntry;
import grand.tneenvillege.models.RandomItem;
import grand.tneenvillege.network.FilePathHelper;
import grand.tneenvillege.network.JsonRequestTask;
import grand.tneenvillege.network.ServiceResponse;
import grand.tneenvillege.network.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the scroll view's callback, so onScrollChanged can move the current header view as the
 * page scrolls.
 */
public class EventDetailsFragment extends Fragment implements ObservableScrollViewCallbacks {
    View rootView;
    TextView titleView, detailsView, timeView, loversNumber, commentsNumber;
    LinearLayout shareLayout;
    RandomItemAdapter randomAdapter;
    TwoWayGridView randomGrid;
    /**
     * Related items parsed from the reply's "random" array; the grid click handler indexes into
     * this list by position.
     */
    ArrayList<RandomItem> randomItems = null;
    Button linkButton, locationButton, downloadButton;
    /**
     * Maps a caption such as "Slide 0" to a full image URL. It is created as a LinkedHashMap in
     * onCreateView, so slides are added in the same order as the server's "slider" array.
     */
    HashMap<String, String> slideUrls;
    LikeButton likeButton;
    /**
     * Gallery mode from the post's "image_show". With 0 every image goes into the slider. With 1
     * only the first goes to the slider and the rest to the list gallery. With 2 or more, no
     * slider entries are made and only the gallery is shown.
     */
    int imageShow = 0;
    ArrayList<TextHolder> slideItems;
    /**
     * Header view that onScrollChanged offsets: the slider or the YouTube frame. It is not set for
     * audio posts, and onScrollChanged wraps its use in a try.
     */
    View currentView;
    /**
     * eventId starts empty and is set from the reply's "id". Likes and comments send it as
     * "post_id", so they need the reply first.
     */
    String audioUrl, eventId = "";
    ProgressBar progressBar;
    RelativeLayout playLayout;
    SharedPreferences prefs;
    JSONObject eventJson;
    /**
     * Only commentsActive has no initial value here, so it stays null until the reply is parsed.
     */
    Boolean commentsActive, likesActive = false, commentsEnabled = false, showCommentsFlag = false;
    private SeekBar seekBar;
    private ImageButton playButton;
    private TextView soundLengthView, currentTimeView;
    /**
     * Audio positions in milliseconds, read from the MediaPlayer. They are kept as doubles and
     * cast when formatted or sent to the seek bar.
     */
    private double currentPosition = 0.0, duration = 0.0;
    Boolean isPlaying = false;
    private ObservableScrollView scrollView;
    /**
     * Runs progressRunnable every 100 ms while audio plays.
     */
    private Handler handler = new Handler();
    /**
     * Set to 1 after the seek bar's maximum is set to the audio length, so later plays skip that
     * step.
     */
    public int seekMaxSet = 0;
    private MediaPlayer mediaPlayer;
    /**
     * Updated by the YouTube player's fullscreen listener. It stays null until that listener
     * fires.
     */
    Boolean fullscreenFlag;
    @Override
    public void onResume(){
        super.onResume();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // Leaving the page stops and releases its audio and stops the progress loop.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pending tick is removed first so progressRunnable doesn't run against the player
        // that is released just below.
        handler.removeCallbacks(progressRunnable);
        try {
            // mediaPlayer is still null for posts without audio, or while LoadAudioTask hasn't
            // finished, so the catch absorbs that case.
            mediaPlayer.stop();
            mediaPlayer.release();
        } catch (Exception e) {
            e.getStackTrace();
        }
        // A view made again loads a new player, which starts stopped.
        isPlaying = false;
        seekMaxSet = 0;
    }

    /**
     * Keeps the whole reply, because eventJson is replaced by the first "event" object.
     * setupSlider still needs "slider" from the top level.
     */
    JSONObject eventRootJson;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Order matters: every findViewById runs before loadEventDetails, since the reply callback
        // writes into these fields.
        rootView = inflater.inflate(R.layout.event_details, container, false);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.image);
        // "userSetting" holds the user's id, name, photo and login flag, which the like, comment
        // and name requests read.
        prefs = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);
        slideUrls = new LinkedHashMap<String, String>();
        titleView = (TextView) rootView.findViewById(R.id.title);
        timeView = (TextView) rootView.findViewById(R.id.time);
        detailsView = (TextView) rootView.findViewById(R.id.details);
        likeButton = (LikeButton) rootView.findViewById(R.id.like);
        shareLayout = (LinearLayout) rootView.findViewById(R.id.share_layout);
        randomGrid = (TwoWayGridView) rootView.findViewById(R.id.random_grid);
        scrollView = (ObservableScrollView) rootView.findViewById(R.id.scroll);
        scrollView.setScrollViewCallbacks(this);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        linkButton = (Button) rootView.findViewById(R.id.link);
        downloadButton = (Button) rootView.findViewById(R.id.downloadFile);
        locationButton = (Button) rootView.findViewById(R.id.goLocation);

        loversNumber = (TextView) rootView.findViewById(R.id.lovers_number);
        commentsNumber = (TextView) rootView.findViewById(R.id.comments_number);
        // Declared final so the click listener below can use it.
        final ImageView banner = (ImageView) rootView.findViewById(R.id.banner);
        // Display options for the banner image
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageForEmptyUri(0);
        builder.showImageOnFail(0);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        DisplayImageOptions options = builder.build();
        // Image loader configuration; it is built but not applied here
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(
                getActivity().getApplicationContext());
        configBuilder.threadPriority(3);
        configBuilder.denyCacheImageMultipleSizesInMemory();
        configBuilder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        configBuilder.tasksProcessingOrder(QueueProcessingType.LIFO);
        configBuilder.build();
        // With no banners, the view is hidden before the try below even starts.
        if (AppHelper.banners==null||AppHelper.banners.size()==0){
            banner.setVisibility(View.GONE);
        }
        try {

            // This one try covers both empty cases. A null banner list throws on size(), and an
            // empty one makes nextInt(0) throw IllegalArgumentException. Either way the catch
            // hides the banner.
            final Banner banner1 = AppHelper.banners.get(new Random().nextInt(AppHelper.banners.size()));
            // Banner image URL is baseUrl + "admin/img/" + file name. For example, image "x.png"
            // loads from baseUrl + "admin/img/x.png".
            new AppHelper().showImageWithOptions(getActivity(), banner, AppHelper.baseUrl + "admin/img/" + banner1.getImage(), options);
            banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty banner URL opens an in-app category built from the banner's target
                    // type and id. Otherwise the URL goes to an ACTION_VIEW intent, and any
                    // failure to start it is swallowed.
                    if (banner1.getUrl().equals("")) {
                        MenuEntry menuEntry = new MenuEntry();
                        menuEntry.setTitle(banner1.getTitle());
                        menuEntry.setDetails(banner1.getDetails());
                        menuEntry.setName(banner1.getName());
                        menuEntry.setType(banner1.getTargetType());
                        menuEntry.setTypeId(banner1.getTargetId());
                        new AppHelper().openCategory(menuEntry, getActivity());
                    } else {
                        try {
                            String link = banner1.getUrl();
                            Intent pageIntent = new Intent(Intent.ACTION_VIEW);
                            pageIntent.setData(Uri.parse(link));
                            startActivity(pageIntent);
                        } catch (Exception ex) {

                            ex.getStackTrace();
                        }
                    }
                }
            });
        } catch (Exception ex) {
            banner.setVisibility(View.GONE);

            ex.getStackTrace();
        }

        // Tints the loading spinner gray by multiplying its drawable's colors.
        progressBar.getIndeterminateDrawable().setColorFilter(
                Color.parseColor("#878787"), PorterDuff.Mode.MULTIPLY);

        // Only the click listener is set here. The title and details are read when clicked, so a
        // share after loading includes the loaded text.
        setupShare();
        // INVISIBLE rather than GONE keeps the button's space in the layout when the "fav_admin"
        // setting is "0".
        if (AppHelper.getCachedSetting(getActivity(),"fav_admin").equals("0")){
            likeButton.setVisibility(View.INVISIBLE);
        }
        // Local favorite state, looked up by the typeId as a string.
        liked = new AppHelper().isLiked(getActivity(),getArguments().getInt("typeId")+"");
        likeButton.setLiked(liked);
        likeButton.setOnLikeListener(new LikeListener() {

            @Override
            public void unLiked(LikeButton button) {
                // Both callbacks hand toggleLike the current state and show what it returns, so
                // the button follows the stored value rather than the direction of the tap.
                liked = new AppHelper().toggleLike(getActivity(), liked, getArguments().getInt("typeId")+"");
                likeButton.setLiked(liked);

            }

            @Override
            public void liked(LikeButton button) {
                liked = new AppHelper().toggleLike(getActivity(), liked, getArguments().getInt("typeId")+"");
                likeButton.setLiked(liked);

            }
        });
        // Starts the async request. The views filled from the reply stay empty until its callback
        // runs.
        loadEventDetails();

        return rootView;
    }

    /**
     * Requests the post and wires the page from the reply. All parsing runs in the task's
     * completion callback.
     */
    public void loadEventDetails() {
        JsonRequestTask.AsyncTaskCompleteListener l = new JsonRequestTask.AsyncTaskCompleteListener() {
            @Override
            public void onTaskComplete(ServiceResponse mServiceResponse) {
                try {
                    // A reply that isn't a JSON object throws here, and the outer catch skips the
                    // whole page setup.
                    JSONObject jsonResponse = new JSONObject(mServiceResponse.getResponse());
                    eventJson = jsonResponse;
                    eventRootJson = eventJson;


                    try {

                        // Related items are optional. A missing or malformed "random" array only
                        // skips the grid, and the rest of the parsing goes on.
                        JSONArray randomJson = eventJson.getJSONArray("random");
                        parseRandomItems(randomJson);
                    } catch (Exception ex) {
                        ex.getStackTrace();

                    }
                    // The post is the first element of "event". If it is missing, the outer catch
                    // ends parsing with the text views left empty.
                    JSONArray jArray = eventJson.getJSONArray("event");
                    eventJson = jArray.getJSONObject(0);
                    // Text fields are keyed by locale. For example, with locale "en" the title
                    // comes from "name_en" and the details from "details_en".
                    titleView.setText(eventJson.getString("name_" + AppHelper.locale));
                    imageUrl = AppHelper.filesUrl + "posts/" + eventJson.getString("image");
                    detailsView.setText(eventJson.getString("details_" + AppHelper.locale));
                    timeView.setText(eventJson.getString("created"));
                    eventId = eventJson.getString("id");
                    // Any missing field from here on jumps to the catch and skips the remaining
                    // controls. imageShow then keeps its earlier value, 0 on first load, so the
                    // slider gets every image.
                    try {
                        commentsEnabled = (eventJson.getInt("comments_active") == 1);
                        commentsActive = (AppHelper.getCachedSetting(getActivity(), "comments_active").equals("1"));
                        // Likes need all three switches set to "1": the app-wide
                        // "grand_likes_active", the cached "likes_active", and the post's own
                        // "likes_active".
                        likesActive = (AppHelper.getCachedSetting(getActivity(), "grand_likes_active").equals("1")&&AppHelper.getCachedSetting(getActivity(), "likes_active").equals("1")&&eventJson.getString("likes_active").equals("1"));
                        // This final value needs "grand_comments_active" and "comments_active"
                        // from the cache to be "1", and the post's "comments_active" to equal 1.
                        commentsEnabled = (AppHelper.getCachedSetting(getActivity(), "grand_comments_active").equals("1") && (AppHelper.getCachedSetting(getActivity(), "comments_active").equals("1"))&& (eventJson.getInt("comments_active") == 1) && (eventJson.getInt("comments_active") == 1));
                        if (likesActive) {
                            setupLikes();
                        }
                        if (commentsEnabled) {
                            setupComments();
                        }
                        // Counts are shown as the server's strings. The like and comment handlers
                        // later parse them back with Integer.parseInt to add or subtract one.
                        loversNumber.setText(eventJson.getString("likes_num") + "");
                        commentsNumber.setText(eventJson.getString("comments_num") + "");
                        imageShow = eventJson.getInt("image_show");
                        downloadButton.setText(eventJson.getString("file_text_"+AppHelper.locale));
                        downloadButton.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                try {
                                    // The file URL is built at click time: filesUrl + "posts/" +
                                    // the post's "post_file". Any error message is shown to the
                                    // user.
                                    new AppHelper().downloadFile(getActivity(), AppHelper.filesUrl + "posts/" + eventJson.getString("post_file"));
                                } catch (Exception ex) {
                                    UiUtils.showMessage(getActivity(), ex.getMessage());
                                }
                            }
                        });
                        linkButton.setText(eventJson.getString("url_text_"+AppHelper.locale));
                        linkButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Opens the post's "post_url" in whatever app handles
                                    // ACTION_VIEW. If it can't be opened, nothing is shown.
                                    Intent pageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(eventJson.getString("post_url")));
                                    startActivity(pageIntent);
                                } catch (Exception ex) {

                                }
                            }
                        });
                        // The location button is shown only when the "posts_enable_location"
                        // setting and the post's "location_active" are both "1".
                        if (AppHelper.getCachedSetting(getActivity(), "posts_enable_location").equals("1")&&eventJson.getString("location_active").equals("1")) {
                            locationButton.setVisibility(View.VISIBLE);
                        }
                        // org.json returns the text "null" for a JSON null, so the file button
                        // needs a value that is neither "null" nor empty, plus the
                        // "posts_enable_file" setting.
                        if (AppHelper.getCachedSetting(getActivity(), "posts_enable_file").equals("1")&&(!eventJson.getString("post_file").equals("null")&&!eventJson.getString("post_file").equals(""))) {
                            downloadButton.setVisibility(View.VISIBLE);
                        }
                        // Same rule for the link button, using "post_url" and the
                        // "posts_enable_url" setting.
                        if (AppHelper.getCachedSetting(getActivity(), "posts_enable_url").equals("1")&&(!eventJson.getString("post_url").equals("null")&&!eventJson.getString("post_url").equals(""))) {
                            linkButton.setVisibility(View.VISIBLE);
                        }
                        locationButton.setText(eventJson.getString("location_text_"+AppHelper.locale));
                        locationButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // The map screen gets the post's coordinates, its localized
                                    // name, and isItem=true.
                                    Intent mapIntent = new Intent(getActivity(), BranchLocation.class);
                                    mapIntent.putExtra("lat", eventJson.getDouble("location_lat"));
                                    mapIntent.putExtra("lng", eventJson.getDouble("location_lng"));
                                    mapIntent.putExtra("isItem", true);
                                    mapIntent.putExtra("name", eventJson.getString("name_"+AppHelper.locale));
                                    startActivity(mapIntent);

                                } catch (Exception ex) {

                                }
                            }
                        });
                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                    // File name of the audio. LoadAudioTask builds the full URL from it under
                    // filesUrl + "posts/".
                    audioUrl = eventJson.getString("audio");
                    // The "kind" field picks exactly one media area: 2 is audio, 3 is YouTube with
                    // the "youtube" id, and anything else is the image slider.
                    if (eventJson.getInt("kind") == 2) {
                        loadAudio();
                    }else if (eventJson.getInt("kind") == 3) {
            playYoutube(eventJson.getString("youtube"));
                    } else {
                        // Reads from eventRootJson because eventJson now points at the inner post
                        // object.
                        setupSlider(eventRootJson.getJSONArray("slider"));
                    }
                    // This local prefs shadows the field and reads the separate "userItems" store.
                    // There "likes" is a comma-separated list of ids, with a fixed string as
                    // default.
                    SharedPreferences prefs = getActivity().getSharedPreferences("userItems", Context.MODE_PRIVATE);
                    String likes = prefs.getString("likes", "999999");
                    String[] likedIds = likes.split("\\,");
                    // Replaces the value set in onCreateView. For example, likes "12,40,7" with
                    // typeId 40 splits into three ids and gives liked = true.
                    liked = Arrays.asList(likedIds).contains(getArguments().getInt("typeId")+"");
                    likeButton.setLiked(liked);
                    scrollView.setVerticalScrollbarPosition(0);


                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        };
        AsyncTask<JSONObject, Integer, ServiceResponse> task = new JsonRequestTask(getActivity(), l);
        JSONObject obj = new JSONObject();
        try {
            // Request body is {"method":"event","type":0,"id":typeId}. A missing "typeId" argument
            // makes getInt give 0.
            obj.put("method", "event");
            obj.put("type", 0);
            obj.put("id", getArguments().getInt("typeId"));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        task.execute(obj);
    }

    /**
     * Lists the slider images after the first one, which setupSlider put into slideItems before
     * calling this. Tapping a row opens that image zoomed.
     */
    public void setupGallery() {
        ListView gallaryList = (ListView) rootView.findViewById(R.id.gallaryList);
        GalleryAdapter galleryAdapter = new GalleryAdapter(getActivity(), slideItems);
        gallaryList.setAdapter(galleryAdapter);
        gallaryList.setVisibility(View.VISIBLE);
        // The list sits inside the scroll view, so its height is set to the full height of its
        // rows rather than letting it scroll by itself.
        new ListHeightHelper().setListViewHeight(gallaryList, 0);
        gallaryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent zoomImageIntent = new Intent(getActivity(), ZoomedImage.class);
                zoomImageIntent.putExtra("image", AppHelper.filesUrl + "posts/" + slideItems.get(position).getText());
                zoomImageIntent.putExtra("offline", false);
                startActivity(zoomImageIntent);
            }
        });
    }

    /**
     * Wires the server-side "love" counter, which is separate from the local favorite likeButton.
     * Both directions send the same "like" method, and the reply decides the outcome.
     */
    public void setupLikes() {
        loversNumber = (TextView) rootView.findViewById(R.id.lovers_number);
        RelativeLayout likesCommentsLayout = (RelativeLayout) rootView.findViewById(R.id.likesCommentLayout);
        likesCommentsLayout.setVisibility(View.VISIBLE);
        final LikeButton love = (LikeButton) rootView.findViewById(R.id.love);
        love.setVisibility(View.VISIBLE);
            loversNumber.setVisibility(View.VISIBLE);
        // The starting state comes from the local loved-ids record for this eventId.
        love.setLiked(new AppHelper().isLoved(getActivity(), eventId + ""));

        love.setOnLikeListener(new LikeListener() {
            @Override
            public void unLiked(LikeButton likeButton) {
                JsonRequestTask.AsyncTaskCompleteListener taskCompleteListener = new JsonRequestTask.AsyncTaskCompleteListener() {
                    @Override
                    public void onTaskComplete(ServiceResponse mServiceResponse) {
                        if (mServiceResponse.getStatus().equals("ConnectionError")) {
                            UiUtils.showMessage(getActivity(), getResources().getString(R.string.connection_error));
                        } else {
                            if (mServiceResponse.getResponse().contains("done")) {
                                love.setLiked(false);
                                // Subtracts one from the shown count on success. For example, "5"
                                // becomes "4". unLiked passes true to toggleLove and liked passes
                                // false.
                                loversNumber.setText(Integer.parseInt(loversNumber.getText() + "") - 1 + "");
                                new AppHelper().toggleLove(getActivity(), true, eventId + "");
                            } else if (mServiceResponse.getResponse().contains("server_error")) {
                                UiUtils.showMessage(getActivity(), getResources().getString(R.string.server_error));
                            }

                        }
                    }
                };
                AsyncTask<JSONObject, Integer, ServiceResponse> task = new JsonRequestTask(getActivity(), taskCompleteListener);
                prefs = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);
                JSONObject obj = new JSONObject();
                try {
                    obj.put("method", "like");
                    // The user id defaults to 0 when none is stored in "userSetting".
                    obj.put("user_id", prefs.getInt("id", 0));
                    obj.put("post_id", eventId + "");
                    // execute sits inside the try, so if building the JSON fails, no request is
                    // sent.
                    task.execute(obj);
                } catch (Exception ex) {
                }
                // The button is shown as unloved right away. The reply handler sets it again only
                // on "done".
                love.setLiked(false);
            }

            @Override
            public void liked(LikeButton likeButton) {
                JsonRequestTask.AsyncTaskCompleteListener taskCompleteListener = new JsonRequestTask.AsyncTaskCompleteListener() {
                    @Override
                    public void onTaskComplete(ServiceResponse mServiceResponse) {
                        if (mServiceResponse.getStatus().equals("ConnectionError")) {
                            UiUtils.showMessage(getActivity(), getResources().getString(R.string.connection_error));
                        } else {
                            // "liked_before" is checked before "done", so a repeat like neither
                            // bumps the count nor changes local state.
                            if (mServiceResponse.getResponse().contains("liked_before")) {

                            } else if (mServiceResponse.getResponse().contains("done")) {
                                // On success the count goes up by one, the button is marked, and
                                // the local loved record is updated.
                                loversNumber.setText(Integer.parseInt(loversNumber.getText() + "") + 1 + "");
                                love.setLiked(true);
                                new AppHelper().toggleLove(getActivity(), false, eventId + "");

                            }

                        }
                    }
                };
                AsyncTask<JSONObject, Integer, ServiceResponse> task = new JsonRequestTask(getActivity(), taskCompleteListener);
                prefs = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);
                JSONObject obj = new JSONObject();
                try {
                    obj.put("method", "like");
                    obj.put("user_id", prefs.getInt("id", 0));
                    obj.put("post_id", eventId + "");
                    task.execute(obj);
                } catch (Exception ex) {
                }

            }
        });
    }
    /**
     * Shows the comment count area and wires two actions. The pencil image opens the comment flow,
     * and tapping the area opens the comment list.
     */
    public void setupComments() {
        LinearLayout commentsLayout = (LinearLayout) rootView.findViewById(R.id.commentsLayout);
        commentsLayout.setVisibility(View.VISIBLE);
        commentsNumber = (TextView) rootView.findViewById(R.id.comments_number);
        RelativeLayout likesCommentsLayout = (RelativeLayout) rootView.findViewById(R.id.likesCommentLayout);
        likesCommentsLayout.setVisibility(View.VISIBLE);
        final ImageView makeComment = (ImageView) rootView.findViewById(R.id.makeComment);
        makeComment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user with no stored name is first asked for one. showAddNameDialog opens the
                // comment dialog itself once the name is saved.
                if (prefs.getString("name", "").equals("")) {
                    showAddNameDialog();
                } else {
                    showCommentDialog();
                }
            }
        });
        // Writing is allowed when visitors may comment or the user is logged in, and new comments
        // are on, and commentsEnabled from the reply is true.
        if ((AppHelper.getCachedSetting(getActivity(), "visitors_comments_active").equals("1") ||prefs.getBoolean("login",false))&& AppHelper.getCachedSetting(getActivity(), "new_comments_active").equals("1") && commentsEnabled) {
            makeComment.setVisibility(View.VISIBLE);
        }
        commentsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment list is added on top of frame_container and put on the back stack,
                // so Back returns to this post.
                Fragment fragment = new CommentsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("id", eventId + "");
                bundle.putString("name", titleView.getText() + "");
                // imageName is set only by setupSlider, so it is empty for audio and YouTube
                // posts.
                bundle.putString("image", imageName);
                fragment.setArguments(bundle);
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.frame_container, fragment);
                // The back-stack entry name is the localized "show comments" string, a comma, and
                // a fixed suffix.
                fragmentTransaction.addToBackStack(getString(R.string.show_comments) + ",24nu50");
                fragmentTransaction.commit();
            }
        });
        if (showCommentsFlag) {
            makeComment.setVisibility(View.VISIBLE);
        }
    }

    /**
     * First set to the post's own image URL, then replaced by the first slider image. The
     * single-image tap overlay opens it.
     */
    String imageUrl = "";
    String imageName = "";
    /**
     * Fills the slider from the "slider" array according to imageShow. It also fills slideItems
     * for the gallery and records the first image's name and URL.
     */
    public void setupSlider(JSONArray json) {
            slideItems = new ArrayList<TextHolder>();
        SliderLayout sliderShow = (SliderLayout) rootView.findViewById(R.id.slider);
        sliderShow.setVisibility(View.VISIBLE);

        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject album = json.getJSONObject(i);
                if (i > 0) {
                    TextHolder textHolder = new TextHolder();
                    textHolder.setText(i + "");
                    // The second setText replaces the index, so each holder keeps only the image
                    // file name.
                    textHolder.setText(album.getString("image"));

                    slideItems.add(textHolder);
                }
                if (i == 0) {
                    imageName = album.getString("image");
                    imageUrl = AppHelper.filesUrl + "posts/" + album.getString("image");
                }
                // Trace for three images with imageShow 1: image 0 enters slideUrls and imageShow
                // becomes 2, images 1 and 2 are skipped, and the gallery lists those two.
                if (imageShow<2) {
                    slideUrls.put("Slide " + i, AppHelper.filesUrl + "posts/" + album.getString("image"));
                }
                if (imageShow==1) {
                    imageShow = 2;
                }

            }
            // Gallery mode is decided after the loop, so the imageShow 1 case reaches it through
            // the switch to 2 above.
            if (imageShow > 1) {
                setupGallery();
            }
        } catch (JSONException ex) {
            ex.printStackTrace();

        }
        // A clickable overlay shown only when there is exactly one slide. It opens imageUrl
        // zoomed.
        final RelativeLayout blockLayout = (RelativeLayout) rootView.findViewById(R.id.blockLayout);
        blockLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent zoomImageIntent = new Intent(getActivity(), ZoomedImage.class);
                zoomImageIntent.putExtra("image", imageUrl);
                zoomImageIntent.putExtra("offline", false);
                startActivity(zoomImageIntent);
            }
        });
        if (slideUrls.size()==1) {
            blockLayout.setVisibility(View.VISIBLE);
        }
        currentView=sliderShow;
        // Each caption becomes one TextSliderView. A slide tap opens that slide's own URL zoomed.
        for (String name : slideUrls.keySet()) {
            BaseSliderView sliderView =
                    new TextSliderView(getActivity());

            sliderView.description(name);
            sliderView.image(slideUrls.get(name));
            sliderView.setScaleType(BaseSliderView.ScaleType.CenterCrop);
            sliderView.setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                @Override
                public void onSliderClick(BaseSliderView slider) {

                    Intent zoomImageIntent = new Intent(getActivity(), ZoomedImage.class);
                    zoomImageIntent.putExtra("image", slider.getUrl());
                    zoomImageIntent.putExtra("offline", false);
                    startActivity(zoomImageIntent);
                }
            });

            sliderView.description(name);
            sliderView.image(slideUrls.get(name));
            // Set after CenterCrop, so Fit is the scale type in effect when the slide is added.
            sliderView.setScaleType(BaseSliderView.ScaleType.Fit);

            sliderView.bundle(new Bundle());
            // The caption is also stored in the slide's bundle under "extra".
            sliderView.getBundle().putString("extra", name);

            sliderShow.addSlider(sliderView);
        }
        sliderShow.setPresetTransformer(SliderLayout.Transformer.Accordion);
        sliderShow.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        sliderShow.setCustomAnimation(new DescriptionAnimation());
        // Accordion transition, centered bottom indicator, and 4000 ms per slide.
        sliderShow.setDuration(4000);
    }
    /**
     * Image view in the open comment dialog. onActivityResult writes the picked picture into it.
     */
    ImageView commentImage;
    /**
     * Avatar file name sent with "add_name". The gender images in showAddNameDialog switch it
     * between the boy and girl names.
     */
    String photoName = "temp_boy.png";
    /**
     * Builds and shows the comment dialog. Save posts "comment_item" with the text and, when one
     * was picked, a Base64 image.
     */
    public void showCommentDialog() {
        // A new comment starts without the picture of the one before.
        hasImage = false;

        View commentDialog = LayoutInflater.from(getActivity()).inflate(R.layout.make_comment, null);
        commentImage = (ImageView) commentDialog.findViewById(R.id.commentImage);
        // The "comments_attash" setting "0" hides the image attach control.
        if(AppHelper.getCachedSetting(getActivity(),"comments_attash").equals("0")){
            commentImage.setVisibility(View.GONE);
        }
        commentImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Request code 1. onActivityResult does not compare it and handles any OK result.
                startActivityForResult(Intent.createChooser(intent, "Choose Picture"),1);
            }
        });

        final EditText commentField = (EditText) commentDialog.findViewById(R.id.comment);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Animation_AppCompat_Dialog));
        alertDialogBuilder.setTitle("");
        alertDialogBuilder.setView(commentDialog);
        // Not cancelable, so only the two buttons close it.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.save),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // An empty comment shows a "fill data" message. The dialog still closes,
                        // because AlertDialog buttons dismiss it after their listener.
                        if ((commentField.getText() + "").equals("")) {
                            UiUtils.showMessage(getActivity(), getResources().getString(R.string.fill_data));
                        } else {

                            JsonRequestTask.AsyncTaskCompleteListener l = new JsonRequestTask.AsyncTaskCompleteListener() {
                                @Override
                                public void onTaskComplete(ServiceResponse mServiceResponse) {
                                    if (mServiceResponse.getStatus().equals("ConnectionError")) {
                                        UiUtils.showMessage(getActivity(), getResources().getString(R.string.connection_error));
                                    } else {
                                        if (mServiceResponse.getResponse().contains("done")) {

                                            // The shown count goes up by one only when the reply
                                            // contains "done".
                                            commentsNumber.setText((Integer.parseInt(commentsNumber.getText() + "") + 1) + "");
                                            UiUtils.showMessage(getActivity(), getResources().getString(R.string.comment_added));

                                        }
                                    }

                                }
                            };
                            AsyncTask<JSONObject, Integer, ServiceResponse> task = new JsonRequestTask(getActivity(), l);
                            prefs = getActivity().getSharedPreferences("userSetting", getActivity().MODE_PRIVATE);

                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("method", "comment_item");
                                obj.put("user_id", prefs.getInt("id", 0));
                                obj.put("post_id", eventId + "");
                                obj.put("comment", commentField.getText() + "");
                                obj.put("name", prefs.getString("name", ""));
                                // Sent as 0 by default and replaced with 1, the Base64 data and a
                                // name only when an image was picked.
                                obj.put("comment_have_image", 0);
                                // The comment is sent as active (1) when "comment_approval_active"
                                // is "0". Otherwise it is sent as 0 and waits for approval.
                                obj.put("active", AppHelper.getCachedSetting(getActivity(), "comment_approval_active").equals("0") ? 1 : 0);
                                if (hasImage) {
                                    obj.put("comment_have_image", 1);
                                    obj.put("image", (imageBase64));
                                    // Image name is eventId, user id and file name joined. For
                                    // example, post "15", user 7 and "a.jpg" give "157a.jpg".
                                    obj.put("image_name", eventId + "" + prefs.getInt("id", 0) + imageFileName);
                                }
                                task.execute(obj);
                            } catch (Exception ex) {
                            }

                        }

                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        (alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)).setTextColor(Color.parseColor(AppHelper.themeColor));
        (alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)).setTextColor(Color.parseColor(AppHelper.themeColor));


    }
    /**
     * Asks for a display name and avatar before the first comment. Send posts "add_name". Cancel
     * closes the dialog and also finishes the hosting activity.
     */
    public void showAddNameDialog() {
        final android.app.Dialog dialog = new android.app.Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.add_name);
        dialog.setCancelable(false);

        Button sendButton = (Button) dialog.findViewById(R.id.send);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancel);

        final CircularImageView boyImage = (CircularImageView) dialog.findViewById(R.id.boy);
        final CircularImageView girlImage = (CircularImageView) dialog.findViewById(R.id.girl);
        final TextView nameField = (TextView) dialog.findViewById(R.id.name);
        // The boy avatar is highlighted first, to match the default photoName.
        boyImage.setBorderColor(Color.parseColor(AppHelper.themeColor));
        girlImage.setBorderColor(Color.TRANSPARENT);
        try {
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } catch (Exception ex) {
            ex.getStackTrace();
        }
        boyImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                girlImage.setBorderColor(Color.TRANSPARENT);
                boyImage.setBorderColor(Color.parseColor(AppHelper.themeColor));
                photoName = "temp_boy.png";

            }
        });
        girlImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                boyImage.setBorderColor(Color.TRANSPARENT);
                girlImage.setBorderColor(Color.parseColor(AppHelper.themeColor));
                photoName = "temp_girl.png";

            }
        });

        // Sends the entered name, the chosen photo name, and the stored user id.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JsonRequestTask.AsyncTaskCompleteListener l = new JsonRequestTask.AsyncTaskCompleteListener() {

                    @Override
                    public void onTaskComplete(ServiceResponse mServiceResponse) {
                        // Only a reply of exactly "1" counts as success. Then name and photo are
                        // saved, the dialog closes, and the comment dialog opens. Other replies,
                        // apart from a connection error, leave the dialog open with no message.
                        if (mServiceResponse.getResponse().equals("1")) {
                            SharedPreferences.Editor editor = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE).edit();
                            editor.putString("name", nameField.getText() + "");
                            editor.putString("photo", photoName + "");
                            editor.commit();
                            dialog.cancel();
                            // Fetches "userSetting" again into the field right after the commit,
                            // before showCommentDialog and its listeners read from it.
                            prefs = getActivity().getSharedPreferences("userSetting", getActivity().MODE_PRIVATE);
                            showCommentDialog();
                        } else {
                            if (mServiceResponse.getStatus().equals("ConnectionError")) {
                                UiUtils.showMessage(getActivity(), getResources().getString(R.string.connection_error));
                            }
                        }

                    }

                };
                AsyncTask<JSONObject, Integer, ServiceResponse> task = new JsonRequestTask(getActivity(), l);
                JSONObject obj = new JSONObject();
                try {
                    obj.put("method", "add_name");
                    obj.put("id", prefs.getInt("id", 0));
                    obj.put("name", nameField.getText() + "");
                    obj.put("photo", photoName);
                } catch (Exception ex) {
                }
                task.execute(obj);
            }

        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // Cancelling leaves the screen entirely, not just the dialog.
                getActivity().finish();
            }
        });

        dialog.show();
    }
    /**
     * Filled by onActivityResult and read by the comment dialog's save. showCommentDialog resets
     * hasImage each time it opens.
     */
    String imageBase64 = "", imageFileName = "";
    Boolean hasImage = false;

    /**
     * Required by ObservableScrollViewCallbacks. Only onScrollChanged does anything.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    @Override
    public void onDownMotionEvent() {

    }

    private YouTubePlayer youtubePlayer;

    /**
     * Adds a YouTube player as a child fragment in the youtubeVideo frame, then cues and plays the
     * given video id once initialized.
     */
    public void playYoutube(String youtubeId) {
        YouTubePlayerSupportFragment youTubePlayerSupportFragment = YouTubePlayerSupportFragment.newInstance();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.youtubeVideo, youTubePlayerSupportFragment);
        transaction.commit();

        final String id = youtubeId;
        final FrameLayout youtubeLayout = (FrameLayout) rootView
                .findViewById(R.id.youtubeVideo);
        // The YouTube frame becomes the view that onScrollChanged shifts.
        currentView = youtubeLayout;
        youtubeLayout.setVisibility(View.VISIBLE);
        youTubePlayerSupportFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer,
                              boolean wasRestored) {
                // A restored player is left as it is. Only a fresh one gets the video and
                // listener.
                if (!wasRestored) {

                    youtubePlayer = youTubePlayer;
                    youtubePlayer.cueVideo(id);
                    youtubePlayer.setFullscreen(false);
                    youtubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                        @Override
                        public void onFullscreen(boolean inFullScreen) {
                            fullscreenFlag = inFullScreen;
                        }
                    });
                    youtubePlayer.play();
                }
            }

            // On failure nothing is shown, and the frame stays visible but empty.
            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider,
                                  YouTubeInitializationResult youTubeInitializationResult) {

            }
        });
    }
    /**
     * Shows the audio controls and keeps their views in fields, then loads the player in the
     * background. The play listeners are attached only after loading.
     */
    public void loadAudio() {
        RelativeLayout audioLayout = (RelativeLayout) rootView.findViewById(R.id.audioLayout);
        audioLayout.setVisibility(View.VISIBLE);
        playButton = (ImageButton) rootView.findViewById(R.id.play);
        playLayout = (RelativeLayout) rootView.findViewById(R.id.playLayout);
        soundLengthView = (TextView) rootView.findViewById(R.id.soundLength);
        currentTimeView = (TextView) rootView.findViewById(R.id.currentTime);
        new LoadAudioTask().execute();
    }

    class LoadAudioTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Uri myUri = Uri.parse(AppHelper.filesUrl + "posts/" + audioUrl);
            // MediaPlayer.create prepares the source before returning, which blocks, so it runs
            // off the main thread.
            mediaPlayer = MediaPlayer.create(getActivity(), myUri);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The page was left while the audio loaded, after onDestroyView let its player go.
            if (getView() == null) {
                if (mediaPlayer != null)
                    mediaPlayer.release();
                return;
            }
            // MediaPlayer.create gives null when the audio cannot be loaded.
            if (mediaPlayer == null) {
                Toast.makeText(rootView.getContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
                return;
            }
            // The seek bar shows progress only. It is made non-clickable, and no seek listener is
            // set.
            seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);


            seekBar.setClickable(false);

            // The whole play area and the play button run the same toggle, so a tap on either
            // pauses or resumes.
            playLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isPlaying) {


                        mediaPlayer.pause();
                        handler.removeCallbacks(progressRunnable);


                        isPlaying = false;
                        playButton.setImageResource(R.mipmap.play_icon);
                    } else {
                        mediaPlayer.start();
                        // Duration and position are read again on each start, so the time labels
                        // show the current spot after a pause.
                        duration = mediaPlayer.getDuration();
                        currentPosition = mediaPlayer.getCurrentPosition();
                        if (seekMaxSet == 0) {
                            seekBar.setMax(((int) duration));
                            seekMaxSet = 1;
                        }
                        // Formats milliseconds as mm:ss. For example, 125000 ms gives 2 minutes
                        // and 125 − 120 = 5 seconds, shown as "02:05".
                        soundLengthView.setText(String.format(
                                "%02d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes((long) duration),
                                TimeUnit.MILLISECONDS.toSeconds((long) duration)
                                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                                        .toMinutes((long) duration))));
                        currentTimeView.setText(String.format(
                                "%02d:%02d",
                                TimeUnit.MILLISECONDS
                                        .toMinutes((long) currentPosition),
                                TimeUnit.MILLISECONDS
                                        .toSeconds((long) currentPosition)
                                        - TimeUnit.MINUTES
                                        .toSeconds(TimeUnit.MILLISECONDS
                                                .toMinutes((long) currentPosition))));
                        seekBar.setProgress((int) currentPosition);
                        // The first tick comes 100 ms after start, and progressRunnable keeps
                        // scheduling itself from there.
                        handler.postDelayed(progressRunnable, 100);
                        isPlaying = true;

                        playButton.setImageResource(R.mipmap.pause_icon);
                    }
                }
            });

            playButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (isPlaying) {


                        mediaPlayer.pause();
                        handler.removeCallbacks(progressRunnable);


                        isPlaying = false;
                        playButton.setImageResource(R.mipmap.play_icon);
                    } else {
                        mediaPlayer.start();
                        duration = mediaPlayer.getDuration();
                        currentPosition = mediaPlayer.getCurrentPosition();
                        if (seekMaxSet == 0) {
                            seekBar.setMax(((int) duration));
                            seekMaxSet = 1;
                        }
                        soundLengthView.setText(String.format(
                                "%02d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes((long) duration),
                                TimeUnit.MILLISECONDS.toSeconds((long) duration)
                                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                                        .toMinutes((long) duration))));
                        currentTimeView.setText(String.format(
                                "%02d:%02d",
                                TimeUnit.MILLISECONDS
                                        .toMinutes((long) currentPosition),
                                TimeUnit.MILLISECONDS
                                        .toSeconds((long) currentPosition)
                                        - TimeUnit.MINUTES
                                        .toSeconds(TimeUnit.MILLISECONDS
                                                .toMinutes((long) currentPosition))));
                        seekBar.setProgress((int) currentPosition);
                        handler.postDelayed(progressRunnable, 100);
                        isPlaying = true;

                        playButton.setImageResource(R.mipmap.pause_icon);
                    }

                }
            });
        }
    }
    /**
     * Each tick copies the player position into the time label and seek bar. When the position
     * reaches the duration it shows "00:00", pauses, and switches the icon back to play.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {

            currentPosition = mediaPlayer.getCurrentPosition();
            currentTimeView.setText(String.format(
                    "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes((long) currentPosition),
                    TimeUnit.MILLISECONDS.toSeconds((long) currentPosition)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                            .toMinutes((long) currentPosition))));
            seekBar.setProgress((int) currentPosition);
            // Uses the duration read at the last start. Reaching it counts as the end even if the
            // player hasn't reported completion.
            if (currentPosition >= duration) {
                currentTimeView.setText(String.format(
                        "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes((long) 0),
                        TimeUnit.MILLISECONDS.toSeconds((long) 0)
                                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                                .toMinutes((long) 0))));
                try {
                    seekBar.setProgress(0);
                    mediaPlayer.pause();
                    isPlaying = false;
                    playButton.setImageResource(R.mipmap.play_icon);
                } catch (Exception ex) {

                }
            }
            // The runnable reschedules itself only while the audio plays, so polling stops with
            // playback.
            if (isPlaying) handler.postDelayed(this, 100);

        }
    };

    /**
     * Gives a parallax effect. Integer division moves the header half as far as the content, so
     * scrollY 301 gives a shift of 150 px.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll,
                                boolean dragging) {
        try {
            // Offsets the header view by half the scroll position
            ViewHelper.setTranslationY(currentView, scrollY / 2);
        } catch (Exception ex) {
            ex.getStackTrace();
        }
    }
    /**
     * Local favorite state, written by the like button listener in onCreateView and by
     * loadEventDetails.
     */
    Boolean liked = false;
    /**
     * Wires the share area to send a text chooser intent. The text has the title, details, an
     * optional web link, and the Android and iOS download links from cached settings.
     */
    public void setupShare() {
        shareLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String contentUrl = "";
                getActivity().getPackageName();
                try {
                    // The web link is added only when the "website" setting is "1". Otherwise
                    // contentUrl stays empty, and its line in the share text is blank.
                    if (AppHelper.getCachedSetting(getActivity(),"website").equals("1")) {
                        contentUrl=contentUrl+AppHelper.baseUrl;
                        // The locale prefix is added only when d_lang is "3" and the locale
                        // differs from the default language. For example, locale "en" and url
                        // "abc" give baseUrl + "en/i/abc".
                        if (AppHelper.getCachedSetting(getActivity(),"d_lang").equals("3")&&!AppHelper.language.equals(AppHelper.locale)) {
                            contentUrl = contentUrl + AppHelper.locale + "/";
                        }
                        contentUrl = contentUrl + "i/" + getArguments().getString("url");
                    }
                } catch (Exception ex) {

                    ex.getStackTrace();
                }
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");

                // Lines in order: title, details, web link, Android label and URL, iOS label and
                // URL.
                String shareBody = titleView.getText() + "\n" + detailsView.getText() + "\n" + contentUrl + "\n" + getResources().getString(R.string.download_android) + "\n" + AppHelper.getCachedSetting(getActivity(), "android_url") + "\n" +getResources().getString(R.string.download_ios) + "\n" + AppHelper.getCachedSetting(getActivity(), "ios_url");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, titleView.getText());
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));

            }
        });
    }

    /**
     * Builds RandomItem objects from the "random" array and shows them in the horizontal grid, or
     * hides the grid if the array is empty.
     */
    public void parseRandomItems(final JSONArray result) {
        try {
            randomItems = new ArrayList<RandomItem>();
            for (int i = 0; i < result.length(); i++) {
                JSONObject randomObj = result.getJSONObject(i);
                RandomItem item = new RandomItem();
                item.setProductQuantity(randomObj.getInt("product_quantity"));
                item.setCategoryId(randomObj.getInt("category_id"));
                item.setId(randomObj.getInt("id"));
                item.setName(randomObj.getString("name_" + AppHelper.locale));
                item.setType(randomObj.getInt("type"));
                item.setDetails(randomObj.getString("details_" + AppHelper.locale));
                item.setUrl(randomObj.getString("url_" + AppHelper.locale));
                item.setImage(randomObj.getString("image"));
                item.setPrice(randomObj.getDouble("price"));
                item.setPriceAfterDisc(randomObj.getDouble("price_after_disc"));
                item.setImage(randomObj.getString("image"));
                // Optional fields: the first missing one stops the rest of this block, but the
                // item is still added with the fields read so far.
                try {
                    item.setCommentsNum(randomObj.getInt("comments_num"));
                    item.setLikesNum(randomObj.getInt("likes_num"));
                    item.setCommentsNum(randomObj.getInt("comments_num"));
                    item.setLikesNum(randomObj.getInt("likes_num"));
                    item.setCommentsActive(randomObj.getString("comments_active"));
                    item.setLikesActive(randomObj.getString("likes_active"));
                    item.setPostUrl(randomObj.getString("post_url"));
                    item.setPostFile(randomObj.getString("post_file"));
                    item.setLocationLat(randomObj.getDouble("location_lat"));
                    item.setLocationLng(randomObj.getDouble("location_lng"));
                    item.setFileText(randomObj.getString("file_text_"+AppHelper.locale));
                    item.setUrlText(randomObj.getString("url_text_"+AppHelper.locale));
                    item.setLocationText(randomObj.getString("location_text_"+AppHelper.locale));
                    item.setImageShow(randomObj.getInt("image_show"));
                } catch (Exception ex) {
                    ex.getStackTrace();
                }
                // A missing required field above throws to the outer catch, so the grid is neither
                // filled nor hidden.
                randomItems.add(item);
            }
            if (randomItems.size() > 0) {
                // "posts_mid/" is passed to the adapter as the image folder for these items.
                randomAdapter = new RandomItemAdapter(getActivity(), randomItems, "posts_mid/");
                randomGrid.setAdapter(randomAdapter);
                randomGrid.setOnItemClickListener(new GridViewBase.OnItemClickListener() {
                    @Override
                    public void onItemClick(GridViewBase<?> parent, View view, int position, long id) {
                        // Opens the tapped item's own page through AppHelper.
                        new AppHelper().openItemPage(getActivity(), randomItems.get(position));

                    }
                });
            } else {
                randomGrid.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the comment image unchanged.
        if (resultCode == Activity.RESULT_OK) {
            // Resolves the picked content URI to a file path. Only files that exist on disk are
            // used.
            String filePath = new FilePathHelper().getPath(getActivity(), data.getData());
            File fileImg = new File(filePath);
            if (fileImg.exists()) {
                // The loaded holder gives both the preview bitmap and the encoded bytes. Those
                // bytes are Base64-encoded for the "image" field of the comment request.
                ImageHolder holder = new ImageLoader(getActivity()).loadImage(filePath, fileImg.getName());
                commentImage.setImageBitmap(holder.getBitmap());
                imageBase64 = Base64.encodeToString(holder.getStream().toByteArray(), Base64.DEFAULT);
                hasImage = true;
                imageFileName = fileImg.getName();

            }
        }
    }
    /**
     * Sizes a ListView to show all its rows without scrolling of its own, for use inside the
     * page's scroll view.
     */
    public class ListHeightHelper {
        public void setListViewHeight(ListView listView, int adjustSize) {

            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter != null) {

                // Measures with the list's current width and an unspecified mode, so each row
                // reports the height it wants.
                int desiredWidth = View.MeasureSpec.makeMeasureSpec(
                        listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
                int totalHeight = 0;
                View view = null;
                for (int i = 0; i < listAdapter.getCount(); i++) {
                    view = listAdapter.getView(i, null, listView);
                    view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

                    totalHeight += view.getMeasuredHeight();
                }

                ViewGroup.LayoutParams params = listView.getLayoutParams();

                // Sets the list height to the sum of row heights plus dividers between rows, minus
                // adjustSize. For example, 3 rows of 100 px with a 2 px divider and adjustSize 0
                // give 304.
                params.height = totalHeight
                        + (listView.getDividerHeight() * (listAdapter
                        .getCount() - 1)) - adjustSize;

                listView.setLayoutParams(params);
                listView.requestLayout();
            }

        }
    }
}
