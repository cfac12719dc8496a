/*
 * Lists notifications fetched page by page from the JSON service and opens one in a detail
 * fragment when tapped. onCreateView clears the list and paging state and starts
 * loadNotifications, whose callback appends the parsed rows, advances the offset and calls
 * setupList. The first call to setupList builds the adapter and listeners for the current view;
 * later calls only refresh the list and reposition it. EndlessScrollListener calls
 * loadNotifications again when the list is scrolled near its end, as long as hasMore is set. The
 * notifications list is shared by the callback, the adapter and the click handler, so within one
 * view rows are only appended.
 */
package grand.tneenvillege.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import grand.tneenvillege.R;
import grand.tneenvillege.activities.MainPage;
import grand.tneenvillege.adapters.NotificationAdapter;
import grand.tneenvillege.models.Notification;
import grand.tneenvillege.network.JsonRequestTask;
import grand.tneenvillege.network.ServiceResponse;
import grand.tneenvillege.network.UiUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends android.support.v4.app.Fragment {
    ListView listView;
    View rootView;
    NotificationAdapter adapter;
    /**
     * Backs the adapter directly; it is replaced in onCreateView and grown by each response.
     */
    ArrayList<Notification> notifications = null;
    /**
     * Cleared once a reply holds fewer than 20 rows or cannot be parsed, which stops the scroll
     * listener from fetching again.
     */
    Boolean hasMore = true;
    /**
     * Sent as "from" in the next request; after each parsed reply it is set to the list size, e.g.
     * 40 after two full pages.
     */
    int fetchOffset = 0;
    /**
     * Row count of the last reply, or -1 when its body was not a JSON array; it is used both for
     * the end-of-data test and to scroll to the first new row.
     */
    int lastCount = 0;
    /**
     * True until setupList has built the adapter and listeners for the current view, so that later
     * pages reuse them.
     */
    Boolean needsAdapter=true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.notifications, container, false);

        notifications = new ArrayList<Notification>();
        // A view made again (coming back to this page) starts over from the first page.
        fetchOffset = 0;
        hasMore = true;
        needsAdapter = true;
        loadNotifications();
        return rootView;
    }

    /**
     * Called after each parsed reply; the first call wires up the list, and later calls reattach
     * the same adapter so that the appended rows show.
     */
    public void setupList() {
        if (needsAdapter) {
            needsAdapter=false;
            adapter = new NotificationAdapter(getActivity(), notifications);

            listView = (ListView) rootView.findViewById(R.id.list);
            listView.setAdapter(adapter);

            // The scroll listener keeps its own paging state, so it is created only once per view.
            listView.setOnScrollListener(new EndlessScrollListener());
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                    android.support.v4.app.Fragment fragment = new NotificationFragment();
                    Bundle args = new Bundle();
                    args.putString("title", notifications.get(position).getTitle());
                    args.putString("details", notifications.get(position).getDetails());
                    args.putString("video", notifications.get(position).getVideo());
                    args.putString("voice", notifications.get(position).getVoice());
                    args.putString("image", notifications.get(position).getImage());
                    fragment.setArguments(args);

                    android.support.v4.app.FragmentTransaction frags = getActivity().getSupportFragmentManager().beginTransaction();
                    // The detail is added rather than replaced, so this list stays underneath and
                    // comes back when the back stack is popped.
                    frags.add(R.id.frame_container, fragment);
                    // The back stack entry is named by the title, a comma and the notification id.
                    frags.addToBackStack(notifications.get(position).getTitle() + "," + notifications.get(position).getId());
                    frags.commit();
                    MainPage.titleView.setText(notifications.get(position).getTitle());
                }

            });
        } else {
            listView.setAdapter(adapter);
           	// Puts the first row of the last page at the top: 40 rows after a 20-row reply select
           	// position 20.
           	listView.setSelection(notifications.size()-lastCount);
        }
    }

    /**
     * Requests one page starting at fetchOffset; the reply is handled asynchronously, so hasMore
     * and fetchOffset only change once it arrives.
     */
    public void loadNotifications() {
        AsyncTask<JSONObject, Integer, ServiceResponse> task = new JsonRequestTask(getActivity(), new JsonRequestTask.ResponseCallback() {

            @Override
            public void onResponse(ServiceResponse webResponse) {
                // The page was left before the answer came: there is nothing to fill.
                if (getActivity() == null)
                    return;
                if (webResponse.getStatus().equals("ConnectionError")) {
                    UiUtils.showToast(getContext(), getResources().getString(R.string.connection_error));
                } else {
                    JSONArray jarray = null;
                    try {
                        jarray = new JSONArray(webResponse.getBody());
                        for (int i = 0; i < jarray.length(); i++) {
                            JSONObject object = jarray.getJSONObject(i);
                            Notification notification = new Notification();
                            notification.setId(object.getInt("id"));
                            // Service type codes 4, 5 and 6 are stored as 1, 4 and 3; any other
                            // code skips setType.
                            if (object.getInt("type") == 4) {
                                notification.setType(1);
                            } else if (object.getInt("type") == 5) {
                                notification.setType(4);
                            } else if (object.getInt("type") == 6) {
                                notification.setType(3);
                            }
                            notification.setTitle(object.getString("title"));
                            notification.setDetails("" + object.getString("details"));
                            notification.setImage(object.getString("image"));
                            notification.setCreated(object.getString("created"));
                            notification.setVideo(object.getString("youtube"));
                            notification.setVoice(object.getString("voice"));
                            notifications.add(notification);
                        }
                    } catch (JSONException e) {
                        // A bad field ends the loop early but keeps the rows already added, and
                        // lastCount still takes the full reply length.
                        e.printStackTrace();
                    }
                    // jarray stays null only when the body itself is not a JSON array; in that
                    // case no list is set up and paging stops.
                    if (jarray == null) {
                        lastCount = -1;
                    } else {
                        fetchOffset = notifications.size();
                        lastCount = jarray.length();
                        setupList();
                    }
                    // A short page is taken as the last one, and a lastCount of -1 passes this
                    // test too.
                    if (lastCount < 20) {
                        hasMore = false;
                    }
                }
            }

        });
        JSONObject params = new JSONObject();
        SharedPreferences userData = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);
        try {
            //check if the user is logged in
            if (userData.getString("mail", "").equals("")) {
                // 2 is sent when no mail is saved, and 3 when one is.
                params.put("send_to", 2);
            } else {
                params.put("send_to", 3);
            }
            params.put("method", "notifications");
            params.put("from", fetchOffset);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        task.execute(params);
    }

    /**
     * Triggers the next fetch from scroll positions and uses the growth of totalItemCount to tell
     * when the previous fetch has landed.
     */
    public class EndlessScrollListener implements AbsListView.OnScrollListener {

        private int visibleThreshold = 1;
        private int previousTotal = 0;
        /**
         * Starts true so that nothing is fetched until the first page has filled the list.
         */
        private boolean loading = true;

        public EndlessScrollListener() {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

            if (loading) {
                // A fetch counts as finished only when the list has grown; a reply that adds no
                // rows leaves loading set, but hasMore is cleared by then anyway.
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                }
            }
            // Fetches when the rows after the first visible one are fewer than firstVisibleItem
            // plus the threshold, that is, when the last row is on screen: total 20, visible 8,
            // first 12 gives 12 < 13.
            if (hasMore && !loading && (totalItemCount - visibleItemCount) < (firstVisibleItem + visibleThreshold)) {
                loadNotifications();
                loading = true;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

    }
}
