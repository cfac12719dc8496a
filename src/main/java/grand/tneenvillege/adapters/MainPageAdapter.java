/*
 * Shows main-page shortcut items, each with a title and an image taken from the "sliders/" folder,
 * in one of four row layouts chosen by the styleType passed to the constructor. Because styleType
 * never changes after construction, every recycled view already has the right layout. Colours from
 * cached settings are applied only when a row is inflated, and title and image are set on every
 * bind.
 */
package grand.tneenvillege.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.R;
import grand.tneenvillege.models.IconItem;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class MainPageAdapter extends BaseAdapter {
    int styleType = 1;
    Context context;
    private ArrayList<IconItem> items;

    private LayoutInflater inflater;

    public MainPageAdapter(Context context, int styleType, ArrayList<IconItem> items) {
        this.styleType = styleType;
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        MainPageHolder holder;
        if (view == null) {
            int layout;

            // styleType 2 selects the grid layout, 3 selects icon2, 1 selects the list layout, and
            // any other value, such as 0 or 4, selects the icon layout.
            if (styleType == 2) {
                layout = R.layout.main_page_grid_style_item;
            } else if (styleType == 3) {
                layout = R.layout.main_page_icon2_style_item;

            } else if (styleType == 1) {
                layout = R.layout.main_page_list_style_item;
            } else {
                layout = R.layout.main_page_icon_style_item;
            }


            view = inflater.inflate(layout, null);
            holder = new MainPageHolder();

            holder.title = view.findViewById(R.id.title);
            holder.image = view.findViewById(R.id.image);
            // Grid and list rows use white titles. The icon styles use the cached font_color_icon
            // setting.
            if (styleType == 2 || styleType == 1) {
                holder.title.setTextColor(Color.parseColor("#ffffff"));
            } else {
                holder.title.setTextColor(Color.parseColor("#" + AppHelper.getCachedSetting(context, "font_color_icon")));

            }
            // The condition holds for every style except 1, because the icon layout covers every
            // value other than 1, 2 and 3. In those styles the circle background is tinted with
            // color_c_s.
            if (layout == R.layout.main_page_icon_style_item || styleType == 3 || styleType == 2) {
                holder.circleLayout = view.findViewById(R.id.circleLayout);
                try {
                    // SRC_ATOP recolours the background drawable while keeping its shape. If that
                    // fails, for example because there is no background, a plain background colour
                    // is set instead.
                    holder.circleLayout.getBackground().setColorFilter(Color.parseColor("#" + AppHelper.getCachedSetting(context, "color_c_s")), PorterDuff.Mode.SRC_ATOP);
                } catch (Exception ignored) {
                    holder.circleLayout.setBackgroundColor(Color.parseColor("#" + AppHelper.getCachedSetting(context, "color_c_s")));

                }
            }

            view.setTag(holder);
        } else {
            holder = (MainPageHolder) view.getTag();
        }
        holder.title.setText(items.get(position).getTitle());
        new AppHelper().showImage(context, holder.image, "sliders/" + (items.get(position).getImage()));
        return view;
    }

    /**
     * Holds the views of one main-page row. circleLayout stays null for list-style rows.
     */
    public class MainPageHolder {
        TextView title;
        ImageView image;
        RelativeLayout circleLayout;
    }
}
