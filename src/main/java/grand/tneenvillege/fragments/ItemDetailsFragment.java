/*
 * Shows one product page and handles the actions on it: basket, local favourite, server likes,
 * comments, chat, share, file, link and location. onCreateView binds the views and loads the saved
 * basket counts into basketItems. It then calls loadEvent, which sends an "event" request for the
 * "typeId" argument. The reply fills the title, prices, buttons, product grid, slider and gallery,
 * and it sets postId, quantityLeft, imageShow and the like/comment flags in fields that the later
 * click handlers read. The comment flow runs from showComments to showAddNameDialog (only when no
 * name is saved) to showCommentDialog, then through the picture picker, whose result lands in
 * onActivityResult before the dialog's send button reads hasImage and encodedImage.
 */
package grand.tneenvillege.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.pkmmte.view.CircularImageView;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.ImageHolder;
import grand.tneenvillege.ImageLoader;
import grand.tneenvillege.ItemData;
import grand.tneenvillege.R;
import grand.tneenvillege.StockAlert;
import grand.tneenvillege.TextHolder;
import grand.tneenvillege.activities.MainPage;
import grand.tneenvillege.activities.ZoomedImage;
import grand.tneenvillege.adapters.GalleryAdapter;
import grand.tneenvillege.adapters.RandomItemAdapter;
import cn.pedant.SweetAlert.SweetAlertDialog;
import com.daimajia.slider.library.SliderLayout;
import grand.tneenvillege.jess.TwoWayGridView;
import grand.tneenvillege.like.LikeButton;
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
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the scroll callbacks so that onScrollChanged can move the slider at half the scroll
 * speed while the page scrolls.
 */
public class ItemDetailsFragment extends Fragment implements ObservableScrollViewCallbacks{
    private SliderLayout slider;
    Bundle itemBundle;
    ProgressBar progressBar;
    /**
     * Request code passed with the picture chooser opened from the comment dialog.
     */
    private static final int RESULT_LOAD_IMAGE = 1;
    RandomItemAdapter productAdapter;
    LinearLayout addToBasketLayout;
    /**
     * File name of the first image in the reply's "slider" array, set in loadSlider and passed to
     * CommentsFragment as "image"; it stays empty until the reply arrives.
     */
    String firstImage = "";
    ImageView commentImage;
    private ObservableScrollView scrollView;
    TextView titleText, priceAfterText, priceBeforeText, detailsText, curBeforeText, curAfterText, priceLabel, detailsLabel;
    LikeButton likeButton;
    ImageView shareImage, chatImage;
    SharedPreferences userPrefs;
    /**
     * Maps an item id to its stored basket entry, with the count in value and the basket comment
     * in name; loadBasket fills it and loadEvent subtracts the count from the stock.
     */
    Map<String, ItemData> basketItems;
    JSONObject eventJson;
    JSONObject sliderJson;
    Button downloadFileButton;
    Button locationButton;
    Button linkButton;
    /**
     * isLiked tracks whether postId is in the local "likes" list; likesActive and commentsActive
     * decide whether the event reply goes on to setupLikes and showComments.
     */
    Boolean isLiked = false, likesActive = false, commentsActive = false;
    Boolean showCommentsButton = false;
    String postId = "";
    /**
     * imageShow comes from the event's "image_show" and controls how loadSlider splits images
     * between the slider and the gallery; quantityLeft is the stock still addable to the basket
     * and drops by one per basket tap.
     */
    int imageShow = 0, quantityLeft = 0;
    ArrayList<RandomItem> products = null;
    Boolean commentsEnabled = false;
    /**
     * imageUrl is the image opened by the single-image zoom overlay; encodedImage and
     * imageFileName hold the picture picked for a comment, and hasImage says whether one is
     * pending.
     */
    String imageUrl = "", encodedImage = "", imageFileName = "";
    Boolean hasImage = false;
    /**
     * Slide label ("Slide 0", "Slide 1", and so on) mapped to the full image URL; slides are added
     * in the map's iteration order, which a HashMap does not tie to the index.
     */
    HashMap<String, String> slideUrls;
    TwoWayGridView randomGrid;
    /**
     * Images after the first one in the slider array, each holding its index as silent text and
     * its file name as text; GalleryAdapter shows them and the gallery click looks them up by
     * position.
     */
    ArrayList<TextHolder> sliderItems;
    /**
     * Avatar chosen in the add-name dialog and sent as "photo"; the first avatar is preselected.
     */
    String photoName = "temp_boy.png";
    /**
     * Count views whose text is parsed as an integer and rewritten when a like or comment
     * succeeds.
     */
    TextView loversNumber, commentsNumber;
    View rootView;

    public ItemDetailsFragment() {
    }

