/*
 * Binds RandomItem models to random_item rows that show a title and a rounded image. getView
 * inflates a row only when nothing is recycled and keeps its two views in a RandomItemViewHolder
 * tag. It then writes the item's name and loads its image from the folder given at construction.
 * Binding runs inside a try block that swallows any exception.
 */
package grand.tneenvillege.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.R;
import grand.tneenvillege.models.RandomItem;

import java.util.ArrayList;

public class RandomItemAdapter extends BaseAdapter {

    private ArrayList<RandomItem> items;
    private LayoutInflater inflater;
    Context context;
    /**
     * Prefix added before each image name. The constructor overwrites this default with its
     * argument.
     */
    String imageFolder = "posts/";

    public RandomItemAdapter(Context context,ArrayList<RandomItem> data,String imageFolder) {
        items = data;
        this.imageFolder = imageFolder;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {


        // Unlike getView, this does not guard against a null list.
        return items.size();


    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RandomItemViewHolder holder;
        View rowView = convertView;
        if (convertView == null) {

            rowView = inflater.inflate(R.layout.random_item, null);
            holder = new RandomItemViewHolder();
            holder.title = (TextView) rowView.findViewById(R.id.title);
            holder.image = (ImageView) rowView.findViewById(R.id.image);

            rowView.setTag(holder);

        } else {
            holder = (RandomItemViewHolder) rowView.getTag();
        }

        // Any exception while binding is swallowed, leaving a recycled row showing whatever it
        // displayed before.
        try {
            holder.title.setText(items.get(position).getName());

            if (!items.get(position).getImage().equals(""))
                AppHelper.showRoundedImage(context, holder.image, imageFolder + items.get(position).getImage(),8);
            else holder.image.setImageResource(R.drawable.temp_item); // as a new row, not the recycled row's picture

        } catch (Exception e) {

        }

        return rowView;
    }

    /**
     * Holds the title and image views so recycled rows skip the lookups.
     */
    public class RandomItemViewHolder {
        TextView title;
        ImageView image;
    }

}
