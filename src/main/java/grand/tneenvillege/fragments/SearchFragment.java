/*
 * Runs a paged product search. Typing in the SearchView keeps query current, and either the button
 * or a submitted query clears offset and results, then calls loadResults. loadResults posts the
 * query and offset through JsonRequestTask. Its callback drops replies meant for a replaced list,
 * turns each returned item into a Product, appends it to results and calls showResults.
 * showResults rebuilds the adapter over results and attaches an EndlessScrollListener, which calls
 * loadResults again when the last row comes into view.
 */
package grand.tneenvillege.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.adapters.PostListAdapter;
import grand.tneenvillege.network.JsonRequestTask;
import grand.tneenvillege.network.ServiceResponse;
import grand.tneenvillege.network.UiUtils;
import grand.tneenvillege.jess.GridViewBase;
import grand.tneenvillege.models.Product;

/**
 * A class application search fragment.
 *
 */
@SuppressLint("InflateParams")
public class SearchFragment extends android.support.v4.app.Fragment implements GridViewBase.OnItemClickListener {
    int layoutId = grand.tneenvillege.R.layout.items;
    ListView listView;
    /**
     * Products of the current search across every page loaded so far. A new search swaps in a
     * fresh list, and that swap is how late replies to older requests are recognised.
     */
    ArrayList<Product> results = null;

    SearchView searchView;
    LinearLayout searchIconLayout;

    /**
     * Kept equal to the SearchView text by onQueryTextChange and sent as the query of every page
     * request.
     */
    String query = "";
    int page;

    Button searchButton;
    View rootView;

    /**
     * pageSize is the item count of the latest reply, 10 until one arrives. offset is the number
     * of products already loaded and is sent as from in the next request.
     */
    int pageSize = 10, offset = 0;

    RelativeLayout searchLayout;

    PostListAdapter adapter = null;

    /**
     * Asks for the next page once the last row is visible. loading then blocks further requests
     * until totalItemCount rises above previousTotal.
     */
    public class EndlessScrollListener implements AbsListView.OnScrollListener {
        private int visibleThreshold = 1;
        private int previousTotal = 0;
        private boolean loading = true;

        public EndlessScrollListener() {
        }


        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (loading) {
                // Growth of the list means the requested page arrived, so its size is remembered
                // and the next request is allowed.
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                }
            }
            // An empty page was the last one; asking again would only bring it back.
            if (pageSize == 0) return;
            // With 10 items, 5 visible and the first visible at index 5, 10 - 5 < 5 + 1 holds and
            // a load starts. At index 4, 5 < 5 fails, so a load fires only when the last row is on
            // screen.
            if (!loading && (totalItemCount - visibleItemCount) < (firstVisibleItem + visibleThreshold)) {
                // Should Load Here

                loadResults();
                // loadResults returns before its reply, so this refreshes only the current
                // adapter; the new page appears when showResults builds a new adapter.
                adapter.notifyDataSetChanged();

                loading = true;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }

