/*
 * Shows the shopping basket, or a past order when the arguments carry isOrder, and sends the
 * basket as an order. onCreateView reads the VAT rate and any order arguments, then readCartItems
 * turns the comma-separated id, count and comment strings into cartItems. loadItems posts the ids
 * to the server, and its callback builds the CartItem rows, the totals and the VAT-inclusive
 * price, then calls updateList to bind the list. The buy button leads through a notes dialog and a
 * confirmation to buyNow, which sends the stored basket with the totalPrice left by loadItems. On
 * success buyNow empties the stored basket and opens OrdersFragment. readCartItems must fill
 * cartItems before loadItems' reply is handled, since the callback looks up each returned id
 * there.
 */
package grand.tneenvillege.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.ItemData;
import grand.tneenvillege.R;
import grand.tneenvillege.activities.MainPage;
import grand.tneenvillege.adapters.BasketAdapter;
import cn.pedant.SweetAlert.SweetAlertDialog;
import grand.tneenvillege.models.CartItem;
import grand.tneenvillege.network.JsonRequestTask;
import grand.tneenvillege.network.ServiceResponse;
import grand.tneenvillege.network.UiUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ClickableViewAccessibility")
public class BasketFragment extends android.support.v4.app.Fragment {

    View rootView;

    /**
     * Public and static so code outside this fragment can reach the views of the basket page
     * created last; each onCreateView replaces them.
     */
    public static TextView totalPriceText, finalPriceText, basketCountText;
    /** The subtotal that totalPriceText shows, unrounded; the basket rows add to it and take from it. */
    public static double subtotal;

    Button buyNowButton;
    /**
     * Basket contents keyed by item id as written in the stored string: each ItemData holds the
     * count in its value and the item's comment in its name; filled by readCartItems.
     */
    Map<String, ItemData> cartItems;
    /**
     * Rows shown in the list, rebuilt by loadItems from the server reply and read by updateList
     * and the row click.
     */
    ArrayList<CartItem> items = null;
    SharedPreferences userItemsPrefs;

    RelativeLayout totalLayout;
    LinearLayout noCartLayout;
    TextView vatText;
    /**
     * vatPercent is a whole percentage such as 15; extraCharge is added to the final price after
     * VAT and keeps its default of 0 unless set.
     */
    double extraCharge, vatPercent;
    String lastNotes = "",address="";
    /**
     * Both are 0 until loadItems' reply arrives; after it, totalPrice holds the VAT-inclusive
     * final price and totalQuantity the summed counts, and buyNow sends both as they stand.
     */
    double totalPrice = 0, totalQuantity = 0;
    /**
     * True when the page shows a past order passed in the arguments rather than the stored basket;
     * it hides the buy button and decides where readCartItems and loadItems take the items from.
     */
    Boolean isOrder;

