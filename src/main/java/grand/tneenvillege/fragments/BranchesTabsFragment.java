/*
 * Builds a two-tab screen of branch information once the branch list has been fetched.
 * onCreateView inflates the layout, starts the image loader and calls loadBranches. loadBranches
 * sends a "branches" request, and its callback parses the answer into the static branches list
 * before setting up the FragmentTabHost. The first tab shows SendMessageFragment. The second shows
 * BranchFragment when exactly one branch came back and BranchesFragment otherwise, and it is made
 * current. updateTabColors and updateTabTextColors repaint the tabs at setup and on every tab
 * change.
 */
package grand.tneenvillege.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import grand.tneenvillege.AppHelper;
import grand.tneenvillege.R;
import grand.tneenvillege.models.Branch;
import grand.tneenvillege.network.JsonRequestTask;
import grand.tneenvillege.network.ServiceResponse;

@SuppressLint("NewApi")
public class BranchesTabsFragment extends Fragment {

    /**
     * Found and set up only inside the response callback, so it stays null until the first answer
     * arrives.
     */
    FragmentTabHost tabHost;

    View rootView = null;

    /**
     * Kept so the response callback, which runs later, can inflate the tab indicators.
     */
    LayoutInflater inflater;

    /**
     * Public and static, so it outlives this fragment; loadBranches replaces it with a new empty
     * list before each request and the callback fills it.
     */
    public static ArrayList<Branch> branches;

    /**
     * Paints every tab in the theme colour, then repaints the current tab in a darker shade so the
     * selected tab stands out. It relies on the current tab index pointing at an existing child,
     * so it must run only after tabs are added.
     */
    public static void updateTabColors(TabHost tabh) {

        for (int i = 0; i < tabh.getTabWidget().getChildCount(); i++) {
            tabh.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor(AppHelper.themeColor)); // unselected
        }

        tabh.getTabWidget().getChildAt(tabh.getCurrentTab()).setBackgroundColor(AppHelper.darkenColor(Color.parseColor(AppHelper.themeColor), 3)); // selected

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.inflater = inflater;

        // Create global configuration and initialize ImageLoader with this configuration
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
                .build();
        // The image loader is initialised again each time this fragment's view is created.
        ImageLoader.getInstance().init(config);

        // If inflation fails, rootView stays null and the page has no view, so the response
        // callback builds no tabs.
        try {
            rootView = inflater.inflate(R.layout.branches_main_tab, container, false);

        } catch (Exception e) {

            e.printStackTrace();
        }

        loadBranches();

