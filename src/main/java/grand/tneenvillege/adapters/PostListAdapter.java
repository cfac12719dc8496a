/*
 * Fills list, grid or gallery rows with Product models. The style given at construction picks the
 * layout and decides whether a banner view exists. Each getView call reuses or inflates the row,
 * then rewrites visibility, texts, images and click listeners from the product at that position,
 * reading cached settings for the like button and the basket icon. Taps go through AppHelper for
 * likes, basket adds, categories and images. They also write to the static MainPage views for the
 * basket count badge and the title.
 */
package grand.tneenvillege.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.LocationUtils;
import grand.tneenvillege.R;
import grand.tneenvillege.activities.MainPage;
import cn.pedant.SweetAlert.SweetAlertDialog;
import grand.tneenvillege.fragments.BasketFragment;
import grand.tneenvillege.like.LikeButton;
import grand.tneenvillege.like.LikeListener;
import grand.tneenvillege.models.MenuEntry;
import grand.tneenvillege.models.Product;

import java.text.DecimalFormat;
import java.util.ArrayList;

@SuppressLint("InflateParams")
public class PostListAdapter extends BaseAdapter {

    private ArrayList<Product> items;
    private LayoutInflater inflater;
    Context context;
    /**
     * Prefix joined to each product's image name. getView switches it to posts/ for style 2, and
     * it stays that way for every later row.
     */
    private String imageFolder = "posts_mid/";
    /**
     * 1 selects the grid layout and 2 the gallery layout. Any other value selects the list layout.
     */
    int style = 1;
    /**
     * Options with memory and disk caching, passed only when banner images are loaded. Product
     * images go through showImage without them.
     */
    com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;