    /**
     * inflate the post view
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                                      ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(layoutId, container, false);

        results = new ArrayList<Product>();

        searchView = (SearchView) rootView.findViewById(grand.tneenvillege.R.id.searchView);

        searchLayout = (RelativeLayout) rootView.findViewById(grand.tneenvillege.R.id.searchLayout);

        TextView pressToSearch = (TextView) rootView.findViewById(grand.tneenvillege.R.id.pressToSearch);

        searchLayout.setVisibility(View.VISIBLE);

        searchButton = (Button) rootView.findViewById(grand.tneenvillege.R.id.search);

        searchIconLayout = (LinearLayout) rootView.findViewById(grand.tneenvillege.R.id.searchIconLayout);

        searchIconLayout.setVisibility(View.VISIBLE);

        // The length check reads query as kept by onQueryTextChange, while the request then takes
        // the SearchView text directly.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (query.length() < 1) {
                    UiUtils.showToast(getActivity(), getResources().getString(grand.tneenvillege.R.string.fill_data));
                } else {
                    // Resetting offset and replacing results starts again from the first page and
                    // makes any reply still in flight for the old list be dropped.
                    offset = 0;
                    page = 1;
                    results = new ArrayList<Product>();
                    query = "" + searchView.getQuery();
                    loadResults();
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                query = newText;

                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (query.length() < 1) {
                    UiUtils.showToast(getActivity(), getResources().getString(grand.tneenvillege.R.string.fill_data));
                } else {
                    offset = 0;
                    page = 1;
                    results = new ArrayList<Product>();
                    // The parameter hides the field, so the outer instance is named to store it.
                    SearchFragment.this.query = query;
                    loadResults();
                }
                return false;
            }
        });
        return rootView;
    }

    /**
     * Show Results in the list view
     */
    public void showResults() {

        // An empty result list keeps the search icon visible and shows the no-result dialog, but
        // the list is still rebuilt below.
        if (results.size() > 0) {
            searchIconLayout.setVisibility(View.GONE);
        } else {
            new AppHelper().showAlertDialog(getActivity(), getResources().getString(grand.tneenvillege.R.string.no_result), getResources().getString(grand.tneenvillege.R.string.try_other), getResources().getString(grand.tneenvillege.R.string.ok), 1);
        }
        listView = (ListView) rootView.findViewById(grand.tneenvillege.R.id.list);

        // A new listener per call starts with loading true and previousTotal 0, so it first
        // measures the list it now watches.
        listView.setOnScrollListener(new EndlessScrollListener());

        adapter = new PostListAdapter(getActivity(), 2, false, false, results, "posts_mid/");

        // After pages of 10 and 4 items, offset is 14 and pageSize 4, so the selection below is
        // 10, the first row of the latest page. For the first page it is 0.
        listView.setAdapter(adapter);

        // scroll to the first item of the newly loaded page
        listView.setSelection(offset - pageSize);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position indexes the list the adapter was built on, which a new search replaces only on its reply.
                new AppHelper().openItemPage(getActivity(), (Product) parent.getItemAtPosition(position));
            }
        });
    }

    /**
     * load search results
     */
    public void loadResults() {

        // The list this request's page belongs to; a new search replaces results.
        final ArrayList<Product> searched = results;
        AsyncTask<JSONObject, Integer, ServiceResponse> networkTask = new JsonRequestTask(getActivity(), new JsonRequestTask.ResponseCallback() {

            @Override
            public void onResponse(ServiceResponse serviceResponse) {
                // This is a reference comparison, so even a repeated identical query makes a new
                // list and the reply to the earlier one is dropped.
                if (searched != results) return;

                // On a "ConnectionError" status only a toast is shown, and results, offset and
                // pageSize stay as they were.
                if (serviceResponse.getStatus().equals("ConnectionError")) {
                    UiUtils.showToast(getActivity(), getResources().getString(grand.tneenvillege.R.string.connection_error));
                } else {
                    try {
                        JSONObject resultObject = new JSONObject(serviceResponse.getContent());
                        JSONArray results_array = resultObject.getJSONArray("items");
                        // An empty items array sets pageSize to 0, which stops the scroll listener
                        // from asking again. A missing items key throws and leaves pageSize
                        // unchanged.
                        pageSize = results_array.length();

                        for (int i = 0; i < results_array.length(); i++) {

                            JSONObject itemObject = results_array.getJSONObject(i);

                            Product r = new Product();
                            r.setId(itemObject.getInt("id"));
                            // Name and details are read from keys suffixed with AppHelper.locale.
                            // Any missing key throws and ends parsing of the rest of the page,
                            // keeping the items already added.
                            r.setName(itemObject.getString("name_" + AppHelper.locale));
                            r.setType(itemObject.getInt("type"));
                            r.setDetails("" + itemObject.getString("details_" + AppHelper.locale));
                            r.setImage(itemObject.getString("image"));
                            r.setKind(itemObject.getInt("kind"));
                            r.setPrice(itemObject.getDouble("price"));
                            r.setPriceAfterDiscount(itemObject.getDouble("price_after_disc"));
                            r.setImage(itemObject.getString("image"));
                            r.setSold(itemObject.getInt("sold"));

                            // A zero discounted price falls back to the full price, so both fields
                            // hold the price when no discount is given.
                            if (r.getPriceAfterDiscount() == 0) {
                                r.setPriceAfterDiscount(itemObject.getDouble("price"));
                            }

                            results.add(r);
                        }

                        offset = results.size();

                        showResults();

                    } catch (Exception e) {

                        // A parse failure alerts only when nothing was loaded. With earlier pages
                        // shown it just logs, and showResults is not called.
                        if (results.size() == 0) {
                            new AppHelper().showAlertDialog(getActivity(),
                                    getResources().getString(grand.tneenvillege.R.string.no_result), getResources().getString(grand.tneenvillege.R.string.try_other),
                                    getResources().getString(grand.tneenvillege.R.string.ok), 1);
                        }

                        e.printStackTrace();
                    }
                }
            }
        });

        // If a put fails, it is only logged and the request is still sent.
        JSONObject postObject = new JSONObject();
        try {
            postObject.put("query", query);
            postObject.put("from", offset);
            postObject.put("method", "search");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        networkTask.execute(postObject);
    }

    @Override
    public void onItemClick(GridViewBase<?> gridView, View view, int position, long id) {
        // not used
    }
}
