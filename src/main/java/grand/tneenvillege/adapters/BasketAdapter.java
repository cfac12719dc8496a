/*
 * Backs the cart list. Each row shows an item's name, unit price, quantity, line total, image and
 * comment, with plus, minus and delete buttons that change the cart in place. Every click updates
 * the shared item list, the static subtotal and price views in BasketFragment and the item counter
 * in MainPage, then persists the change through AppHelper. BasketFragment's static views and
 * subtotal must be set before any row is clicked. confirmRemove and showCommentDialog open the
 * remove and comment dialogs and also work on the shared list.
 */
package grand.tneenvillege.adapters;

import android.support.v7.view.ContextThemeWrapper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.LocationUtils;
import grand.tneenvillege.R;
import grand.tneenvillege.activities.MainPage;
import cn.pedant.SweetAlert.SweetAlertDialog;
import grand.tneenvillege.fragments.BasketFragment;
import grand.tneenvillege.models.CartItem;

import java.text.DecimalFormat;
import java.util.ArrayList;

@SuppressLint("InflateParams")
public class BasketAdapter extends BaseAdapter {
    /**
     * Static, so every adapter instance shares one list and each constructor call replaces it for
     * all of them; the caller's list is stored by reference, so set and remove calls here change
     * that same list.
     */
    private static ArrayList<CartItem> items;
    private LayoutInflater inflater;
    Context context;
    /**
     * When true, the plus, minus and delete buttons are hidden on inflation and the comment field
     * is disabled in the dialog.
     */
    Boolean readOnly = false;
    /**
     * A percentage: the final price is subtotal plus subtotal times taxRate/100, so a subtotal of
     * 200 with taxRate 15 gives 230.
     */
    double taxRate = 0;

    public BasketAdapter(Context context, ArrayList<CartItem> results, Boolean readOnly, double taxRate) {
        items = results;
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.readOnly = readOnly;
        this.taxRate = taxRate;
    }

    /**
     * Holds a row's child views, so recycled rows skip repeated findViewById lookups.
     */
    public class ViewHolder {
        TextView titleView;
        TextView priceView;
        TextView quantityView;
        TextView totalView;
        ImageView plusView;
        ImageView minusView;
        ImageView deleteView;
        ImageView imageView;
        RelativeLayout commentLayoutView;
        TextView commentText;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids of later rows shift after a removal.
        return position;
    }