    public PostListAdapter(Context context,int style,Boolean isPhone,Boolean isIpodWithIos6, ArrayList<Product> data,String imageFolder) {
        this.style = style;
        items = data;
        this.imageFolder = imageFolder;
        inflater = LayoutInflater.from(context);
        this.context = context;
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
        builder.showImageForEmptyUri(0);
        builder.showImageOnFail(0);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        displayOptions = builder.build();
        com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder configBuilder = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(context.getApplicationContext());
        configBuilder.threadPriority(3);
        configBuilder.denyCacheImageMultipleSizesInMemory();
        configBuilder.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator());
        configBuilder.tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.LIFO);
        configBuilder.build();
    }

    @Override
    public int getCount() {

        // Only getCount tolerates a null list. getItem and getView still index it directly.
        if (items == null){
            return 0;
        }else{
            return items.size();
        }

    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PostViewHolder holder;
        View rowView = convertView;
        if (convertView == null) {

            int layoutId = R.layout.list_style_item;

            if (style == 1) {
                layoutId = R.layout.grid_style_item;
            } else if (style == 2) {
                layoutId = R.layout.gallary_style_item;
            }

            rowView = inflater.inflate(layoutId, null);
            holder = new PostViewHolder();
            holder.a = (TextView) rowView.findViewById(R.id.title);
            holder.k = (ImageView) rowView.findViewById(R.id.kind);
            holder.h = (ImageView) rowView.findViewById(R.id.image);

            // Only non-grid layouts have a banner view, so holder.l stays null for style 1 and
            // every later use of it is guarded by style != 1.
            if(style != 1){
                holder.l = (ImageView) rowView.findViewById(R.id.banner);
            }
            holder.b =  rowView.findViewById(R.id.priceAfter);

            // The colour depends only on style, so it is set once at inflation. The gallery layout
            // uses white and the others the theme colour.
            if(style != 2){
                holder.b.setTextColor(Color.parseColor(AppHelper.themeColor));
            }else{
                holder.b.setTextColor(Color.parseColor("#ffffff"));
            }

            holder.c =  rowView.findViewById(R.id.priceBefore);
            holder.c =  rowView.findViewById(R.id.priceBefore);
            holder.g =  rowView.findViewById(R.id.details);
            holder.d =  rowView.findViewById(R.id.curBefore);
            holder.f =  rowView.findViewById(R.id.curAfter);
            // The currency is the same for every row, so both labels are filled only when the row
            // is created.
            holder.d.setText(AppHelper.currency);
            holder.f.setText(AppHelper.currency);
            holder.m = (LikeButton) rowView.findViewById(R.id.like);
            holder.e = rowView.findViewById(R.id.date);
            holder.i = (ImageView) rowView.findViewById(R.id.addToBasket);
            // The old price and its currency label are struck through, marking them as the price
            // before the discount.
            holder.c.setPaintFlags(holder.c.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.d.setPaintFlags(holder.d.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.n = (RelativeLayout) rowView.findViewById(R.id.priceLayout);
            holder.j = (ImageView) rowView.findViewById(R.id.sold);

            rowView.setTag(holder);

        } else {
            holder = (PostViewHolder) rowView.getTag();
        }

        // Separator rows in banner-capable layouts show the banner image. All other rows hide the
        // banner with GONE, so a recycled separator row does not keep it.
        if(items.get(position).isSeparator() && style != 1){

            holder.l.setVisibility(View.VISIBLE);

            new AppHelper().showImageWithOptions(context,holder.l,AppHelper.baseUrl+"admin/img/"+items.get(position).getBanner().getImage(),displayOptions);

            holder.l.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // An empty link opens a category built from the getBanner() fields. Any other value is
                    // opened as a URL, and a failure to start the activity is swallowed, so the
                    // tap simply does nothing.
                    if(items.get(position).getBanner().getLink().equals("")){
                        MenuEntry menuEntry = new MenuEntry();
                        menuEntry.setTypeId(items.get(position).getBanner().getTargetId());
                        menuEntry.setType(items.get(position).getBanner().getTargetType());
                        menuEntry.setStyleType(items.get(position).getBanner().getStyleType());
                        new AppHelper().openCategory(menuEntry,context);
                    }else{
                        try{
                            String url = items.get(position).getBanner().getLink();
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            context.startActivity(browserIntent);

                        }catch (Exception e){

                        }

                    }


                }
            });

        }else{
            if(style !=1){
                holder.l.setVisibility(View.GONE);
            }

        }

        // Any value other than "1" hides the like button. INVISIBLE keeps its space in the row.
        if(!AppHelper.getCachedSetting(context,"fav_admin").equals("1")){
            holder.m.setVisibility(View.INVISIBLE);
        }else{
            holder.m.setVisibility(View.VISIBLE);
        }

        // This visibility can be overridden below, where a type 0 product removes the basket icon
        // with GONE.
        if(AppHelper.getCachedSetting(context,"carts").equals("0")){
            holder.i.setVisibility(View.INVISIBLE);
        }else{
            holder.i.setVisibility(View.VISIBLE);
        }

        // When getType() is 0 the row shows the date and hides the price block and basket icon.
        // Otherwise the prices show, and the old price with its currency is hidden when getPriceAfter() equals
        // getPriceBefore().
        if(items.get(position).getType() == 0){
            holder.e.setVisibility(View.VISIBLE);
            holder.i.setVisibility(View.GONE);
            holder.n.setVisibility(View.GONE);
            // The placeholder is set first and is replaced by the image block further down when
            // the product has an image name.
            holder.h.setImageResource(R.drawable.temp_post);
        }else{
            holder.e.setVisibility(View.GONE);
            holder.i.setVisibility(AppHelper.getCachedSetting(context,"carts").equals("0") ? View.INVISIBLE : View.VISIBLE);
            holder.n.setVisibility(View.VISIBLE);
            holder.h.setImageResource(R.drawable.temp_item);
            // For example, 50 before and 50 after hides the struck old price, while 60 before and
            // 50 after shows both.
            if(items.get(position).getPriceAfter() == items.get(position).getPriceBefore() ){
                holder.c.setVisibility(View.INVISIBLE);
                holder.d.setVisibility(View.INVISIBLE);
            }else{
                holder.c.setVisibility(View.VISIBLE);
                holder.d.setVisibility(View.VISIBLE);
            }
        }

        // A sold count of 0 hides the badge. Any other value shows it, using the Arabic artwork
        // when the locale is "ar".
        if(items.get(position).getSold() == 0){
            holder.j.setVisibility(View.GONE);
        }else{
            if (AppHelper.locale.equals("ar")) {
                holder.j.setImageResource(R.drawable.sold_ar);
            } else {
                holder.j.setImageResource(R.drawable.sold);
            }
            holder.j.setVisibility(View.VISIBLE);

        }

        holder.a.setText(items.get(position).getName());
        holder.g.setText(items.get(position).getDetails());
        // "0.#" keeps at most one decimal and drops a trailing zero, so 12.0 shows as "12", 12.5
        // as "12.5" and 9.99 as "10".
        holder.b.setText(""+new DecimalFormat("0.#").format(items.get(position).getPriceAfter()));
        holder.c.setText(""+new DecimalFormat("0.#").format(items.get(position).getPriceBefore()));

        final PostViewHolder finalH = holder;
        // The listeners are recreated on each bind and capture the current position, so a recycled
        // row acts on the product it now shows.
        holder.m.setOnLikeListener(new LikeListener() {
            @Override
            public void liked(LikeButton likeButton) {
                // Both callbacks toggle the like the same way. The value returned by toggleLike is
                // written to both the button and the model, so a rebind via setLiked(isLiked()) shows
                // the same state.
                Boolean isLiked = new AppHelper().toggleLike(context,items.get(position).isLiked(),""+items.get(position).getId());
                finalH.m.setLiked(isLiked);
                items.get(position).setLiked(isLiked);
            }

            @Override
            public void unLiked(LikeButton likeButton) {
                Boolean isLiked = new AppHelper().toggleLike(context,items.get(position).isLiked(),""+items.get(position).getId());
                finalH.m.setLiked(isLiked);
                items.get(position).setLiked(isLiked);
            }
        });

        // When isSeparator() is false and there is no image name, a placeholder is shown with CENTER so it
        // is not stretched. Which placeholder depends on getType(): 1 gives the item placeholder,
        // anything else the post placeholder.
        if(items.get(position).isSeparator() == false && items.get(position).getImage().equals("")){
            holder.h.setScaleType(ImageView.ScaleType.CENTER);
            if(items.get(position).getType() == 1){
                holder.h.setImageResource(R.drawable.temp_item);
            }else{
                holder.h.setImageResource(R.drawable.temp_post);
            }
        }else{
            if(style == 2){
                imageFolder = "posts/";
            }

            holder.h.setScaleType(ImageView.ScaleType.CENTER_CROP);
            new AppHelper().showImage(context, holder.h,imageFolder+items.get(position).getImage());
        }

        // Kind 3 shows the kind icon. Every other kind hides it with INVISIBLE.
        if(items.get(position).getKind() == 3){
            holder.k.setVisibility(View.VISIBLE);
        }else{
            holder.k.setVisibility(View.INVISIBLE);
        }

        // Restores this product's like state on the button, so a recycled row does not keep the
        // previous item's state.
        holder.m.setLiked(items.get(position).isLiked());
        holder.e.setText(items.get(position).getCreated());

        holder.i.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // When getQuantity() is 0 the out-of-stock alert is shown and nothing is added. When getSold() is 1 the
                // tap is ignored silently.
                if(items.get(position).getQuantity() == 0 ){
                    LocationUtils.showOutOfStock(view.getContext());
                    return;
                }else{

                    if(items.get(position).getSold() == 1){
                        return;
                    }

                    new AppHelper().addToBasket(context, "" + items.get(position).getId());

                    // The static badge view is looked up once from the activity and then reused.
                    // This requires context to be an Activity.
                    if(MainPage.itemCountView == null){
                        MainPage.itemCountView =  ((Activity)context).findViewById(R.id.itemCount);
                    }

                    // After the add, the model's count is set to getQuantity() - 1. For example, 5 becomes
                    // 4.
                    items.get(position).setQuantity(items.get(position).getQuantity()-1);

                    // The badge text must parse as an integer. For example, "3" becomes "4".
                    int currentCount = Integer.parseInt(""+MainPage.itemCountView.getText());
                    currentCount = currentCount+1;

                    MainPage.itemCountView.setText(""+currentCount);

                    // Cancelling ("buy again") only closes the dialog. Confirming opens the basket
                    // screen.
                    final SweetAlertDialog pDialog = new SweetAlertDialog(context,SweetAlertDialog.SUCCESS_TYPE);
                    pDialog.setContentText(context.getResources().getString(R.string.item_sent_to_basket));
                    pDialog.setTitleText(context.getResources().getString(R.string.added_to_basket));
                    pDialog.setConfirmText(context.getResources().getString(R.string.go_basket));
                    pDialog.setCancelText(context.getResources().getString(R.string.buy_again));

                    pDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            pDialog.cancel();
                        }
                    });


                    pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {

                            // context must be a FragmentActivity. The string passed to addToBackStack is the
                            // basket title followed by a fixed suffix.
                            FragmentTransaction ft = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.frame_container, new BasketFragment());
                            ft.addToBackStack(context.getResources().getString(R.string.basket) + ",30bs14");
                            ft.commit();
                            // The shared title view is updated to match the fragment just shown.
                            MainPage.titleView.setText(context.getResources().getString(R.string.basket));

                            pDialog.cancel();
                        }
                    });
                    pDialog.show();

                }

            }
        });


        return rowView;
    }

    /**
     * Caches every child view of a row. l is null in the grid layout because that view is never
     * looked up there.
     */
    public class PostViewHolder {
        TextView a;
        TextView b;
        TextView c;
        TextView d;
        TextView e;
        TextView f;
        TextView g;
        ImageView h;
        ImageView i;
        ImageView j;
        ImageView k;
        ImageView l;
        LikeButton m;
        RelativeLayout n;
    }

}
