/*
 * Fetches the orders for the user id saved in preferences once the view is created, and lists them
 * or shows the empty text. onCreateView finds the empty text view and calls loadOrders, whose
 * callback parses the reply into the orders list and then calls setupList to bind a new adapter
 * and click handler. Tapping an order opens BasketFragment over this list with the order's items,
 * comments, count, number and case, flagged as an order.
 */
package grand.tneenvillege.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.R;
import grand.tneenvillege.adapters.OrderAdapter;
import grand.tneenvillege.models.Order;
import grand.tneenvillege.network.JsonRequestTask;
import grand.tneenvillege.network.ServiceResponse;
import grand.tneenvillege.network.UiUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class OrdersFragment extends android.support.v4.app.Fragment {
    ListView listView;
    TextView emptyView;
    View rootView;
    /**
     * Recreated at the start of each loadOrders call and read by position in the click handler, so
     * it must match the rows the adapter shows.
     */
    ArrayList<Order> orders = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.orders, container, false);
        // Looked up here because the response callback hides or shows it.
        emptyView = (TextView) rootView.findViewById(R.id.noOrders);

        loadOrders();
        return rootView;
    }

    /**
     * Makes a new adapter over the current orders list on every call, so a second call simply
     * rebinds the list.
     */
    public void setupList() {
        listView = (ListView) rootView.findViewById(R.id.list);

        OrderAdapter adapter = new OrderAdapter(getActivity(), orders);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                android.support.v4.app.Fragment fragment = new BasketFragment();
                Bundle args = new Bundle();
                args.putString("items", orders.get(position).getItems());
                args.putString("comments", orders.get(position).getComments());
                args.putString("count", orders.get(position).getCount());
                // Prefixing an empty string turns the order number into text for the string
                // argument.
                args.putString("orderNumber", "" + orders.get(position).getOrderNumber());
                args.putString("orderCase", orders.get(position).getCurrentCase());
                args.putBoolean("isOrder", true);

                fragment.setArguments(args);
                android.support.v4.app.FragmentTransaction frags = getActivity().getSupportFragmentManager().beginTransaction();
                // The basket is added over this list rather than replacing it, so going back
                // returns here with the list unchanged.
                frags.add(R.id.frame_container, fragment);
                frags.addToBackStack(getResources().getString(R.string.basket) + ",45gp13");
                frags.commit();
            }

        });
    }

    /**
     * Clears orders before the request so that a new load never mixes with an older one; the list
     * is filled only in the asynchronous callback.
     */
    public void loadOrders() {
        orders = new ArrayList<Order>();
        AsyncTask<JSONObject, Integer, ServiceResponse> task = new JsonRequestTask(getActivity(), new JsonRequestTask.ResponseCallback() {

            @Override
            public void onResponse(ServiceResponse webResponse) {
                // The page was left before the answer came: there is nothing to fill.
                if (getActivity() == null)
                    return;
                // A connection error only shows a toast; the list is not set up, so the view stays
                // as it was inflated.
                if (webResponse.getStatus().equals("ConnectionError")) {
                    UiUtils.showToast(getActivity(), getResources().getString(R.string.connection_error));
                } else {
                    try {
                        JSONArray jarray = new JSONArray(webResponse.getBody());
                        for (int i = 0; i < jarray.length(); i++) {
                            // The empty text is hidden as soon as the array has a first entry; an
                            // empty array leaves it as the layout set it.
                            if (i == 0)
                                emptyView.setVisibility(View.GONE);
                            JSONObject object = jarray.getJSONObject(i);
                            Order order = new Order();
                            order.setId(object.getInt("id"));
                            order.setTotalPrice(object.getString("total_price"));
                            order.setCreated(object.getString("created"));
                            order.setCurrentCase(object.getString("current_case"));
                            // The status name is read from a key suffixed with the current locale.
                            // A missing key throws and ends the list before this order.
                            order.setStatusName(object.getString("status_name_" + AppHelper.locale));
                            order.setStatusColor(object.getString("status_color"));
                            order.setComments(object.getString("comments"));
                            order.setItems(object.getString("items"));
                            order.setCount(object.getString("count"));


                            orders.add(order);
                        }
                        // Reached only when every entry parsed.
                        setupList();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The orders read before the faulty one are still listed, or the empty text shown.
                        if (orders.isEmpty())
                            emptyView.setVisibility(View.VISIBLE);
                        setupList();
                    }
                }
            }
        });
        JSONObject params = new JSONObject();
        try {
            SharedPreferences userData = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);
            params.put("method", "orders");
            // A user with no saved id is sent as 0.
            params.put("user_id", userData.getInt("id", 0));
        } catch (JSONException e) {
            Log.e("LOGO", e.getStackTrace() + " " + e.getLocalizedMessage() + " " + e.getMessage());
            e.printStackTrace();
        }
        task.execute(params);
    }
}