        return rootView;
    }

    /**
     * Sends the request with method "branches" and active 1, and the tabs are built only when the
     * answer comes, so the page has no tabs until the callback runs.
     */
    public void loadBranches() {

        branches = new ArrayList<Branch>();

        AsyncTask<JSONObject, Integer, ServiceResponse> task =
                new JsonRequestTask(getActivity(),
                        new JsonRequestTask.ResponseCallback() {
                            @Override
                            public void onResponse(
                                    ServiceResponse response) {

                                // On a connection error nothing is parsed and branches stays
                                // empty, but the tabs are still built below, so the second tab
                                // shows BranchesFragment.
                                if (!response.getStatus().equals(
                                        "ConnectionError")) {

                                    JSONArray result;
                                    try {
                                        result = new JSONArray(
                                                response.getBody());

                                        for (int i = 0; i < result.length(); i++) {

                                            JSONObject object = result.getJSONObject(i);

                                            Branch item = new Branch();

                                            item.setId(object.getInt("id"));
                                            // An "en" locale reads the title_en and address_en
                                            // fields; any other locale reads the unsuffixed title
                                            // and address.
                                            if (AppHelper.locale.equals("en")) {
                                                item.setTitle(object.getString("title_en"));
                                                item.setAddress(object.getString("address_en"));
                                            } else {
                                                item.setTitle(object.getString("title"));
                                                item.setAddress(object.getString("address"));
                                            }
                                            item.setPhone1(object.getString("phone1"));
                                            item.setPhone2(object.getString("phone2"));
                                            item.setLatitude(object.getDouble("location_lat"));
                                            item.setLongitude(object.getDouble("location_lng"));
                                            item.setMail(object.getString("mail"));
                                            item.setFax(object.getString("fax"));
                                            item.setFromWorking(object.getString("from_working"));
                                            item.setToWorking(object.getString("to_working"));
                                            item.setPhone1Whats(object.getString("phone1_whats"));
                                            item.setPhone2Whats(object.getString("phone2_whats"));

                                            // Overwritten on every pass, so after the loop it
                                            // holds the last branch in the answer.
                                            BranchesFragment.selectedBranch = item;
                                            branches.add(item);

                                        }

                                    } catch (JSONException e) {
                                        // A malformed entry stops the loop; the branches already
                                        // added are kept and the tabs are still built from them.
                                        e.printStackTrace();
                                    }

                                }

                                // The answer may come after the page was left or rotated away:
                                // with its view gone there are no tabs to build.
                                if (getView() == null)
                                    return;

                                tabHost = (FragmentTabHost) rootView
                                        .findViewById(android.R.id.tabhost);

                                tabHost.setup(getActivity(),
                                        getChildFragmentManager(),
                                        android.R.id.tabcontent);

                                // The message tab is added first, so it has index 0.
                                tabHost.addTab(tabHost.newTabSpec("fragmenta").setIndicator(
                                        createTabIndicator(inflater, tabHost,
                                                R.string.send_message_tab_word, R.drawable.send)),
                                        SendMessageFragment.class, null);

                                // A count of one picks the single-branch page; zero or several
                                // pick the list page, so an answer with 3 branches gives
                                // BranchesFragment.
                                if (branches != null & branches.size() == 1) {
                                    tabHost.addTab(tabHost.newTabSpec("fragmentb").setIndicator(
                                    createTabIndicator(inflater, tabHost,
                                                    R.string.our_location, R.drawable.info)),
                                            BranchFragment.class, null);

                                } else {
                                    tabHost.addTab(tabHost.newTabSpec("fragmentb").setIndicator(
                                            createTabIndicator(inflater, tabHost,
                                                    R.string.our_location, R.drawable.info)),
                                            BranchesFragment.class, null);
                                }

                                updateTabColors(tabHost);

                                updateTabTextColors(tabHost);

                                // Changing tabs changes the current index, so both colour passes
                                // run again to move the dark shade onto the new tab.
                                tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

                                    @Override
                                    public void onTabChanged(String arg0) {

                                        updateTabTextColors(tabHost);

                                        updateTabColors(tabHost);

                                    }
                                });

                                // Index 1 is the location tab added second, so the page opens on
                                // branch information rather than on the message form.
                                tabHost.setCurrentTab(1);
                            }
                        });

        JSONObject params = new JSONObject();

        try {
            params.put("method", "branches");
            params.put("active", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        task.execute(params);

    }

    /**
     * Inflates tab_indicator against the tab widget without attaching it, so it gets the widget's
     * layout params while addTab does the attaching; title and icon are resource ids.
     */
    public View createTabIndicator(
            LayoutInflater inflater, TabHost tabHost, int title, int icon) {

        View tabIndicator = inflater.inflate(R.layout.tab_indicator, tabHost.getTabWidget(),
                false);

        TextView titleTV = (TextView) tabIndicator.findViewById(R.id.title);

        ImageView iconView = (ImageView) tabIndicator.findViewById(R.id.icon);

        titleTV.setText(title);

        iconView.setImageResource(icon);

        return tabIndicator;
    }

    /**
     * Sets every tab title to white, then sets the current tab's title the same way; like
     * updateTabColors it needs at least one tab.
     */
    public void updateTabTextColors(TabHost tabHost) {

        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {

            ((TextView) tabHost.getTabWidget().getChildTabViewAt(i)
                    .findViewById(R.id.title))
                    .setTextColor(Color.parseColor("#ffffff")); // unselected

        }

        ((TextView) tabHost.getTabWidget().getChildTabViewAt(tabHost.getCurrentTab())
                .findViewById(R.id.title)).setTextColor(Color.parseColor("#ffffff")); // selected

    }

}
