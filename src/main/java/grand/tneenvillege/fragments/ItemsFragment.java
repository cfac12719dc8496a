/*
 * Shows one category's products as an endless list or grid, filled page by page from a JSON
 * service, with an optional header row of other categories. onCreateView reads the saved likes and
 * basket, then calls loadItems for the first page. Each response is parsed into the shared items
 * list and handed to showGrid or showList, depending on styleType. Those methods attach an
 * EndlessScrollListener, which calls loadItems again near the end of the view while hasMore holds.
 * serverCount, loadedCount, pageSize and headerCount are shared across these calls and keep
 * paging, scroll position and click positions in step.
 */
package grand.tneenvillege.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.GridViewWithHeader;
import grand.tneenvillege.ItemData;
import grand.tneenvillege.R;
import grand.tneenvillege.activities.MainPage;
import grand.tneenvillege.adapters.PostListAdapter;
import grand.tneenvillege.adapters.RandomItemAdapter;
import grand.tneenvillege.jess.GridViewBase;
import grand.tneenvillege.jess.TwoWayGridView;
import grand.tneenvillege.models.Product;
import grand.tneenvillege.models.RandomItem;
import grand.tneenvillege.network.JsonRequestTask;
import grand.tneenvillege.network.ServiceResponse;
import grand.tneenvillege.network.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inflate calls with a null parent build the header view on its own, so the header can be
 * attached to whichever list or grid is used later.
 */
@SuppressLint("InflateParams")
public class ItemsFragment extends Fragment implements GridViewBase.OnItemClickListener {

    View rootView;
    ListView listView;
    /**
     * The one list behind the adapter: each page appends to it, and separator entries are mixed in
     * among the products in list mode.
     */
    ArrayList<Product> items = null;
    SharedPreferences userPrefs;
    TextView emptyMessage;
    /**
     * Basket quantities keyed by product id string, filled by loadBasket and subtracted from the
     * server stock when rows are parsed.
     */
    Map<String, ItemData> basket;
    Boolean firstPage = true;
    TwoWayGridView randomGrid;
    RandomItemAdapter randomAdapter;
    ArrayList<RandomItem> randomItems = null;
    View randomHeader;
    /**
     * pageSize becomes the row count of the latest response and is used to place the scroll
     * position after a later page. viewStyle 1 selects the grid layout.
     */
    int pageSize = 10, viewStyle = 1, layoutRes = R.layout.items;
    GridViewWithHeader gridView = null;
    PostListAdapter itemsAdapter = null;
    /**
     * Ids the user has liked, split from the comma-joined "likes" preference; a row is marked
     * liked when its id string is in this array.
     */
    String[] likedIds;
    /**
     * Size of items after the latest response, separators included; it drives the scroll position
     * and the hasMore cutoff.
     */
    int loadedCount = 0;
    // Rows the server has sent so far (separators and dropped rows aside): the paging offset.
    int serverCount = 0;
    /**
     * Cleared once items holds fewer than 20 entries, which stops the scroll listener from
     * requesting more.
     */
    Boolean hasMore = true;
    /**
     * Number of header rows to subtract from a clicked position to get an index into items. It is
     * 2 in grid style, 1 otherwise, and 0 when there are no random items.
     */
    int headerCount = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getArguments() must be set before this runs; styleType and typeId both come from it.
        viewStyle = getArguments().getInt("styleType");
        if (viewStyle == 1) {
            headerCount = 2;
            layoutRes = R.layout.grid_style_layout;
        }
        rootView = inflater.inflate(layoutRes, container, false);
        randomHeader = LayoutInflater.from(getActivity()).inflate(R.layout.random_list, null);
        randomGrid = (TwoWayGridView) randomHeader.findViewById(R.id.random_grid);
        items = new ArrayList<>();
        userPrefs = getActivity().getSharedPreferences("userItems",
                Context.MODE_PRIVATE);

        emptyMessage = (TextView) rootView.findViewById(R.id.noProducts);
        String likes = userPrefs.getString("likes", "999999");
        if (layoutRes != R.layout.grid_style_layout) {
            LinearLayout searchIconLayout = (LinearLayout) rootView.findViewById(R.id.searchIconLayout);
            searchIconLayout.setVisibility(View.GONE);
        }

        // The split follows the grid/list check, but it must come before loadItems, because every
        // parsed row is tested against likedIds.
        likedIds = likes.split("\\,");
        basket = new HashMap<>();
        // The basket is filled before the first request so the first page already shows reduced
        // quantities.
        loadBasket();
        loadItems(false);