    public BasketFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.basket, container, false);
        isOrder = false;
        // userItems holds the stored basket as three parallel comma-separated strings: basketItems
        // (ids), itemsCount and basketComments.
        userItemsPrefs = getActivity().getSharedPreferences("userItems", Context.MODE_PRIVATE);

        cartItems = new HashMap<String, ItemData>();

        totalPriceText = (TextView) rootView.findViewById(R.id.totalPrice);
        basketCountText = (TextView) rootView.findViewById(R.id.basketCount);
        buyNowButton = (Button) rootView.findViewById(R.id.buyNow);
        TextView noCartText = (TextView) rootView.findViewById(R.id.noCart);
        finalPriceText = (TextView) rootView.findViewById(R.id.finalPrice);
        vatText = (TextView) rootView.findViewById(R.id.vat);
        // The cached VAT setting must parse as a whole number; any failure, including a missing
        // setting or a value such as 15.5, falls back to 15.
        try {
            vatPercent = Integer.parseInt(AppHelper.getCachedSetting(getActivity(),"vat"));
        } catch (Exception e) {
            vatPercent = 15;
            e.getStackTrace();
        }
        vatText.setText(getResources().getString(R.string.vat) + " " + vatPercent + " % ");

        noCartLayout = (LinearLayout) rootView.findViewById(R.id.noCartLayout);
        totalLayout = (RelativeLayout) rootView.findViewById(R.id.totalLayout);

        buyNowButton.setVisibility(View.VISIBLE);
        // Without arguments getArguments() returns null and the call throws; the empty catch then
        // leaves isOrder false, so the page shows the stored basket.
        try {
            isOrder = getArguments().getBoolean("isOrder");
            if (isOrder) {
                RelativeLayout orderDetailsLayout = (RelativeLayout) rootView.findViewById(R.id.orderDetailsLayout);
                TextView orderCase = (TextView) rootView.findViewById(R.id.orderCase);
                TextView orderNumber = (TextView) rootView.findViewById(R.id.orderNumber);

                orderDetailsLayout.setVisibility(View.VISIBLE);
                orderCase.setText(getArguments().getString("orderCase"));
                orderNumber.setText(getArguments().getString("orderNumber"));
            }

        } catch (Exception e) {

        }

        // readCartItems returns false only for an empty stored basket; then no request is sent and
        // the empty-basket layout replaces the totals and the buy button.
        if (readCartItems()) {
            loadItems();
            buyNowButton.setVisibility(View.VISIBLE);
            buyNowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    final SharedPreferences userPrefs = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);
                    // If User is not registered yet:
                    if (userPrefs.getString("mail", "").equals("") || userPrefs.getString("password", "").equals("") || userPrefs.getInt("id", 0) == 0 || userPrefs.getString("active", "").equals("0")) {
                        new AppHelper().showRegisterAlert(getActivity());
                    } else {
                        LayoutInflater li = LayoutInflater.from(getActivity());
                        View promptsView = li.inflate(R.layout.comment, null);

                        final EditText commentText = (EditText) promptsView.findViewById(R.id.comment);
                        final EditText addressText = (EditText) promptsView.findViewById(R.id.address);
                        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(new android.support.v7.view.ContextThemeWrapper(getActivity(), R.style.Animation_AppCompat_Dialog));
                        alertDialogBuilder.setTitle("");
                        alertDialogBuilder.setView(promptsView);
                        alertDialogBuilder.setCancelable(false);

                        // Setup a dialog window
                        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                            @SuppressWarnings("deprecation")
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Notes and address are kept in fields because buyNow reads them
                                // later, after the confirmation dialog.
                                lastNotes = commentText.getText() + "";
                                address = addressText.getText() + "";
                                final SweetAlertDialog sweetDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.CUSTOM_IMAGE_TYPE);
                                sweetDialog.setContentText(getResources().getString(R.string.sure_buy));
                                sweetDialog.setTitleText(getResources().getString(R.string.finish_order));
                                sweetDialog.setConfirmText(getResources().getString(R.string.later));
                                sweetDialog.setCancelText(getResources().getString(R.string.yes_buy));
                                sweetDialog.setCustomImage(R.mipmap.info);
                                // Here the cancel button carries the yes-buy label and places the
                                // order, while the confirm button carries the later label and only
                                // closes the dialog.
                                sweetDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        buyNow();
                                        sweetAlertDialog.cancel();
                                    }
                                });
                                sweetDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetDialog.cancel();
                                    }
                                });

                                sweetDialog.show();
                            }
                        });
                        final android.support.v7.app.AlertDialog alert = alertDialogBuilder.create();
                        alert.show();
                        // The dialog's buttons exist only once it is shown, so their colors are
                        // set after show().
                        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor(AppHelper.themeColor));
                        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor(AppHelper.themeColor));
                    }
                }
            });
        } else {
            totalLayout.setVisibility(View.GONE);
            noCartLayout.setVisibility(View.VISIBLE);
            buyNowButton.setVisibility(View.GONE);
        }

        // A past order is read-only, so the buy button made visible above is hidden again even
        // when items were read.
        if (isOrder) {
            buyNowButton.setVisibility(View.GONE);
        }
        return rootView;
    }

    /**
     * Called from loadItems' callback once items is filled; each call sets a fresh adapter over
     * the current list, and a row click opens that item's page.
     */
    public void updateList() {
        BasketAdapter adapter = new BasketAdapter(getActivity(), items, isOrder, vatPercent);
        ListView list = (ListView) rootView.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                new AppHelper().openItemPage(getActivity(), items.get(position));
            }
        });
    }

    public void loadItems() {

        // A new list is made before the request is sent; the callback appends to it and only then
        // calls updateList.
        items = new ArrayList<CartItem>();
        JsonRequestTask requestTask = new JsonRequestTask(getActivity(), new JsonRequestTask.ResponseCallback() {
            @Override
            public void onResponse(ServiceResponse response) {

                // The totals restart at zero on each reply so repeated loads don't add up.
                totalPrice = 0;
                totalQuantity = 0;
                // Any status other than ConnectionError is treated as a reply whose body is a JSON
                // array of products.
                if (!response.getStatus().equals("ConnectionError")) {
                    try {
                        JSONArray jsonArray = new JSONArray(response.getBody());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            CartItem cartItem = new CartItem();

                            // Handle quantity:
                            double sumQuantity = cartItems.get(jsonObject.getString("id")).getValue();
                            // The stock shown is the server quantity minus the basket count,
                            // truncated to int and clamped at 0: 10 in stock with 2.5 in the
                            // basket gives 7, and 3 in stock with 5 in the basket gives 0. Every
                            // id in the reply must be a key in cartItems, since the lookup above
                            // expects a match.
                            int quantity = jsonObject.getInt("product_quantity");
                            cartItem.setStock((int) (quantity - sumQuantity));
                            if (cartItem.getStock() < 0) {
                                cartItem.setStock(0);
                            }
                            // set object info:
                            cartItem.setId(jsonObject.getInt("id"));
                            // The basket comment travels in ItemData's name; ids without a comment
                            // carry the text "null" set by readCartItems.
                            cartItem.setComment(cartItems.get(jsonObject.getString("id")).getName());
                            cartItem.setCategoryId(jsonObject.getInt("category_id"));
                            cartItem.setName(jsonObject.getString("name_" + AppHelper.locale));
                            cartItem.setDetails(jsonObject.getString("details_" + AppHelper.locale));
                            cartItem.setType(jsonObject.getInt("type"));
                            cartItem.setImage(jsonObject.getString("image"));
                            cartItem.setQuantity(sumQuantity);
                            // The discounted price is used unless it is exactly 0, in which case
                            // the list price replaces it.
                            cartItem.setPrice(jsonObject.getDouble("price_after_disc"));
                            cartItem.setPrice(jsonObject.getDouble("price_after_disc"));
                            if (cartItem.getPrice() == 0) {
                                cartItem.setPrice(jsonObject.getDouble("price"));
                            }

                            // These fields are optional: the first missing or mistyped one throws
                            // and skips every setter after it, yet the row itself is still added.
                            try {
                                cartItem.setCommentsCount(jsonObject.getInt("comments_num"));
                                cartItem.setLikesCount(jsonObject.getInt("likes_num"));
                                cartItem.setCommentsActive(jsonObject.getString("comments_active"));
                                cartItem.setLikesActive(jsonObject.getString("likes_active"));
                                cartItem.setPostUrl(jsonObject.getString("post_url"));
                                cartItem.setPostFile(jsonObject.getString("post_file"));
                                cartItem.setLatitude(jsonObject.getDouble("location_lat"));
                                cartItem.setLongitude(jsonObject.getDouble("location_lng"));
                                cartItem.setFileText(jsonObject.getString("file_text_" + AppHelper.locale));
                                cartItem.setUrlText(jsonObject.getString("url_text_" + AppHelper.locale));
                                cartItem.setLocationText(jsonObject.getString("location_text_" + AppHelper.locale));
                                cartItem.setImageShow(jsonObject.getInt("image_show"));
                            }catch (Exception e){
                                e.getStackTrace();
                            }
                            // Row total is price times basket count, e.g. 12.5 × 2 = 25; the
                            // running sums add the totals that CartItem reports for the row.
                            cartItem.setTotal(cartItem.getPrice() * sumQuantity);
                            totalPrice += cartItem.getTotalPrice();
                            totalQuantity += cartItem.getTotalQuantity();
                            items.add(cartItem);
                        }
                        // "0.#" prints at most one decimal and drops a trailing zero: 3.0 shows as
                        // 3 and 12.34 as 12.3.
                        basketCountText.setText("(" + new DecimalFormat("0.#").format(totalQuantity) + " " + getResources().getString(R.string.products) + ")");
                        totalPriceText.setText("" + new DecimalFormat("0.#").format(totalPrice));
                        // subtotal keeps the pre-VAT sum for code outside this fragment, before
                        // totalPrice is overwritten with the final price below.
                        subtotal = totalPrice;

                        // vatPercent is a double, so this is not integer division: a 200 subtotal
                        // at 15 % adds 30, and with extraCharge at 0 the final price is 230.
                        double VatValue = totalPrice * (vatPercent / 100);
                        totalPrice = totalPrice + VatValue + extraCharge;

                        finalPriceText.setText(getResources().getString(R.string.last_price) + " " + new DecimalFormat("0.#").format(totalPrice) + " " + getResources().getString(R.string.r_s));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // updateList runs even if parsing stopped partway, showing the rows built up
                    // to that point.
                    updateList();
                } else {
                    // Nothing was priced, so there is nothing to buy.
                    buyNowButton.setVisibility(View.GONE);
                }
            }
        });

        JSONObject data = new JSONObject();
        try {
            data.put("method", "baskets");
            // A past order sends the ids from its arguments and the basket sends the stored ids,
            // in both cases as the raw comma-separated string.
            if (isOrder) {
                data.put("basket", getArguments().getString("items"));
            } else {
                data.put("basket", userItemsPrefs.getString("basketItems", ""));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestTask.execute(data);
    }

    /**
     * Places the order from the stored basket strings, not from the rows on screen; totalPrice
     * must already hold the final price from loadItems.
     */
    public void buyNow() {
        JsonRequestTask requestTask = new JsonRequestTask(getActivity(), new JsonRequestTask.ResponseCallback() {
            @Override
            public void onResponse(ServiceResponse response) {

                if (response.getStatus().equals("ConnectionError")) {
                    UiUtils.showToast(getActivity(), getResources().getString(R.string.connection_error));
                }
                else if (response.getBody().equals("1")) {
                    // All three parallel strings are cleared together, so readCartItems sees an
                    // empty basket on the next visit.
                    SharedPreferences.Editor editor = getActivity().getSharedPreferences("userItems", Context.MODE_PRIVATE).edit();
                    editor.putString("basketItems", "");
                    editor.putString("itemsCount", "");
                    editor.putString("basketComments", "");
                    editor.commit();
                    try {
                        // MainPage's count view is looked up in the activity only when it isn't
                        // cached yet, so the badge can be reset to 0.
                        if (MainPage.itemCountView == null) {
                            MainPage.itemCountView = (TextView) getActivity().findViewById(R.id.itemCount);
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    MainPage.itemCountView.setText("0");

                    // The current top back-stack entry is popped and OrdersFragment is pushed
                    // under a name built from the main-page title.
                    getActivity().getSupportFragmentManager().popBackStack();
                    android.support.v4.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    android.support.v4.app.Fragment fragment = new OrdersFragment();
                    ft.add(R.id.frame_container, fragment);
                    ft.addToBackStack(getResources().getString(R.string.main_page) + ",mm67mp11pp");
                    ft.commit();
                    new AppHelper().showAlertDialog(getActivity(), getActivity().getResources().getString(R.string.confirm_order), getActivity().getResources().getString(R.string.order_sent), getActivity().getResources().getString(R.string.ok), SweetAlertDialog.SUCCESS_TYPE);
                } else {
                    UiUtils.showToast(getActivity(), getResources().getString(R.string.not_enough_quantity));
                }
            }
        });

        JSONObject data = new JSONObject();
        try {
            SharedPreferences userPrefs = getActivity().getSharedPreferences("userSetting", Context.MODE_PRIVATE);

            data.put("method", "buy_now");
            data.put("items", userItemsPrefs.getString("basketItems", ""));
            data.put("count", userItemsPrefs.getString("itemsCount", ""));
            data.put("comments", userItemsPrefs.getString("basketComments", ""));
            // totalPrice here includes VAT and extraCharge, as set at the end of loadItems'
            // callback.
            data.put("total_price", totalPrice);
            data.put("user_id", userPrefs.getInt("id", 0));
            data.put("quantity", totalQuantity);
            data.put("last_notes", lastNotes);
            data.put("address", address);
            data.put("status", 2);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestTask.execute(data);
    }

    /**
     * Builds cartItems by pairing the three comma-separated strings by position: ids "4,9", counts
     * "2,1.5" and comments "no onions" give 4 → (2, "no onions") and 9 → (1.5, "null"). Counts
     * need at least as many entries as ids, each parsing as a number, and a repeated id keeps its
     * last entry. Returns false only for an empty stored basket; order mode always returns true.
     */
    public Boolean readCartItems() {
        String[] items;
        String[] itemsCount;
        String[] comments;
        if (isOrder) {
            items = getArguments().getString("items").split("\\,");
            itemsCount = getArguments().getString("count").split("\\,");
            comments = getArguments().getString("comments").split("\\,");
        } else {
            items = userItemsPrefs.getString("basketItems", "").split("\\,");
            itemsCount = userItemsPrefs.getString("itemsCount", "").split("\\,");
            comments = userItemsPrefs.getString("basketComments", "").split("\\,");
            // This check comes after the split; splitting an empty string yields one empty entry,
            // which would fail to parse as a count in the loop below.
            if (userItemsPrefs.getString("basketItems", "").equals("")) {
                return false;
            }
        }
        for (int i = 0; i < items.length; i++) {
            ItemData itemsData = new ItemData();
            if (i < comments.length) {
                itemsData.setName(comments[i]);
            } else {
                itemsData.setName("null");
            }
            itemsData.setValue(Double.parseDouble(itemsCount[i]));
            cartItems.put(items[i], itemsData);
        }
        return true;
    }
}