    /**
     * Takes the reply's "slider" array and splits it by imageShow. With imageShow 0, every image
     * becomes a slide and no gallery is shown. With 1, only index 0 becomes a slide, imageShow is
     * raised to 2, and the gallery lists the rest. With 2 or more, no slide is added and the
     * gallery is shown. For example, four images with imageShow 1 give one slide plus a three-row
     * gallery.
     */
    public void loadSlider(JSONArray json) {
        sliderItems = new ArrayList();
        SliderLayout sliderShow = (SliderLayout) rootView.findViewById(R.id.slider);
        sliderShow.setVisibility(View.VISIBLE);
        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject c = json.getJSONObject(i);
                // Every image but the first goes to the gallery list, whatever the value of
                // imageShow.
                if(i>0){
                    TextHolder hold = new TextHolder();
                    hold.setTextSilently(i+"");
                    hold.setText(c.getString("image"));
                    sliderItems.add(hold);
                }
                // The first image also becomes imageUrl, which the single-image overlay opens,
                // replacing the value loadEvent set from the event's own "image".
                if (i == 0) {
                    firstImage = c.getString("image");
                    imageUrl = AppHelper.filesUrl + "posts/" + c.getString("image");
                }
                // While imageShow is 0 or 1 the image is added as a slide; once it reaches 2 the
                // later images are skipped.
                if (imageShow < 2)
                    slideUrls.put("Slide " + i, AppHelper.filesUrl + "posts/" + c.getString("image"));
                if(imageShow == 1)
                    imageShow = 2;
            }
            // The gallery is built only when imageShow ended above 1, so an event with imageShow 0
            // keeps its images in the slider alone.
            if(imageShow >1)
                showGallery();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The overlay is made visible only when exactly one slide exists; tapping it opens the
        // zoom screen on imageUrl.
        RelativeLayout blockLayout = (RelativeLayout) rootView.findViewById(R.id.blockLayout);
        blockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iii = new Intent(getActivity(), ZoomedImage.class);
                iii.putExtra("image", imageUrl);
                iii.putExtra("offline", false);
                startActivity(iii);
            }
        });
        if (slideUrls.size() == 1)
            blockLayout.setVisibility(View.VISIBLE);
        // Builds one slide per map entry. Description, image and scale type are set twice, and the
        // later Fit call is the one in force.
        for (String name : slideUrls.keySet()) {
            BaseSliderView textSliderView =
                    new TextSliderView(getActivity());
            textSliderView.description(name);
            textSliderView.image(slideUrls.get(name));
            textSliderView.setScaleType(BaseSliderView.ScaleType.CenterCrop);
            // Tapping a slide opens the zoom screen on that slide's own URL rather than on
            // imageUrl.
            textSliderView.setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                @Override
                public void onSliderClick(BaseSliderView clickedSlide) {
                    Intent intent = new Intent(getActivity(), ZoomedImage.class);
                    intent.putExtra("image", clickedSlide.getUrl());
                    intent.putExtra("offline", false);
                    startActivity(intent);
                }
            });

            //add your extra information
            textSliderView.description(name);
            textSliderView.image(slideUrls.get(name));
            textSliderView.setScaleType(BaseSliderView.ScaleType.Fit);
            // Each slide carries a bundle whose "extra" entry is its label.
            textSliderView.bundle(new Bundle());
            textSliderView.getBundle().putString("extra", name);

            sliderShow.addSlider(textSliderView);
        }
        // Accordion page transition, indicator centred at the bottom, animated description, and a
        // 4000 ms interval between slides.
        sliderShow.setPresetTransformer(SliderLayout.Transformer.Accordion);
        sliderShow.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        sliderShow.setCustomAnimation(new DescriptionAnimation());
        sliderShow.setDuration(4000);

    }
    /* make comment dialog */

    public void showCommentDialog() {
        // A new comment starts without the picture of the one before.
        hasImage = false;
        // Builds the comment dialog around the make_comment layout. Its send button posts a
        // "comment_item" request and, on a "done" reply, adds one to the visible comment count.
        LayoutInflater li = LayoutInflater.from(getActivity());
        final View layout = li.inflate(R.layout.make_comment, null);
        commentImage = (ImageView) layout.findViewById(R.id.commentImage);
        // When the cached "comments_attash" setting is "0", the attachment icon is hidden, so no
        // picture can be picked and hasImage stays false.
        if (AppHelper.getCachedSetting(getActivity(), "comments_attash").equals("0")) {
            commentImage.setVisibility(View.GONE);
        }
        // Opens a chooser for any image type; the picked picture arrives in onActivityResult,
        // which fills the preview, encodedImage and hasImage.
        commentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setType("image/*");
                i.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(
                        Intent.createChooser(i, "Choose Picture"),
                        RESULT_LOAD_IMAGE);
            }
        });
        final EditText commentField = (EditText) layout.findViewById(R.id.comment);
        // The dialog cannot be cancelled from outside, so only its two buttons close it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                R.style.Animation_AppCompat_Dialog));
        alertDialogBuilder.setTitle("");
        alertDialogBuilder.setView(layout);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDialogBuilder
                .setPositiveButton(getResources().getString(R.string.save),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The text is turned into a String by concatenation; an empty
                                // comment shows the fill-data toast and sends nothing, and the
                                // dialog still closes as AlertDialog buttons do by default.
                                String comment = "" + commentField.getText();
                                if (comment.equals("")) {
                                    UiUtils.showToast(getActivity(), getResources().getString(R.string.fill_data));
                                } else {
                                    JsonRequestTask task = new JsonRequestTask(getActivity(), new JsonRequestTask.ResponseCallback() {
                                        @Override
                                        public void onResponse(ServiceResponse response) {
                                            // A connection error shows a toast; a body containing
                                            // "done" adds one to the count, for example "4"
                                            // becomes "5"; any other body gets no feedback.
                                            if (response.getStatus().equals("ConnectionError")) {
                                                UiUtils.showToast(getActivity(), getResources().getString(R.string.connection_error));
                                            } else if (response.getBody().contains("done")) {
                                                commentsNumber.setText("" + (Integer.parseInt(commentsNumber.getText() + "") + 1));
                                                UiUtils.showToast(getActivity(), getResources().getString(R.string.comment_added));
                                            }
                                        }
                                    });
                                    // Preferences are read again to take the current user id and
                                    // name for the request.
                                    userPrefs = getActivity().getSharedPreferences(
                                            "userSetting", Context.MODE_PRIVATE);
                                    JSONObject json = new JSONObject();
                                    try {
                                        json.put("method", "comment_item");
                                        json.put("user_id", userPrefs.getInt("id", 0));
                                        json.put("post_id", postId);
                                        json.put("comment", "" + commentField.getText());
                                        json.put("name", userPrefs.getString("name", ""));
                                        json.put("comment_have_image", 0);
                                        // With comment approval off ("0"), the comment is sent
                                        // with active 1; otherwise it is sent with active 0.
                                        if (AppHelper.getCachedSetting(getActivity(), "comment_approval_active").equals("0"))
                                            json.put("active", 1);
                                        else
                                            json.put("active", 0);
                                        // hasImage and encodedImage are set in onActivityResult
                                        // after the user picks a picture in this dialog.
                                        if (hasImage) {
                                            json.put("comment_have_image", 1);
                                            json.put("image", encodedImage);
                                            // The upload name joins post id, user id and file name
                                            // with nothing between them, so post "12", user 7 and
                                            // "a.png" give "127a.png".
                                            json.put("image_name", postId + userPrefs.getInt("id", 0) + imageFileName);
                                        }
                                        // The request runs only if every put above succeeded; a
                                        // failure is swallowed and nothing is sent.
                                        task.execute(json);
                                    } catch (Exception ex) {
                                    }
                                }

                            }
                });
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
        // The buttons exist only after show(), so their colour is set after the dialog is shown.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                Color.parseColor(AppHelper.themeColor));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                Color.parseColor(AppHelper.themeColor));


    }

    /*
   take name and photo dialog
    */
    public void showAddNameDialog() {
        // Asks for a display name and an avatar before the first comment. The dialog cannot be
        // cancelled from outside, and the first avatar starts selected with the theme border.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_name);
        dialog.setCancelable(false);
        final Button send = (Button) dialog.findViewById(R.id.send);
        final Button cancel = (Button) dialog.findViewById(R.id.cancel);
        final CircularImageView boy = (CircularImageView) dialog.findViewById(R.id.boy);
        final CircularImageView girl = (CircularImageView) dialog.findViewById(R.id.girl);
        final TextView nameView = (TextView) dialog.findViewById(R.id.name);
        boy.setBorderColor(Color.parseColor(AppHelper.themeColor));
        // A border colour of 0 is fully transparent, which marks the avatar that is not selected.
        girl.setBorderColor(0);
        try {
            // A transparent window background lets the layout's own shape show; any failure here
            // is ignored.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } catch (Exception ex) {
            ex.getStackTrace();
        }
        // Choosing an avatar moves the highlight to it and records its file name in photoName.
        boy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                girl.setBorderColor(0);
                boy.setBorderColor(Color.parseColor(AppHelper.themeColor));
                photoName = "temp_boy.png";
            }
        });
        girl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boy.setBorderColor(0);
                girl.setBorderColor(Color.parseColor(AppHelper.themeColor));
                photoName = "temp_girl.png";
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a body of exactly "1" saves the name and avatar, closes the dialog and
                // opens the comment dialog; other bodies are ignored except for a connection error
                // toast.
                JsonRequestTask task = new JsonRequestTask(getActivity(), new JsonRequestTask.ResponseCallback() {
                    @Override
                    public void onResponse(ServiceResponse response) {
                        if (response.getBody().equals("1")) {
                            SharedPreferences pref = getActivity().getSharedPreferences(
                                    "userSetting", Context.MODE_PRIVATE);
                            SharedPreferences.Editor prefEditor = pref.edit();

                            prefEditor.putString("name", nameView.getText() + "");
                            prefEditor.putString("photo", photoName + "");
                            // commit writes synchronously, so the new name is already stored when
                            // the comment dialog and the next makeComment click read it.
                            prefEditor.commit();
                            dialog.cancel();
                            userPrefs = getActivity().getSharedPreferences(
                                    "userSetting", Context.MODE_PRIVATE);
                            showCommentDialog();
                        } else {
                            if (response.getStatus().equals("ConnectionError")) {
                                UiUtils.showToast(getActivity(), getResources().getString(R.string.connection_error));
                            }
                        }
                    }
                });
                JSONObject json = new JSONObject();
                try {
                    json.put("method", "add_name");
                    // The user id comes from userPrefs, which onCreateView loaded from
                    // "userSetting".
                    json.put("id", userPrefs.getInt("id", 0));
                    json.put("name", nameView.getText() + "");
                    json.put("photo", photoName);
                } catch (Exception ex) {

                }
                task.execute(json);
            }
        });
        // Cancelling closes the dialog and also finishes the hosting activity.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                getActivity().finish();
            }
        });
        dialog.show();


    }

    /* show comments section */
    public void showComments() {
        // Shows the comments area and the likes/comments bar, then sets up the button that starts
        // a new comment.
        LinearLayout comments = (LinearLayout) rootView.findViewById(R.id.commentsLayout);
        comments.setVisibility(View.VISIBLE);
        commentsNumber = (TextView) rootView.findViewById(R.id.comments_number);
        RelativeLayout likesLayout = (RelativeLayout) rootView.findViewById(R.id.likesCommentLayout);
        likesLayout.setVisibility(View.VISIBLE);
        ImageView makeComment=(ImageView)rootView.findViewById(R.id.makeComment);
        makeComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user with no saved name goes through the name dialog first, which opens the
                // comment dialog itself once the name is accepted.
                if (userPrefs.getString("name", "").equals(""))
                    showAddNameDialog();
                else
                    showCommentDialog();
            }
        });
        // The button appears only when visitors may comment or the user is logged in, new comments
        // are switched on, and commentsEnabled was set true from the event reply.
        if ((AppHelper.getCachedSetting(getActivity(), "visitors_comments_active").equals("1") ||
                userPrefs.getBoolean("login", false)) &&
                AppHelper.getCachedSetting(getActivity(), "new_comments_active").equals("1")
                && commentsEnabled)
            makeComment.setVisibility(View.VISIBLE);
        // Tapping the comments area adds CommentsFragment on top of this one with the post id, the
        // title and the first image, and puts it on the back stack so Back returns to this page.
        LinearLayout comment = (LinearLayout) rootView.findViewById(R.id.commentsLayout);
        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment newFragment = new CommentsFragment();
                Bundle args = new Bundle();
                args.putString("id", "" + postId);
                args.putString("name", titleText.getText() + "");
                args.putString("image", firstImage);
                newFragment.setArguments(args);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frame_container, newFragment);
                transaction.addToBackStack(getString(R.string.show_comments) + ",24nu50");
                transaction.commit();
            }
        });
        if (showCommentsButton)
            makeComment.setVisibility(View.VISIBLE);
    }

    /* load event data from web service */

    public void loadEvent() {
        // Fetches the item and fills the page in the callback. Order matters: imageShow is set
        // before loadSlider reads it, and the like/comment flags are set before setupLikes and
        // showComments are chosen.
        JsonRequestTask getPageData = new JsonRequestTask(getActivity(), new JsonRequestTask.ResponseCallback() {
            @Override
            public void onResponse(ServiceResponse response1) {
                try {
                    // The full reply is kept in sliderJson for its "slider" array, while eventJson
                    // is narrowed below to the first element of "event".
                    JSONObject jsonResponse = new JSONObject(response1.getBody());
                    eventJson=jsonResponse;
                    sliderJson=jsonResponse;
                    // A missing or bad "random" array only leaves the product grid empty; the rest
                    // of the page still loads.
                    try {
                        JSONArray product = jsonResponse.getJSONArray("random");
                        loadProducts(product);
                    }catch (Exception ex){ex.getStackTrace();}
                    JSONArray event = jsonResponse.getJSONArray("event");
                    eventJson = event.getJSONObject(0);
                    // postId is the id that the like, comment, share-state and basket actions send
                    // from here on.
                    postId = eventJson.getString("id");
                    // The stock left is product_quantity minus the count already in the basket,
                    // clamped at 0. For example, 10 in stock with 3 in the basket gives 7, and 2
                    // in the basket with 1 in stock gives 0. An item not in the basket makes get
                    // return null, so the catch uses the full product_quantity.
                    try {
                        int itemCount = (int) basketItems.get(postId).getValue();
                        Log.e("TAGISA","   "+basketItems.get(postId).getValue());
                        quantityLeft = eventJson.getInt("product_quantity")-itemCount;
                        if(quantityLeft<0)
                            quantityLeft=0;
                        Log.e("TAGISA",eventJson.getInt("product_quantity")+"   "+basketItems.get(postId).getValue());
                        Log.e("TAGISA",""+quantityLeft);
                    }catch (Exception ex){
                        quantityLeft=eventJson.getInt("product_quantity");
                        ex.getStackTrace();}
                    // Localised fields are read by appending AppHelper.locale to the key, as in
                    // "name_" plus the locale.
                    titleText.setText(eventJson.getString("name_" + AppHelper.locale));
                    imageShow=eventJson.getInt("image_show");
                    imageUrl = AppHelper.filesUrl + "posts/" + eventJson.getString("image");
                    detailsText.setText(eventJson.getString("details_" + AppHelper.locale));
                    // A discounted price of 0 means no discount: the plain price is shown and the
                    // struck-out old price and its currency are hidden.
                    if (eventJson.getDouble("price_after_disc") == 0) {
                        priceAfterText.setText(eventJson.getDouble("price") + "");
                        priceBeforeText.setVisibility(View.GONE);
                        curBeforeText.setVisibility(View.GONE);
                    }
                    // Any missing key inside this block skips the rest of it (counts, flags and
                    // buttons), but the slider and like setup after the catch still run.
                    try {
                        eventJson.getDouble("price");
                        double priceAfterDiscount = eventJson.getDouble("price_after_disc");
                        priceBeforeText.setText(eventJson.getDouble("price") + "");
                        priceAfterText.setText(eventJson.getDouble("price_after_disc") + "");
                        if (priceAfterDiscount == 0) {
                            priceAfterText.setText(eventJson.getDouble("price") + "");
                        }
                        loversNumber = (TextView) rootView.findViewById(R.id.lovers_number);
                        commentsNumber = (TextView) rootView.findViewById(R.id.comments_number);
                        loversNumber.setText(eventJson.getString("likes_num") + "");
                        commentsNumber.setText(eventJson.getString("comments_num") + "");
                        // Likes are on only when the global, app and per-item flags are all "1";
                        // comments follow the same rule, with the item flag read as an int.
                        likesActive = AppHelper.getCachedSetting(getActivity(), "grand_likes_active").equals("1") &&
                                AppHelper.getCachedSetting(getActivity(), "likes_active").equals("1") &&
                                eventJson.getString("likes_active").equals("1");
                        commentsEnabled = AppHelper.getCachedSetting(getActivity(), "grand_comments_active").equals("1") &&
                                AppHelper.getCachedSetting(getActivity(), "comments_active").equals("1") &&
                                eventJson.getInt("comments_active")==1;
                        // The download button fetches filesUrl + "posts/" + post_file and shows
                        // any error message as a toast.
                        downloadFileButton.setText(eventJson.getString("file_text_" + AppHelper.locale));
                        downloadFileButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    new AppHelper().downloadFile(getActivity(), AppHelper.filesUrl + "posts/" + eventJson.getString("post_file"));
                                }catch(Exception ex){
                                    UiUtils.showToast(getActivity(),ex.getMessage());
                                }
                            }
                        });
                        // The link button opens post_url in whatever app handles ACTION_VIEW;
                        // failures are ignored.
                        linkButton.setText(eventJson.getString("url_text_" + AppHelper.locale));
                        linkButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                            .parse(eventJson.getString("post_url")));
                                    startActivity(intent);
                                }catch(Exception ex){}
                            }
                        });
                        // Each button is shown only when its app setting is "1" and the item
                        // provides data; org.json returns the text "null" for a JSON null, so both
                        // "null" and an empty string count as absent.
                        if(AppHelper.getCachedSetting(getActivity(),"posts_enable_location").equals("1")&&
                                eventJson.getString("location_active").equals("1"))
                            locationButton.setVisibility(View.VISIBLE);
                        if(AppHelper.getCachedSetting(getActivity(),"posts_enable_file").equals("1")&&
                                !eventJson.getString("post_file").equals("null")&&
                                !eventJson.getString("post_file").equals(""))
                            downloadFileButton.setVisibility(View.VISIBLE);
                        if(AppHelper.getCachedSetting(getActivity(),"posts_enable_url").equals("1")&&
                                !eventJson.getString("post_url").equals("null")&&
                                !eventJson.getString("post_url").equals(""))
                            linkButton.setVisibility(View.VISIBLE);
                        locationButton.setText(eventJson.getString("location_text_" + AppHelper.locale));
                        // Opens the map screen with the item's coordinates and localised name,
                        // flagged as an item.
                        locationButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    Intent branchlocation = new Intent(getActivity(), BranchLocation.class);
                                    branchlocation.putExtra("lat", eventJson.getDouble("location_lat"));
                                    branchlocation.putExtra("lng", eventJson.getDouble("location_lng"));
                                    branchlocation.putExtra("name", eventJson.getString("name_" + AppHelper.locale));
                                    branchlocation.putExtra("isItem", true);
                                    startActivity(branchlocation);
                                }catch (Exception ex){}
                            }
                        });

                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                    // The slider runs after imageShow and imageUrl were set from the event, since
                    // loadSlider reads both.
                    loadSlider(sliderJson.getJSONArray("slider"));
                    // This local preferences variable reads the "userItems" file and does not
                    // touch the userPrefs field. The stored "likes" list is split at commas and
                    // matched as whole entries, so "12" does not match "112".
                    SharedPreferences userPrefs =getActivity().getSharedPreferences("userItems", Context.MODE_PRIVATE);
                    String[] likes=userPrefs.getString("likes","999999").split("\\,");
                    isLiked=Arrays.asList(likes).contains(""+postId);
                    likeButton.setLiked(isLiked);
                    scrollView.setVerticalScrollbarPosition(0);
                    // These run only after the reply, because likesActive comes from it and
                    // showComments reads commentsEnabled.
                    if (likesActive)
                        setupLikes();
                    if (commentsActive)
                        showComments();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
        // The request carries method "event", type 0 and the "typeId" argument as the id.
        JSONObject json = new JSONObject();
        try {
            json.put("method", "event");
            json.put("type", 0);
            json.put("id",getArguments().getInt("typeId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getPageData.execute(json);

    }
    /**
     * Reads three parallel comma-joined lists from "userItems". For example, ids "5,9", counts
     * "2,1" and comments "x" give 5 mapped to count 2 with name "x", and 9 mapped to count 1 with
     * name "null". An empty id list returns false and leaves the map empty.
     */
    public Boolean loadBasket(){
        SharedPreferences userPrefs=getActivity().getSharedPreferences("userItems", Context.MODE_PRIVATE);
        String[] Id=userPrefs.getString("basketItems","").split("\\,");
        String[] counts=userPrefs.getString("itemsCount","").split("\\,");
        String[] comments=userPrefs.getString("basketComments","").split("\\,");
        if(userPrefs.getString("basketItems","").equals(""))
            return false;
        for(int i=0;i<Id.length;i++){
            ItemData data=new ItemData();
            // The comment list may be shorter than the id list; positions past its end get the
            // text "null".
            data.setName(i<comments.length?comments[i]:"null");
            // Counts are parsed as doubles and must have at least one entry per id.
            data.setValue(Double.parseDouble(counts[i]));
            basketItems.put(Id[i],data);
        }
        return true;
    }
    /* show gallery list */
    public void showGallery() {
        // Lists the images after the first as a full-height list, so every row shows inside the
        // outer scroll view without a scroll of its own.
        ListView gallaryList=(ListView) rootView.findViewById(R.id.gallaryList);
        gallaryList.setAdapter(new GalleryAdapter(getActivity(),sliderItems));
        gallaryList.setVisibility(View.VISIBLE);
        ListHeightAdjuster adjuster=new ListHeightAdjuster();
        // A plusHeight of 0 gives exactly the summed row and divider height.
        adjuster.setListViewHeight(gallaryList, 0);
        gallaryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent iii = new Intent(getActivity(), ZoomedImage.class);
                iii.putExtra("image", AppHelper.filesUrl + "posts/" + sliderItems.get(position).getText());
                iii.putExtra("offline", false);
                startActivity(iii);
            }
        });
    }
    /**
     * Wires the server-side love button, which is separate from the local favourite likeButton.
     * Its first state comes from AppHelper.isLoved, and both listeners send method "like" with the
     * user and post ids, differing only in how they apply the reply.
     */
    public void setupLikes() {
        loversNumber = (TextView) rootView.findViewById(R.id.lovers_number);
        RelativeLayout likesLayout = (RelativeLayout) rootView.findViewById(R.id.likesCommentLayout);
        likesLayout.setVisibility(View.VISIBLE);
        final LikeButton loveButton = (LikeButton) rootView.findViewById(R.id.love);
        loveButton.setVisibility(View.VISIBLE);
        loversNumber.setVisibility(View.VISIBLE);
        loveButton.setLiked(new AppHelper().isLoved(getActivity(), postId + ""));
        loveButton.setOnLikeListener(new grand.tneenvillege.like.LikeListener() {
            @Override
            public void unLiked(LikeButton likeButton) {
                JsonRequestTask task = new JsonRequestTask(getActivity(), new JsonRequestTask.ResponseCallback() {
                    @Override
                    public void onResponse(ServiceResponse response) {
                        if (response.getStatus().equals("ConnectionError")) {
                            UiUtils.showToast(getActivity(), getResources().getString(R.string.connection_error));
                        } else {
                            // On "done" the count drops by one, for example "3" becomes "2", and
                            // the stored love state is updated through toggleLove; "server_error"
                            // shows a toast.
                            if (response.getBody().contains("done")) {
                                loveButton.setLiked(false);
                                loversNumber.setText("" + (Integer.parseInt(loversNumber.getText() + "") - 1));
                                new AppHelper().toggleLove(getActivity(), true, postId + "");
                            } else if (response.getBody().contains("server_error")) {
                                UiUtils.showToast(getActivity(), getResources().getString(R.string.server_error));
                            }
                        }
                    }
                });

                userPrefs = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);
                JSONObject json = new JSONObject();
                try {
                    json.put("method", "like");
                    json.put("user_id", userPrefs.getInt("id", 0));
                    json.put("post_id", postId);
                    task.execute(json);

                } catch (Exception ex) {
                }
                loveButton.setLiked(false);

            }

            @Override
            public void liked(LikeButton likeButton) {
                JsonRequestTask task = new JsonRequestTask(getActivity(), new JsonRequestTask.ResponseCallback() {
                    @Override
                    public void onResponse(ServiceResponse response) {
                        if (response.getStatus().equals("ConnectionError")) {
                            UiUtils.showToast(getActivity(), getResources().getString(R.string.connection_error));
                        } else if (!response.getBody().contains("liked_before")
                                && response.getBody().contains("done")) {
                            loversNumber.setText("" + (Integer.parseInt(loversNumber.getText() + "") + 1));
                            loveButton.setLiked(true);
                            new AppHelper().toggleLove(getActivity(), false, postId + "");
                        }
                    }
                });
                userPrefs = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);
                JSONObject json = new JSONObject();
                try {
                    json.put("method", "like");
                    json.put("user_id", userPrefs.getInt("id", 0));
                    json.put("post_id", postId);
                    task.execute(json);

                } catch (Exception ex) {
                }

            }
        });
    }
    /* share the page */
    public void setupShare(){
        // Builds a plain-text share containing the title, the details, a page link and the store
        // links from cached settings, one per line.
        shareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link starts as baseUrl. When the "website" setting is "1", it becomes
                // baseUrl, then the locale and "/" (only when d_lang is "3" and the locale differs
                // from AppHelper.language), then "i/" and the "url" argument.
                String contentUrl = AppHelper.baseUrl;
                getActivity().getPackageName();
                try {
                    if(AppHelper.getCachedSetting(getActivity(), "website").equals("1")){
                        if(AppHelper.getCachedSetting(getActivity(), "d_lang").equals("3")&& !AppHelper.language.equals(AppHelper.locale))
                            contentUrl+=AppHelper.locale+"/";
                        contentUrl+="i/" + getArguments().getString("url");
                    }
                } catch (Exception ex) {
                    ex.getStackTrace();
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = titleText.getText() + "\n" + detailsText.getText() + "\n"
                        + contentUrl + "\n"+
                        getResources().getString(R.string.download_android)+"\n"+
                        AppHelper.getCachedSetting(getActivity(),"android_url")+"\n"+
                        getResources().getString(R.string.download_ios)+"\n"+
                        AppHelper.getCachedSetting(getActivity(),"ios_url");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, titleText.getText());
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));

            }
        });

    }
    /**
     * Returns true after pushing LoginFragment when the app is members-only and the stored mail or
     * password is empty, the id is 0 or the account is inactive; false tells the caller to go on.
     */
    public Boolean checkMemberLogin() {

        if (AppHelper.getCachedSetting(getActivity(), "member_app").equals("1") &&
                (userPrefs.getString("mail", "").equals("")
                || userPrefs.getString("password", "").equals("") ||
                userPrefs.getInt("id", 0)==0 || userPrefs.getString("active", "").equals("0"))) {

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.frame_container, new LoginFragment());
            transaction.addToBackStack(getResources().getString(R.string.log_in)+",09li32");
            transaction.commit();
            // The shared title view in MainPage is updated to match the pushed login screen.
            MainPage.titleView.setText(getString(R.string.log_in));
            return true;
        }
        else{
            return false;
        }

    }
    /**
     * Turns the reply's "random" array into grid items. An entry missing a required field is
     * skipped; a missing optional field leaves that and the later optional setters unset, but the
     * item is still added.
     */
    public void loadProducts(JSONArray json) {

        try {
            products = new ArrayList();
            for (int i = 0; i < json.length(); i++) {
                try {
                    JSONObject c = json.getJSONObject(i);
                    RandomItem item = new RandomItem();
                    item.setQuantity(c.getInt("product_quantity"));
                    item.setCategoryId(c.getInt("category_id"));
                    item.setId(c.getInt("id"));
                    item.setName(c.getString("name_" + AppHelper.locale));
                    item.setType(c.getInt("type"));
                    item.setDetails(c.getString("details_" + AppHelper.locale));
                    item.setUrl(c.getString("url_" + AppHelper.locale));
                    item.setImage(c.getString("image"));
                    item.setPrice(c.getDouble("price"));
                    item.setPriceAfterDiscount(c.getDouble("price_after_disc"));
                    item.setImage(c.getString("image"));
                    try {
                        item.setCommentsNum(c.getInt("comments_num"));
                        item.setLikesNum(c.getInt("likes_num"));
                        item.setCommentsNum(c.getInt("comments_num"));
                        item.setLikesNum(c.getInt("likes_num"));
                        item.setCommentsActive(c.getString("comments_active"));
                        item.setLikesActive(c.getString("likes_active"));
                        item.setPostUrl(c.getString("post_url"));
                        item.setPostFile(c.getString("post_file"));
                        item.setLocationLat(c.getDouble("location_lat"));
                        item.setLocationLng(c.getDouble("location_lng"));
                        item.setFileText(c.getString("file_text_" + AppHelper.locale));
                        item.setUrlText(c.getString("url_text_" + AppHelper.locale));
                        item.setLocationText(c.getString("location_text_" + AppHelper.locale));
                        item.setImageShow(c.getInt("image_show"));

                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                    products.add(item);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // With no items the grid and the progress bar are hidden; otherwise tapping a cell
            // opens that product's page through AppHelper.
            if (products.size() > 0) {
                productAdapter = new RandomItemAdapter(getActivity(), products, "posts_mid/");
                randomGrid.setAdapter(productAdapter);
                randomGrid.setOnItemClickListener(new grand.tneenvillege.jess.GridViewBase.OnItemClickListener() {
                    @Override
                    public void onItemClick(grand.tneenvillege.jess.GridViewBase<?> adapter, View view, int index, long rowId) {
                        new AppHelper().openItemPage(getActivity(), products.get(index));
                    }
                });
            } else {
                randomGrid.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Views, basketItems and slideUrls are all created before loadEvent starts, because its
        // reply callback uses each of them.
        rootView = inflater.inflate(R.layout.item_details, container, false);
        userPrefs = getActivity().getSharedPreferences(
                "userSetting", Context.MODE_PRIVATE);
        slider = (SliderLayout) rootView.findViewById(R.id.slider);
        // The map must exist before loadBasket fills it and before loadEvent reads it.
        basketItems=new HashMap<>();
        loadBasket();
        randomGrid = (TwoWayGridView) rootView.findViewById(R.id.random_grid);
        priceLabel=(TextView) rootView.findViewById(R.id.priceText);
        detailsLabel=(TextView) rootView.findViewById(R.id.detailsText);
        priceLabel.setTextColor(Color.parseColor(AppHelper.themeColor));
        detailsLabel.setTextColor(Color.parseColor(AppHelper.themeColor));
        titleText = (TextView) rootView.findViewById(R.id.title);
        priceAfterText = (TextView) rootView.findViewById(R.id.priceAfter);
        priceBeforeText = (TextView) rootView.findViewById(R.id.priceBefore);
        curBeforeText = (TextView) rootView.findViewById(R.id.curBefore);
        curAfterText = (TextView) rootView.findViewById(R.id.curAfter);
        // Strike-through marks the old price and its currency.
        priceBeforeText.setPaintFlags(priceBeforeText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        curBeforeText.setPaintFlags(curBeforeText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        detailsText= (TextView) rootView.findViewById(R.id.details);
        likeButton = (LikeButton) rootView.findViewById(R.id.like);
        addToBasketLayout = (LinearLayout) rootView.findViewById(R.id.addToBasket);
        shareImage=(ImageView)rootView.findViewById(R.id.share);
        chatImage=(ImageView)rootView.findViewById(R.id.chat);
        linkButton=(Button)rootView.findViewById(R.id.link);
        downloadFileButton=(Button)rootView.findViewById(R.id.downloadFile);
        locationButton=(Button)rootView.findViewById(R.id.goLocation);
        slideUrls = new HashMap<String, String>();
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable()
                .setColorFilter(Color.parseColor("#878787"),
                        PorterDuff.Mode.MULTIPLY);
        // Admin settings of "0" hide chat, basket and favourite; INVISIBLE keeps their space in
        // the layout.
        if (AppHelper.getCachedSetting(getActivity(), "chat_admin").equals("0")) {
            chatImage.setVisibility(View.INVISIBLE);
        }
        if (AppHelper.getCachedSetting(getActivity(), "carts").equals("0")) {
            addToBasketLayout.setVisibility(View.INVISIBLE);
        }
        if (AppHelper.getCachedSetting(getActivity(), "fav_admin").equals("0")) {
            likeButton.setVisibility(View.INVISIBLE);
        }
        scrollView = (ObservableScrollView) rootView.findViewById(R.id.scroll);
        scrollView.setScrollViewCallbacks(this);
        curBeforeText.setText(AppHelper.currency);
        curAfterText.setText(AppHelper.currency);
        // commentsActive is read when the event reply arrives, so it has to be set before
        // loadEvent starts the request.
        commentsActive = AppHelper.getCachedSetting(getActivity(), "comments_active").equals("1");
        loadEvent();
        // With 10 in stock and 3 in the basket, quantityLeft is 7, so seven taps add items and the
        // eighth shows the out-of-stock alert. Before the reply arrives quantityLeft is 0, so a
        // tap shows the alert.
        addToBasketLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(quantityLeft==0){
                    StockAlert.showOutOfStock(v.getContext());
                }else if(quantityLeft>0){
                    quantityLeft--;
                    new AppHelper().addToBasket(getActivity(), postId + "");
                    // The basket badge in MainPage is parsed and raised by one, for example "2"
                    // becomes "3".
                    int count = Integer.parseInt("" + MainPage.itemCountView.getText()) + 1;
                    MainPage.itemCountView.setText("" + count);

                    SweetAlertDialog alert = new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE);
                    alert.setContentText(getResources().getString(R.string.item_sent_to_basket));
                    alert.setTitleText(getResources().getString(R.string.added_to_basket));
                    alert.setConfirmText(getResources().getString(R.string.go_basket));
                    alert.setCancelText(getResources().getString(R.string.buy_again));
                    // "Buy again" only closes the alert; "go to basket" replaces this page with
                    // BasketFragment and keeps it on the back stack.
                    alert.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.cancel();
                        }
                    });
                    alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.frame_container, new BasketFragment());
                            transaction.addToBackStack(getResources().getString(R.string.basket) + ",30bs14");
                            transaction.commit();
                            sweetAlertDialog.cancel();
                        }
                    });
                    alert.show();
                }

            }
        });
        // Both callbacks flip the local favourite through toggleLike, which returns the new state
        // that the button then shows.
        likeButton.setOnLikeListener(new grand.tneenvillege.like.LikeListener() {
            @Override
            public void liked(LikeButton likeButton) {
                AppHelper helper = new AppHelper();
                isLiked = helper.toggleLike(getActivity(), isLiked, postId+"");
                ItemDetailsFragment.this.likeButton.setLiked(isLiked);
            }

            @Override
            public void unLiked(LikeButton likeButton) {
                AppHelper helper = new AppHelper();
                isLiked = helper.toggleLike(getActivity(), isLiked, postId+"");
                ItemDetailsFragment.this.likeButton.setLiked(isLiked);
            }
        });
        // Chat first goes through checkMemberLogin, which may push the login screen and stop here.
        // After that, members-only chat needs complete login data, or a register alert is shown;
        // otherwise MainPage opens with page type 5.
        chatImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                userPrefs = getActivity().getSharedPreferences(
                        "userSetting", Context.MODE_PRIVATE);
                if(!checkMemberLogin()){
                    if (AppHelper.getCachedSetting(getActivity(), "chat_for_members_only").equals("1") &&
                            ((userPrefs.getString("mail", "").equals("")
                                    || userPrefs.getString("password", "").equals("") ||
                                    userPrefs.getInt("id", 0)==0 || userPrefs.getString("active", "").equals("0")))) {
                        new AppHelper().showRegisterAlert(getActivity());
                    } else {
                        // The fragment's own argument bundle is marked as an item and passed on
                        // unless itemBundle is set.
                        Bundle bundle = getArguments();
                        bundle.putBoolean("isItem", true);

                        // The item's id is the "typeId" argument, known before the event reply
                        // fills postId.
                        bundle.putInt("productId", getArguments().getInt("typeId"));
                        Intent myIntent = new Intent(getActivity(), MainPage.class);
                        myIntent.putExtra("pageType", 5);
                        myIntent.putExtra("goPage", true);
                        myIntent.putExtra("menue", getActivity().getIntent()
                                .getSerializableExtra("menue"));
                        if (itemBundle != null) {
                            itemBundle.putBoolean("isItem", true);

                            itemBundle.getInt("productId", Integer.parseInt(postId));
                            myIntent.putExtra("bundle", itemBundle);
                        } else {
                            myIntent.putExtra("bundle", bundle);
                        }
                        getActivity().overridePendingTransition(0, 0);
                        startActivity(myIntent);
                    }
                }
            }
        });
        // The banner is hidden when there are none. An empty list would also make nextInt(0)
        // throw, and the catch below hides the banner in that case too.
        ImageView bannerImage = (ImageView) rootView.findViewById(R.id.banner);
        if (AppHelper.banners == null || AppHelper.banners.size() == 0)
            bannerImage.setVisibility(View.GONE);
        // Resource 0 for empty or failed URIs means no placeholder image; loaded banners are
        // cached in memory and on disk.
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.showImageForEmptyUri(0);
        optionsBuilder.showImageOnFail(0);
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(true);
        DisplayImageOptions options = optionsBuilder.build();
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(
                getActivity().getApplicationContext());
        configBuilder.threadPriority(3);
        configBuilder.denyCacheImageMultipleSizesInMemory();
        configBuilder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        configBuilder.tasksProcessingOrder(QueueProcessingType.LIFO);
        configBuilder.build();
        try {
            final Banner banner = AppHelper.banners.get(new Random().nextInt(AppHelper.banners.size()));
            new AppHelper().showImageWithOptions(getActivity(), bannerImage, AppHelper.baseUrl + "admin/img/" + banner.getImage(), options);
            bannerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A banner with an empty link opens its target category; otherwise the link
                    // opens in a viewer and failures are ignored.
                    if (banner.getLink().equals("")) {
                        MenuEntry type = new MenuEntry();
                        type.setName(banner.getTargetName());
                        type.setType(banner.getTargetType());
                        type.setTypeId(banner.getTargetId());
                        new AppHelper().openCategory(type, getActivity());
                    } else {
                        try {
                            String url = banner.getLink();
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                        } catch (Exception ex) {
                        }

                    }
                }
            });
        } catch (Exception ex) {
            bannerImage.setVisibility(View.GONE);
            ex.getStackTrace();
        }
        setupShare();
        return rootView;
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        try {
            // The slider moves by half the scroll offset using integer division, so a scrollY of
            // 201 gives 100.
            ViewHelper.setTranslationY(slider, scrollY / 2);
        }catch (Exception ex){}
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * Sets a list's height to fit every row, so it can sit inside a scroll view without scrolling
     * itself.
     */
    public class ListHeightAdjuster {
        public void setListViewHeight(ListView listView, int plusHeight) {
            ListAdapter adapter =  listView.getAdapter();
            if (adapter == null) {
                return;
            }
            // UNSPECIFIED mode lets each row take its natural size, so the width value here is
            // only a hint.
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
            int totalHeight = 0;
            View view = null;
            for (int i = 0; i < adapter.getCount(); i++) {
                view = adapter.getView(i, null, listView);
                view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += view.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // For example, three rows of 100 px with 2 px dividers and plusHeight 0 give 300 + 2*2
            // = 304.
            params.height = totalHeight +listView.getDividerHeight()*(adapter.getCount()-1)-plusHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other results leave any earlier attachment untouched.
        if (resultCode == Activity.RESULT_OK) {
            // Resolves the picked content URI to a file path and uses it only if that file exists.
            // It shows a preview in the dialog's image and keeps the Base64 bytes and file name
            // for the send button.
            Uri selectedImage = data.getData();
            String picturePath = new FilePathHelper().getPath(getActivity(), selectedImage);
            File file = new File(picturePath);
            if (file.exists()) {
                ImageLoader imgLoader = new ImageLoader(getActivity());
                ImageHolder image = imgLoader.loadImage(picturePath, file.getName());
                commentImage.setImageBitmap(image.getBitmap());
                // Base64.DEFAULT inserts line breaks in the output, and the encoded text is sent
                // as is in the "image" field.
                encodedImage = Base64.encodeToString(image.getStream().toByteArray(), Base64.DEFAULT);
                hasImage = true;
                imageFileName = file.getName();
            }
        }
    }
}