        return rootView;
    }


    /**
     * On the first load this wires the ListView once. On later pages it only rebuilds the adapter
     * over the same items list; the header and its offset stay.
     */
    public void showList(Boolean loadMore) {
        // The header and the scroll listener are attached only on the first load; doing this again
        // on every page would stack extra headers and listeners.
        if (!loadMore) {
            listView = (ListView) rootView.findViewById(R.id.list);
            if (randomItems != null && randomItems.size() > 0)
                listView.addHeaderView(randomHeader);
            EndlessScrollListener endlessScrollListener = new EndlessScrollListener();
            listView.setOnScrollListener(endlessScrollListener);
        }
        // A new adapter is built over the same items list on each page. The scroll position is
        // then set by hand because setAdapter returns the view to the top.
        itemsAdapter = new PostListAdapter(getActivity(), viewStyle,
                getArguments().getBoolean("haveBasket", false), false, items,"posts_mid/");
        listView.setAdapter(itemsAdapter);

        if (firstPage)
            listView.setSelection(0);
        else
            listView.setSelection(loadedCount - pageSize);

        firstPage = false;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The position counts header rows, so headerCount is taken off first; with one
                // header, position 1 maps to items.get(0).
                new AppHelper().openItemPage(getActivity(), items.get(position - headerCount));

            }
        });
    }

    /**
     * Requests the next page when the user scrolls near the end, and allows at most one request at
     * a time. It does this by waiting until the item count grows past the count it last saw.
     */
    public class EndlessScrollListener implements AbsListView.OnScrollListener {

        private int visibleThreshold = 1;
        private int previousTotal = 0;
        private boolean loading = true;

        public EndlessScrollListener() {
        }

        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // loading starts true and is cleared once totalItemCount rises above previousTotal,
            // that is, once the adapter holding the new page has arrived.
            if (loading) {
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                }
            }
            // Fires when fewer than visibleThreshold rows remain below the screen. For example,
            // with total 20, 8 visible and first visible 12, 20-8=12 is less than 13, so the next
            // page is requested.
            if (hasMore && !loading && (totalItemCount - visibleItemCount) < (firstVisibleItem + visibleThreshold)) {
                loadItems(true);
                loading = true;
            }
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }
    }

    public void loadItems(final Boolean loadMore) {
        // parseAsArray is a static flag shared by all JsonRequestTask users. It is set false for
        // this request and set back to true at the end of the callback.
        JsonRequestTask.parseAsArray = false;
        JsonRequestTask jRequest = new JsonRequestTask(getActivity(), new JsonRequestTask.ResponseCallback() {

            @Override
            public void onResponse(ServiceResponse response) {

                // On a connection error nothing is parsed. The code falls through to the
                // empty-message check below, which shows the message when no items exist yet.
                if (response.getStatus().equals("ConnectionError")) {
                    UiUtils.showToast(getActivity(), getResources().getString(R.string.connection_error));
                } else {
                    try {
                        JSONArray jsonCategories = response.getJsonObject().getJSONArray("items");
                        pageSize = jsonCategories.length();
                        // serverCount counts every row received, including ones dropped below for
                        // a missing url or image, so the next "from" offset skips past all of
                        // them.
                        serverCount += pageSize;
                        int lastHeader = 0;
                        for (int i = 0; i < jsonCategories.length(); i++) {


                            JSONObject obj = jsonCategories.getJSONObject(i);
                            Product category = new Product();

                            // subtract the quantity already placed in the basket
                            try {
                                category.setQuantity(obj.getInt("product_quantity"));
                                // For an id that is not in the basket, get returns null and
                                // getValue throws. The catch then keeps the raw server quantity.
                                double reduceBasketQty = basket.get(obj.getString("id")).getValue();
                                int left = (int) (obj.getInt("product_quantity") - reduceBasketQty);
                                category.setQuantity(left);
                                // A basket larger than the stock is clamped: with stock 3 and 5 in
                                // the basket, the result is 0 rather than -2.
                                if (category.getQuantity() < 0) category.setQuantity(0);
                            } catch (Exception ex) {
                                category.setQuantity(obj.getInt("product_quantity"));
                                ex.getStackTrace();
                            }

                            category.setCategoryId(obj.getInt("category_id"));
                            category.setId(obj.getInt("id"));
                            category.setName(obj.getString("name_" + AppHelper.locale));
                            category.setType(obj.getInt("type"));
                            category.setDetails("" + obj.getString("details_" + AppHelper.locale));
                            category.setSold(obj.getInt("sold"));
                            category.setKind(obj.getInt("kind"));
                            category.setCreated("" + obj.getString("created"));
                            category.setUrl(obj.getString("url_" + AppHelper.locale));
                            category.setImage(obj.getString("image"));
                            category.setPrice(obj.getDouble("price"));
                            category.setPriceAfterDiscount(obj.getDouble("price_after_disc"));
                            // A discount price of 0 is treated as no discount, so the regular
                            // price is shown instead.
                            if (category.getPriceAfterDiscount() == 0) category.setPriceAfterDiscount(obj.getDouble("price"));
                            category.setImage(obj.getString("image"));
                            category.setLiked(Arrays.asList(likedIds).contains("" + category.getId()));


                            // These fields are optional and read in order. The first missing key
                            // throws and leaves every later field in this block unset, while the
                            // row itself is still kept.
                            try {
                                category.setCommentsNum(obj.getInt("comments_num"));
                                category.setLikesNum(obj.getInt("likes_num"));
                                category.setCommentsActive(obj.getString("comments_active"));
                                category.setLikesActive(obj.getString("likes_active"));
                                category.setPostUrl(obj.getString("post_url"));
                                category.setPostFile(obj.getString("post_file"));
                                category.setLocationLat(obj.getDouble("location_lat"));
                                category.setLocationLng(obj.getDouble("location_lng"));
                                category.setFileText(obj.getString("file_text_" + AppHelper.locale));
                                category.setUrlText(obj.getString("url_text_" + AppHelper.locale));
                                category.setLocationText(obj.getString("location_text_" + AppHelper.locale));
                                category.setImageShow(obj.getInt("image_show"));
                            } catch (Exception ex) {
                                ex.getStackTrace();
                            }


                            // Rows without a url or an image are not shown, but they still counted
                            // toward serverCount above.
                            if (!category.getUrl().equals("") && !category.getImage().equals(""))
                                items.add(category);

                            if (viewStyle != 1) {
                                try {
                                    // every fourth item, insert a separator entry from the shared list
                                    if (i % 4 == 0 && i != 0) {
                                        Product product = new Product();
                                        lastHeader++;
                                        // The banner index is incremented before use and wraps to
                                        // 0 on reaching the list size. With 3 banners, i=4 uses 1,
                                        // i=8 uses 2 and i=12 uses 0. If the shared list is empty
                                        // or null, the exception is swallowed and no separator is
                                        // added.
                                        if (lastHeader == AppHelper.banners.size()) {
                                            lastHeader = 0;
                                        }
                                        product.setBanner(AppHelper.banners.get(lastHeader));
                                        product.setSeparator(true);
                                        items.add(product);
                                    }
                                } catch (Exception ignored) {

                                }
                            }

                        }
                        try {
                            // Random items come only with the first request, whose method is
                            // items_and_random_items. They are read from the raw body rather than
                            // from getJsonObject.
                            if (!loadMore) {
                                randomItems = new ArrayList<>();
                                JSONArray jsonRandomItems = new JSONObject(response.getBody()).getJSONArray("random");
                                for (int i = 0; i < jsonRandomItems.length(); i++) {
                                    JSONObject obj = jsonRandomItems.getJSONObject(i);
                                    RandomItem category = new RandomItem();
                                    category.setId(obj.getInt("id"));
                                    category.setName(obj.getString("name_" + AppHelper.locale));
                                    category.setImage(obj.getString("image"));
                                    randomItems.add(category);
                                }
                            }
                            if (!loadMore) {
                                if (randomItems.size() > 0) {
                                    randomAdapter = new RandomItemAdapter(getActivity(), randomItems, "categories/");
                                    randomGrid.setAdapter(randomAdapter);
                                    randomGrid.setOnItemClickListener(new GridViewBase.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(GridViewBase<?> parent, View view, int position, long id) {
                                            // Opens the chosen category as a new ItemsFragment. It
                                            // copies this fragment's arguments and replaces only
                                            // typeId, so the style and basket flags carry over.
                                            Fragment fragment = new ItemsFragment();
                                            Bundle bundle = new Bundle(getArguments());
                                            bundle.putInt("typeId", randomItems.get(position).getId());
                                            MainPage.titleView.setText("" + randomItems.get(position).getName());
                                            fragment.setArguments(bundle);

                                            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                            fragmentTransaction.add(
                                                    R.id.frame_container, fragment);

                                            // The back-stack entry name combines the category
                                            // name, ",m" and the category id.
                                            fragmentTransaction.addToBackStack(randomItems.get(position).getName() + ",m" + bundle.getInt("typeId"));
                                            fragmentTransaction.commit();
                                        }
                                    });
                                } else headerCount = 0;
                            }
                        } catch (Exception ex) {
                            ex.getStackTrace();
                        }

                        // Runs on every response, so a failed or empty random list always leaves
                        // headerCount at 0 and clicks map straight to items.
                        if (randomItems == null || randomItems.size() <= 0) headerCount = 0;
                        loadedCount = items.size();
                        if (viewStyle == 1) showGrid(loadMore);
                        else showList(loadMore);

                        // The test is on the total list size, separators included, not on the last
                        // page. A first load of fewer than 20 entries therefore ends paging at
                        // once.
                        if (loadedCount < 20)
                            hasMore = false;


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The empty message is only ever made visible here. Nothing in this code hides it
                // again.
                if (items.size() == 0) {
                    emptyMessage.setVisibility(View.VISIBLE);
                    emptyMessage.setText(getResources().getString(
                            R.string.no_products));
                }
                // Runs on every path through the callback, including errors caught above, so the
                // shared flag is always restored.
                JsonRequestTask.parseAsArray = true;
            }
        });

        JSONObject request = new JSONObject();
        try {
            request.put("category_id", getArguments().getInt("typeId"));
            // The paging offset is the number of rows the server has sent. It is 0 on the first
            // request.
            request.put("from", serverCount);
            if (loadMore) request.put("method", "items");
            else request.put("method", "items_and_random_items");
            System.out.println("JSON " + request);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The response is handled only in the callback above. All field updates and view changes
        // happen there, not after this call.
        jRequest.execute(request);


    }


    /**
     * Reads three comma-joined preference strings that are matched by index: ids, counts and
     * comments. It returns false without changing the basket when no ids are saved.
     */
    public Boolean loadBasket() {
        SharedPreferences userPrefs = getActivity().getSharedPreferences("userItems",
                Context.MODE_PRIVATE);
        String[] basketItems = userPrefs.getString("basketItems", "").split(
                "\\,");
        String[] basketCounts = userPrefs.getString("itemsCount", "").split(
                "\\,");
        String[] basketComments = userPrefs.getString("basketComments", "").split(
                "\\,");
        // split("") on an empty string still gives one empty element, so this check, not the array
        // length, detects an empty basket.
        if (userPrefs.getString("basketItems", "").equals("")) {
            return false;
        }
        for (int i = 0; i < basketItems.length; i++) {

            ItemData basketProduct = new ItemData();
            basketProduct.setName(
                    (i < basketComments.length ? basketComments[i] : "null"));
            basketProduct.setValue(Double.parseDouble(basketCounts[i]));
            basket.put(basketItems[i], basketProduct);

        }
        return true;
    }

    /**
     * Does the same as showList for the grid layout. Here a missing random list also sets
     * headerCount to 0 at setup.
     */
    public void showGrid(Boolean loadMore) {
        if (!loadMore) {
            gridView = (GridViewWithHeader) rootView.findViewById(R.id.grid);
            if (randomItems != null && randomItems.size() > 0)
                gridView.addHeaderView(randomHeader);
            else headerCount = 0;
            EndlessScrollListener endlessScrollListener = new EndlessScrollListener();
            gridView.setOnScrollListener(endlessScrollListener);
        }
        itemsAdapter = new PostListAdapter(getActivity(), viewStyle,
                getArguments().getBoolean("haveBasket", false), false, items,"posts_mid/");
        gridView.setAdapter(itemsAdapter);

        if (firstPage)
            gridView.setSelection(0);
        else
            gridView.setSelection((loadedCount - pageSize) / 2);
        firstPage = false;
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                AppHelper helper = new AppHelper();
                // In grid style headerCount starts at 2, so with the header present, position 2
                // opens items.get(0).
                Product product = items.get(position - headerCount);
                helper.openItemPage(getActivity(), product);

            }
        });
    }

    @Override
    public void onItemClick(GridViewBase<?> parent, View view, int position, long id) {

    }
}
