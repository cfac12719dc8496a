/*
 * Builds the app's home page from cached settings and one "main_page" server call. onCreateView
 * chooses between a full-screen slider header and a list or grid layout of icons with a post list
 * below, then calls loadHomeData. loadHomeData shows a modal spinner and sends the request. Its
 * callback parses the "icons" array into icons or sliders and the "items" array into posts on a
 * background thread, then builds the views on the main thread and closes the spinner. Taps on
 * icons, slides and posts lead to openMenuEntry or the item page; openMenuEntry pushes a fragment
 * onto the back stack under a "title,m id" name that isCurrentPage reads back.
 */
package grand.tneenvillege.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.GridViewWithHeader;
import grand.tneenvillege.R;
import grand.tneenvillege.activities.MainPage;
import grand.tneenvillege.adapters.MainPageAdapter;
import grand.tneenvillege.adapters.PostListAdapter;
import grand.tneenvillege.avlloading.wang.avi.AVLoadingIndicatorView;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import grand.tneenvillege.network.JsonRequestTask;
import grand.tneenvillege.network.ServiceResponse;
import grand.tneenvillege.network.UiUtils;
import grand.tneenvillege.models.IconItem;
import grand.tneenvillege.models.MenuEntry;
import grand.tneenvillege.models.Product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class HomeFragment extends Fragment {

    ListView iconsList;
    /**
     * Both header fields are static, so they are shared by every instance. headerView is replaced
     * in onCreateView and showPosts, and setupSlider looks up the slider in whichever header is
     * current at that moment.
     */
    static View iconsView;
    static View headerView;
    SliderLayout sliderLayout;
    View loadingView;
    Dialog loadingDialog;
    LayoutInflater inflater;
    /**
     * Filled on the background thread only with entries of kind 1, and only when icon_active is
     * "1".
     */
    ArrayList<IconItem> icons = null;
    /**
     * Holds the entries of every other kind, in the same order as the keys of sliderUrls, so a
     * slide's position picks its entry.
     */
    ArrayList<IconItem> sliders = null;
    HashMap<String, String> sliderUrls;
    /**
     * Styles 2, 3 and 4 pick the grid layout; every other value picks the list layout.
     */
    int iconStyle = 1;
    int layoutId = R.layout.first_page_list_style;
    /**
     * Set to icons.size() once the icon grid or list has been built.
     */
    int loadedCount;
    GridViewWithHeader gridView = null;
    MainPageAdapter iconAdapter = null;
    /**
     * Ends up true only when icon_active is "1" and slider_full is not "1". showPosts gives the
     * post list its own slider header only while this is false.
     */
    Boolean iconActive = false;
    /**
     * Number of adapter positions before the first icon, subtracted from a click position. It is 2
     * for grid styles, 1 for the list, and 0 when no slider header is added. For example, in the
     * list with a header, a tap on position 3 opens icons.get(2).
     */
    int headerOffset = 1;

    ListView postsList;
    PostListAdapter postAdapter = null;
    ArrayList<Product> posts = null;
    /**
     * Becomes 1 when showPosts adds a slider header above the posts, so that post taps are shifted
     * by one.
     */
    int postHeaderCount = 0;

    @Override
    public void onDestroyView() {
        // loadingView belongs to the activity, not to this fragment's layout, so it is hidden here
        // when this page's view goes away.
        loadingView.setVisibility(View.GONE);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        iconActive = false;
        // Calling equals on the cached value needs the "icon_active" key to be present in
        // loadCacheSettings.
        if (AppHelper.loadCacheSettings.get("icon_active").equals("1")) {
            iconActive = true;
        }
        iconStyle = Integer.parseInt(AppHelper.loadCacheSettings.get("icon_style"));
        this.inflater = inflater;
        if (AppHelper.loadCacheSettings.get("slider_full").equals("1"))
            iconActive = false;
        if (iconStyle == 2 || iconStyle == 3 || iconStyle == 4) {
            headerOffset = 2;
            layoutId = R.layout.grid_style_layout;
        }
        loadingView = getActivity().findViewById(R.id.view);
        headerView = inflater.inflate(R.layout.first_page_header, null, false);
        try {
            // If the theme colour can't be parsed, the exception is swallowed and the header keeps
            // its layout background.
            headerView.findViewById(R.id.view).setBackgroundColor(Color.parseColor(AppHelper.themeColor));
        } catch (Exception e) {
        }
        // Insertion order keeps each slider's index in step with the sliders list
        sliderUrls = new LinkedHashMap<>();
        icons = new ArrayList<>();
        sliders = new ArrayList<>();
        // In full-slider mode the header is inflated again with container as its parent for layout
        // params and becomes the whole page. No icon list and no post list are inflated in this
        // mode.
        if (AppHelper.loadCacheSettings.get("slider_full").equals("1")) {
            headerView = inflater.inflate(R.layout.first_page_header, container, false);
            loadHomeData();
            return headerView;
        }else {
            // The request starts before iconsView exists. This works because the views are only
            // touched in onPostExecute, after the response has arrived.
            loadHomeData();
            iconsView = inflater.inflate(layoutId, container, false);
            SharedPreferences pref = getActivity().getSharedPreferences("userSetting",
                    Context.MODE_PRIVATE);
            postsList = iconsView.findViewById(R.id.fotter_list);
            // The title comes from the saved "name_en" preference and is blank when that
            // preference was never stored.
            MainPage.titleView.setText(pref.getString("name_en", ""));
        }
        return iconsView;
    }

    public Boolean isCurrentPage(String fragTag) {
        try {
            // Compares the name of the top back-stack entry with fragTag. When the back stack is
            // empty, getBackStackEntryAt(-1) throws, the exception is caught, and the method
            // returns false.
            return getActivity().getSupportFragmentManager().getBackStackEntryAt(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 1).getName().equals(fragTag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void loadHomeData() {
        // Sent as "1" unless post_active is on. For example, post_active "1" with post_num_app
        // "10" sends {"method":"main_page","post_active":"0","limit":"10"}.
        String is_post = "1";
        AVLoadingIndicatorView.indicatorColor = AppHelper.themeColor;
        loadingDialog = new Dialog(getActivity());
        // Back presses can't close the dialog, so only the cancel calls in the response path
        // dismiss it.
        loadingDialog.setCancelable(false);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(R.layout.loadingbar);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadingDialog.show();
        // The shared static flag is switched off so this response is read as one JSON object, and
        // it is switched back on as soon as the callback runs.
        JsonRequestTask.parseAsArray = false;
        JsonRequestTask task = new JsonRequestTask(null, new JsonRequestTask.ResponseCallback() {
            @Override
            public void onResponse(ServiceResponse response) {
                JsonRequestTask.parseAsArray = true;

                final JSONObject mainObject = response.getJsonObject();

                // Nothing is built after a connection error, so the spinner closes here.
                if (response.getStatus().equals("ConnectionError"))
                    loadingDialog.cancel();
                if (response.getStatus().equals("ConnectionError"))
                    UiUtils.showToast(getActivity(), getResources().getString(R.string.connection_error));
                else {
                    // JSON parsing runs in doInBackground off the main thread. All view work waits
                    // for onPostExecute on the main thread.
                    new AsyncTask<Void, Void, Void>() {

                        // Set in doInBackground and read in onPostExecute to decide whether the
                        // activity's loading view is hidden.
                        Boolean hasIcons = false;

                        @Override
                        protected Void doInBackground(Void... voids) {
                            JSONObject object = null;
                            JSONArray array = null;
                            try {
                                object = mainObject;

                                try {
                                    array = object.getJSONArray("icons");
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }

                                // If "icons" is missing, array stays null and array.length()
                                // throws. The outer catch logs the error, and item parsing below
                                // still runs.
                                for (int i = 0; i < array.length(); i++) {
                                    final JSONObject jsonObject = array.getJSONObject(i);
                                    IconItem iconItem = new IconItem();
                                    iconItem.setId(jsonObject.getInt("id"));
                                    // Arabic locale reads "title"; every other locale reads
                                    // "title_en".
                                    if (AppHelper.locale.equals("ar")) {
                                        iconItem.setTitle(jsonObject.getString("title"));
                                    } else {
                                        iconItem.setTitle(jsonObject.getString("title_en"));
                                    }
                                    iconItem.setExtUrl(jsonObject.getString("ext_url"));
                                    iconItem.setImage(jsonObject.getString("image"));
                                    iconItem.setType(jsonObject.getInt("type"));
                                    iconItem.setTargetId(jsonObject.getInt("target_id"));
                                    // Kind 1 is an icon. Any other kind becomes a slide keyed
                                    // "slider"+i, where i is its position in the whole array. For
                                    // example, slides at positions 1 and 3 get the keys slider1
                                    // and slider3, and land at sliders index 0 and 1.
                                    if (jsonObject.getInt("kind") == 1) {
                                        if (AppHelper.loadCacheSettings.get("icon_active").equals("1"))
                                            icons.add(iconItem);
                                    } else {
                                        sliderUrls.put("slider" + i, AppHelper.filesUrl + "sliders/"
                                                + jsonObject.getString("image"));
                                        sliders.add(iconItem);
                                    }
                                }

                            } catch (Exception e) {
                                System.out.println("error2 " + e.getStackTrace());
                                Log.e("Erroraya", e.getStackTrace() + " " + e.getMessage());
                                e.printStackTrace();
                            }

                            // Items are parsed only when item_active or post_active is "1". A
                            // missing "items" array is caught here and leaves posts null.
                            if (AppHelper.loadCacheSettings.get("item_active").equals("1")
                                    || AppHelper.loadCacheSettings.get("post_active").equals("1")) {
                                try {
                                    JSONArray items = object.getJSONArray("items");
                                    parseItems(items);
                                } catch (Exception e) {
                                    System.out.println("error1 " + e.getMessage());
                                }
                            }
                            try {
                                // True whenever the icons array has entries, whatever their kind,
                                // so an array holding only slides still counts.
                                if (array != null && array.length() > 0)
                                    hasIcons = true;
                            } catch (Exception e) {

                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {

                            if (hasIcons)
                                loadingView.setVisibility(View.GONE);

                            try {
                                // Full-slider mode builds only the slider. Otherwise grid styles
                                // 2, 3 and 4 match the layout chosen in onCreateView, and the list
                                // is used for the rest.
                                if (AppHelper.loadCacheSettings.get("slider_full").equals("1")) {
                                    setupSlider();
                                } else {
                                    if (iconStyle == 4 || iconStyle == 2 || iconStyle == 3) {
                                        setupGrid();
                                    } else {
                                        setupList();
                                    }
                                    loadedCount = icons.size();
                                }
                            } catch (Exception e) {
                                System.out.println("error19 " + e.getMessage());
                            }

                            try {
                                // Posts are shown after the icon views are built. Any failure is
                                // swallowed so that the dialog below still closes.
                                showPosts(posts);
                            } catch (Exception e) {
                            }
                            // This is reached even when building the icons failed, because that
                            // failure was caught above.
                            loadingDialog.cancel();
                            super.onPostExecute(aVoid);
                        }
                    }.execute();
                }
            }
        });
        JSONObject data = new JSONObject();
        try {
            data.put("method", "main_page");
            String limit = AppHelper.loadCacheSettings.get("item_num_app");
            if (AppHelper.loadCacheSettings.get("post_active").equals("1")) {
                is_post = "0";
                limit = AppHelper.loadCacheSettings.get("post_num_app");
            }
            data.put("post_active", is_post);
            data.put("limit", limit);
        } catch (JSONException e) {
            System.out.println("error3 " + e.getMessage());
            e.printStackTrace();
        }
        task.execute(data);
    }

    public void setupGrid() {
        // headerCount stays 0 without a slider header, and 2 with one. It is passed to
        // GridHeightHelper so the header space is measured. headerOffset keeps the 2 set in
        // onCreateView when the header is added.
        gridView = iconsView.findViewById(R.id.grid);
        int headerCount = 0;
        if (AppHelper.loadCacheSettings.get("icon_slider").equals("1")) {
            gridView.addHeaderView(headerView);
            headerCount = 2;
            setupSlider();
        } else
            headerOffset = 0;
        // With no icons, no adapter or click listener is attached, and only the header, if any,
        // shows.
        if (icons != null && icons.size() > 0) {
            iconAdapter = new MainPageAdapter(getActivity(), iconStyle, icons);
            gridView.setAdapter(iconAdapter);
            GridHeightHelper.setHeightToContent(gridView, headerCount);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    openMenuEntry(icons.get(i - headerOffset));
                }
            });
        }
    }

    public void setupList() {
        iconsList = iconsView.findViewById(R.id.list);
        // The setting is stored without a leading '#', so one is added here. A malformed colour
        // throws, which is caught in onPostExecute.
        iconsList.setBackgroundColor(Color.parseColor("#" + AppHelper.loadCacheSettings.get("background_color_icon")));
        if (AppHelper.loadCacheSettings.get("icon_slider").equals("1")) {
            // With a header, headerOffset keeps its default of 1, matching the single header row.
            iconsList.addHeaderView(headerView);
            setupSlider();
        } else
            headerOffset = 0;
        if (icons != null && icons.size() > 0) {
            iconAdapter = new MainPageAdapter(getActivity(), iconStyle, icons);
            iconsList.setAdapter(iconAdapter);
            // Fixes the list's height to the sum of its rows so that all icons are shown at full
            // height.
            ListHeightHelper.setHeightToContent(iconsList, 0);
            iconsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    openMenuEntry(icons.get(i - headerOffset));
                }
            });
        }
    }

    public static class ListHeightHelper {
        /**
         * When header views were added, ListView.getAdapter returns the adapter that wraps the
         * headers, so header rows are measured too.
         */
        public static void setHeightToContent(ListView lv, int heightToDecrees) {
            ListAdapter adapter = lv.getAdapter();
            if (adapter == null) {
                return;
            }
            // With UNSPECIFIED mode, the width is only a hint. Each row reports its natural
            // height, and these heights are summed.
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.UNSPECIFIED);
            int totalHeight = 0;
            View view = null;
            for (int i = 0; i < adapter.getCount(); i++) {
                view = adapter.getView(i, null, lv);
                view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += view.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = lv.getLayoutParams();
            // Adds one divider between each pair of rows, then subtracts heightToDecrees. For
            // example, 3 rows of 100px with a 2px divider give 300 + 2*2 = 304.
            params.height = totalHeight + (Math.abs(lv.getDividerHeight()) * (adapter.getCount() - 1))
                    - heightToDecrees;
            lv.setLayoutParams(params);
            lv.requestLayout();
        }
    }

    public static class GridHeightHelper {
        // Sizes the grid for two columns: one measured cell per row
        public static void setHeightToContent(GridViewWithHeader gv, int headerCount) {
            ListAdapter adapter = gv.getAdapter();
            if (adapter == null) {
                return;
            }
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(gv.getWidth(), View.MeasureSpec.UNSPECIFIED);
            int totalHeight = 0;
            View view = null;
            // Measures one cell per row, and the integer division rounds odd counts up. With 5
            // cells and no headers this gives (5+1)/2 = 3 rows; with headerCount 2 it gives
            // (5+1+2)/2 = 4.
            for (int i = 0; i < (adapter.getCount() + 1 + headerCount) / 2; i++) {
                view = adapter.getView(i, null, gv);
                view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += view.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = gv.getLayoutParams();
            // Adds vertical spacing for count/2 gaps. For example, 5 cells of 120px with 10px
            // spacing give 3*120 + 2*10 = 380.
            params.height = totalHeight + (gv.getVerticalSpacing() * (adapter.getCount() / 2));
            gv.setLayoutParams(params);
            gv.requestLayout();
        }
    }

    public void setupSlider() {
        sliderLayout = headerView.findViewById(R.id.slider);
        // In full-slider mode the slider is stretched to fill its parent in both directions.
        if (AppHelper.loadCacheSettings.get("slider_full").equals("1"))
            sliderLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        int pos = 0;
        // Each slide stores its running position in its bundle, and the click handler reads that
        // position back to pick the matching sliders entry. This depends on sliderUrls iterating
        // in the order the slides were parsed.
        for (final String name : sliderUrls.keySet()) {
            BaseSliderView textSliderView = new TextSliderView(getActivity());
            textSliderView.description(name)
                    .image(sliderUrls.get(name))
                    .setScaleType(BaseSliderView.ScaleType.Fit);
            textSliderView.bundle(new Bundle());
            textSliderView.getBundle().putString("extra", name);
            textSliderView.getBundle().putInt("index", pos++);
            textSliderView.setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                @Override
                public void onSliderClick(BaseSliderView slider) {
                    int index = slider.getBundle().getInt("index");
                    openMenuEntry(sliders.get(index));
                }
            });
            sliderLayout.addSlider(textSliderView);
        }
        sliderLayout.setPresetTransformer(SliderLayout.Transformer.Accordion);
        sliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        sliderLayout.setCustomAnimation(new DescriptionAnimation());
        // Sets the delay between automatic slide changes to 4000 ms.
        sliderLayout.setDuration(4000);
    }

    public void parseItems(JSONArray items) {
        // Each call replaces posts with a new list.
        posts = new ArrayList<>();
        try {
            SharedPreferences sharedPreferences = Objects.requireNonNull(getActivity()).getSharedPreferences("userItems", Context.MODE_PRIVATE);
            // Liked ids are stored as one comma-separated string. When nothing is saved, "999999"
            // is used instead.
            String likesString = sharedPreferences.getString("likes", "999999");
            String[] likes = likesString.split("\\,");

            for (int j = 0; j < items.length(); j++) {
                JSONObject jsonObject = items.getJSONObject(j);
                Product item = new Product();
                item.setQuantity(jsonObject.getInt("product_quantity"));
                item.setCategoryId(jsonObject.getInt("category_id"));
                item.setId(jsonObject.getInt("id"));
                // Locale-dependent fields add the locale as a suffix. For example, locale "en"
                // reads "name_en", "details_en" and "url_en".
                item.setName(jsonObject.getString("name_" + AppHelper.locale));
                item.setType(jsonObject.getInt("type"));
                // fromHtml turns the markup into styled text, and joining it with "" keeps only
                // its plain characters.
                item.setDetails(Html.fromHtml(jsonObject.getString("details_" + AppHelper.locale)) + "");
                item.setSold(jsonObject.getInt("sold"));
                item.setKind(jsonObject.getInt("kind"));
                item.setCreated(jsonObject.getString("created") + "");
                item.setUrl(jsonObject.getString("url_" + AppHelper.locale));
                item.setImage(jsonObject.getString("image"));
                item.setPrice(jsonObject.getDouble("price"));
                item.setPriceAfterDisc(jsonObject.getDouble("price_after_disc"));
                // A zero discounted price means no discount, so the full price is used instead.
                if (item.getPriceAfterDisc() == 0)
                    item.setPriceAfterDisc(jsonObject.getDouble("price"));
                item.setImage(jsonObject.getString("image"));
                // An item counts as liked when its id, as a string, matches one of the saved ids.
                item.setLiked(Arrays.asList(likes).contains(item.getId() + ""));
                // These fields are optional. The first missing one skips the rest of them, but the
                // item itself is still kept.
                try {
                    item.setCommentsNum(jsonObject.getInt("comments_num"));
                    item.setLikesNum(jsonObject.getInt("likes_num"));
                    item.setCommentsActive(jsonObject.getString("comments_active"));
                    item.setLikesActive(jsonObject.getString("likes_active"));
                    item.setPostUrl(jsonObject.getString("post_url"));
                    item.setPostFile(jsonObject.getString("post_file"));
                    item.setLocationLat(jsonObject.getDouble("location_lat"));
                    item.setLocationLng(jsonObject.getDouble("location_lng"));
                    item.setFileText(jsonObject.getString("file_text_" + AppHelper.locale));
                    item.setUrlText(jsonObject.getString("url_text_" + AppHelper.locale));
                    item.setLocationText(jsonObject.getString("location_text_" + AppHelper.locale));
                    item.setImageShow(jsonObject.getInt("image_show"));
                } catch (Exception e) {
                    Log.e("LOGOS", e.getStackTrace() + " " + e.getMessage());
                    e.getStackTrace();
                }
                // Only items with both a url and an image are shown.
                if (!item.getUrl().equals("") && !item.getImage().equals(""))
                    posts.add(item);
            }
        } catch (Exception e) {
            // A required field missing from one item stops the loop, and the items parsed before
            // it are kept.
            e.printStackTrace();
        }
    }

    public void showPosts(final ArrayList<Product> posts) {
        try {
            // The post list gets its own slider header only when icons are not active and
            // icon_slider is on. The header is inflated with postsList as its parent so its layout
            // params fit the list.
            if (!iconActive && AppHelper.loadCacheSettings.get("icon_slider").equals("1")) {
                headerView = inflater.inflate(R.layout.first_page_header, postsList, false);
                setupSlider();
                postHeaderCount = 1;
                postsList.addHeaderView(headerView);
            }
            if (posts != null && posts.size() > 0) {
                // post_style or item_style picks the row layout. Both pass "posts_mid/" as the
                // image folder.
                if (AppHelper.loadCacheSettings.get("post_active").equals("1"))
                    postAdapter = new PostListAdapter(getActivity(), Integer.parseInt(
                            AppHelper.loadCacheSettings.get("post_style")), false, false, posts, "posts_mid/");
                else
                    postAdapter = new PostListAdapter(getActivity(), Integer.parseInt(
                            AppHelper.loadCacheSettings.get("item_style")), false, false, posts, "posts_mid/");
                postsList.setAdapter(postAdapter);
                ListHeightHelper.setHeightToContent(postsList, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The listener is attached even when there are no posts. The posts used here is the
        // parameter, not the field.
        postsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                AppHelper appHelper = new AppHelper();
                if (i < postHeaderCount) return; // the slider header is no post
                // Header positions are skipped. For example, with a header, a tap on position 1
                // opens posts.get(0).
                appHelper.openItemPage(getActivity(), posts.get(i - postHeaderCount));
            }
        });
    }

    public void openMenuEntry(MenuEntry menuEntry) {
        // A non-empty external URL is opened with an ACTION_VIEW intent, and any failure to start
        // it is swallowed.
        if (!menuEntry.getExtUrl().equals("")) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(menuEntry.getExtUrl()));
                startActivity(i);
            } catch (Exception e) {
                e.getStackTrace();
            }
        } else {
            int typeId = menuEntry.getType();
            // The back-stack name joins the title and id. For example, title "Events" with id 7
            // gives "Events,m7", and the page is not pushed again if it is already on top.
            if (!isCurrentPage(menuEntry.getTitle() + ",m" + menuEntry.getId())) {
                Bundle b = new Bundle();
                // The new fragment receives the entry's target id under "typeId", not the entry's
                // own type.
                b.putInt("typeId", menuEntry.getTargetId());
                b.putInt("styleType", menuEntry.getStyleType());
                MainPage.titleView.setText(menuEntry.getTitle());
                Fragment fr = null;
                // Types 1 and 5 both open event details, and types 13 and 6 both open item
                // details, with 6 also setting haveBasket. A type not listed leaves fr null, so no
                // transaction runs.
                if (typeId == 1)
                    fr = new EventDetailsFragment();
                else if (typeId == 2)
                    fr = new PartnersFragment();
                else if (typeId == 3)
                    fr = new TeamsFragment();
                else if (typeId == 4)
                    fr = new ItemsFragment();
                else if (typeId == 13)
                    fr = new ItemDetailsFragment();
                else if (typeId == 5)
                    fr = new EventDetailsFragment();
                else if (typeId == 6) {
                    fr = new ItemDetailsFragment();
                    b.putBoolean("haveBasket", true);
                } else if (typeId == 7)
                    fr = new FaqFragment();
                else if (typeId == 9)
                    fr = new BranchesTabsFragment();
                else if (typeId == 10)
                    fr = new NotificationsFragment();
                else if (typeId == 12)
                    fr = new SocialMediaFragment();
                else if (typeId == 8)
                    fr = new FormDetailsFragment();
                else if (typeId == 15)
                    fr = new SearchFragment();
                else if (typeId == 16)
                    fr = new ChatFragment();
                if (fr != null) {
                    fr.setArguments(b);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // add keeps the home fragment underneath, and addToBackStack lets a back press
                    // remove the new page.
                    transaction.add(R.id.frame_container, fr);
                    transaction.addToBackStack(menuEntry.getTitle() + ",m" + menuEntry.getId());
                    transaction.commit();
                    MainPage.titleView.setText(menuEntry.getTitle());
                }
            }
        }
    }
}