    /**
     * Visibility is set only when a row is first inflated; recycled rows keep it, which is
     * consistent because readOnly is fixed per adapter. Click listeners are reattached on every
     * bind because they capture the current position.
     */
    @SuppressLint("ResourceAsColor")
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.basket_item, null);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.priceView = (TextView) convertView.findViewById(R.id.price);
            holder.quantityView = (TextView) convertView.findViewById(R.id.quantity);
            holder.totalView = (TextView) convertView.findViewById(R.id.total);
            holder.imageView = (ImageView) convertView.findViewById(R.id.image);
            holder.plusView = (ImageView) convertView.findViewById(R.id.plus);
            holder.minusView = (ImageView) convertView.findViewById(R.id.mins);
            holder.deleteView = (ImageView) convertView.findViewById(R.id.delete);
            holder.commentText = (TextView) convertView.findViewById(R.id.addedComment);
            holder.commentLayoutView = (RelativeLayout) convertView.findViewById(R.id.addedCommentLayout);
            if (readOnly){
                holder.plusView.setVisibility(View.INVISIBLE);
                holder.minusView.setVisibility(View.INVISIBLE);
                holder.deleteView.setVisibility(View.INVISIBLE);
            }else {
                holder.plusView.setVisibility(View.VISIBLE);
                holder.minusView.setVisibility(View.VISIBLE);
                holder.deleteView.setVisibility(View.VISIBLE);

            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Minus: lowers the quantity by one unit, or offers removal when only one unit is left, so
        // the quantity never drops below 1 here.
        holder.minusView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CartItem item = items.get(position);
                try{
                    // If MainPage has no counter reference yet, it is looked up in the hosting
                    // Activity; context must be an Activity, and any failure is caught and leaves
                    // the reference null.
                    if (MainPage.itemCountView == null){
                        MainPage.itemCountView = (TextView) ((Activity)context).findViewById(R.id.itemCount);
                    }
                }catch (Exception ex){
                    ex.getStackTrace();
                }
                if (item.getQuantity() > 1) {
                    Double totalPrice = 0.0;
                    try {
                        // The exact subtotal is kept beside the shown one, which is rounded to
                        // one decimal and written in the locale's digits.
                        totalPrice = BasketFragment.subtotal;
                    } catch (Exception ignored) {

                    }

                    // One unit price is taken off the running subtotal; for example, 50 minus 12.5
                    // gives 37.5, shown as "37.5", while 40.0 would show as "40".
                    totalPrice = totalPrice - items.get(position).getPrice();
                    BasketFragment.subtotal = totalPrice;
                    BasketFragment.totalPriceText.setText("" + new DecimalFormat("0.#").format(totalPrice));

                    Double finalPrice = totalPrice + (totalPrice * (taxRate / 100));

                    BasketFragment.finalPriceText.setText(context.getResources().getString(R.string.last_price) + " " + new DecimalFormat("0.#").format(finalPrice) + " " + context.getResources().getString(R.string.r_s));

                    // The decrement is persisted by item id before the local quantity changes.
                    new AppHelper().decrementBasketItem(context, "" + items.get(position).getId());
                    item.setQuantity((item.getQuantity() - 1));

                    // The line total is recomputed from quantity times unit price rather than
                    // adjusted by a difference.
                    item.setTotal(item.getQuantity() * item.getPrice());

                    items.set(position, item);
                    // The header count is parsed after converting Arabic digits to ASCII and
                    // lowered by one, so it counts units, not distinct rows.
                    int itemCount = Integer.parseInt(AppHelper.convertArabicDigits("" + MainPage.itemCountView.getText())) - 1;
                    MainPage.itemCountView.setText("" + itemCount);
                    BasketFragment.basketCountText.setText("(" + itemCount + " " + context.getResources().getString(R.string.products) + ")");
                    notifyDataSetChanged();

                }else {
                    confirmRemove(position);
                }
                // Runs in both branches and gives back one unit of the headroom that plus
                // consumes; in the removal branch the dialog has only been shown, so the item is
                // still at this position.
                items.get(position).setPlusCount(items.get(position).getPlusCount()+1);

            }
        });
        // Plus: getPlusCount acts as the number of extra units still allowed, and at zero an
        // out-of-stock notice is shown and nothing changes.
        holder.plusView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (items.get(position).getPlusCount() == 0){
                    LocationUtils.showOutOfStock(v.getContext());
                    return;
                }
                try{
                    if (MainPage.itemCountView == null){
                        MainPage.itemCountView = (TextView) ((Activity)context).findViewById(R.id.itemCount);
                    }
                }catch (Exception ex){
                    ex.getStackTrace();
                }
                Double totalPrice = 0.0;
                try {
                    totalPrice = BasketFragment.subtotal;
                } catch (Exception ignored) {

                }

                // One unit price is added to the running subtotal, mirroring the minus path.
                totalPrice = totalPrice + items.get(position).getPrice();
                BasketFragment.subtotal = totalPrice;
                BasketFragment.totalPriceText.setText("" + new DecimalFormat("0.#").format(totalPrice));

                Double finalPrice = totalPrice + (totalPrice * (taxRate / 100));

                BasketFragment.finalPriceText.setText(context.getResources().getString(R.string.last_price) + " " + new DecimalFormat("0.#").format(finalPrice) + " " + context.getResources().getString(R.string.r_s));

                // Consumes one unit of the allowed headroom before the quantity is raised.
                items.get(position).setPlusCount(items.get(position).getPlusCount() - 1);
                CartItem item = items.get(position);

                item.setQuantity((item.getQuantity() + 1));
                item.setTotal(item.getQuantity() * item.getPrice());
                items.set(position, item);
                notifyDataSetChanged();

                // The counter rises by one unit, the reverse of the minus path.
                int itemCount = Integer.parseInt((AppHelper.convertArabicDigits("" + MainPage.itemCountView.getText())))+1;
                MainPage.itemCountView.setText("" + itemCount);
                BasketFragment.basketCountText.setText("("+itemCount+" "+ context.getResources().getString(R.string.products)+")");
                // The addition is persisted only after the list and views are updated.
                new AppHelper().addToBasket(context,""+items.get(position).getId());

            }
        });

        holder.commentLayoutView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentDialog(position);
            }
        });
        holder.titleView.setText(items.get(position).getName());

        // The literal string "null" marks a missing comment and shows the add-comment prompt
        // instead.
        if (items.get(position).getComment().equals("null")){
            holder.commentText.setText(context.getResources().getString(R.string.add_comment));
        }else {
            holder.commentText.setText(items.get(position).getComment());
        }

        // The format "0.#" shows at most one decimal, so 12.0 shows as "12" and 12.5 as "12.5".
        holder.priceView.setText("" + new DecimalFormat("0.#").format(items.get(position).getPrice()) + " " + AppHelper.currency);
        holder.quantityView.setText("" + new DecimalFormat("0.#").format(items.get(position).getQuantity()));
        holder.totalView.setText("" + new DecimalFormat("0.#").format(items.get(position).getTotal()) + " " + AppHelper.currency);
        // An empty image name picks a bundled placeholder (type 1 versus any other type);
        // otherwise the image is loaded from the "posts_mid/" path.
        if (items.get(position).getImage().equals("")) {
            if (items.get(position).getType() == 1) {
                holder.imageView.setImageResource(R.drawable.temp_item);
            } else {
                holder.imageView.setImageResource(R.drawable.temp_post);
            }
        } else {
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            new AppHelper().showImage(context, holder.imageView, "posts_mid/" + items.get(position).getImage());
        }
        holder.deleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmRemove(position);
            }
        });

        return convertView;

    }
    /**
     * Asks before removing a whole row. On "yes", the counter drops by the row's quantity and the
     * subtotal by quantity times price; for example, 3 units at 10 take 3 off the count and 30 off
     * the subtotal.
     */
    public void confirmRemove(final int position){
        final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE);
        sweetAlertDialog.setTitleText(context.getResources().getString(R.string.want_delete));
        sweetAlertDialog.setConfirmText(context.getResources().getString(R.string.no));
        sweetAlertDialog.setCancelText(context.getResources().getString(R.string.yes));
        // The cancel button carries the "yes" label and performs the removal.
        sweetAlertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                // The difference is held as a double and cast to int for display.
                double itemCount = Integer.parseInt(AppHelper.convertArabicDigits("" + MainPage.itemCountView.getText())) - items.get(position).getQuantity();
                int count = (int) itemCount;
                MainPage.itemCountView.setText(""+count);
                BasketFragment.basketCountText.setText("("+count+" "+ context.getResources().getString(R.string.products)+")");


                Double totalPrice = BasketFragment.subtotal;

                totalPrice = totalPrice - (items.get(position).getQuantity()*(items.get(position).getPrice()));
                BasketFragment.subtotal = totalPrice;
                BasketFragment.totalPriceText.setText("" + new DecimalFormat("0.#").format(totalPrice));
                // The final price with VAT follows the new subtotal, as after plus and minus.
                Double finalPrice = totalPrice + (totalPrice * (taxRate / 100));
                BasketFragment.finalPriceText.setText(context.getResources().getString(R.string.last_price) + " " + new DecimalFormat("0.#").format(finalPrice) + " " + context.getResources().getString(R.string.r_s));

                // Persisted before the list removal, so the id is still read from the row at this
                // position.
                new AppHelper().removeFromBasket(context,""+items.get(position).getId());
                // Removal shifts later rows up, and notifyDataSetChanged rebinds them so their
                // listeners capture the new positions.
                items.remove(position);
                notifyDataSetChanged();
                sweetAlertDialog.cancel();
            }
        });
        sweetAlertDialog.show();
    }

    /**
     * Edits one row's comment in a non-cancelable dialog, prefilled unless the stored value is
     * "null". The positive button, labeled cancel, only closes; the negative button, labeled save,
     * stores the text on the item and persists it.
     */
    public void showCommentDialog(final int position){
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.comment, null);

        final EditText commentView = (EditText) promptsView.findViewById(R.id.comment);
        if (!items.get(position).getComment().equals("null")){
            commentView.setText(items.get(position).getComment());
        }
        if (readOnly){
            commentView.setEnabled(false);
        }


        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Animation_AppCompat_Dialog));

        alertDialog.setTitle("");

        alertDialog.setView(promptsView);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }
                });
        alertDialog.setNegativeButton(context.getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                CartItem item = items.get(position);
                // Whatever text is in the field is stored, including an empty string.
                item.setComment(""+commentView.getText());
                items.set(position,item);
                notifyDataSetChanged();
                new AppHelper().updateBasketComment(context,""+items.get(position).getId(),""+commentView.getText());
            }
        });

        AlertDialog dialog = alertDialog.create();
        dialog.show();
        // The buttons exist only after show(), hence the order; AppHelper.themeColor must be a
        // color string Color.parseColor accepts, or it throws IllegalArgumentException.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor(AppHelper.themeColor));;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(AppHelper.themeColor));;

    }
}
