/*
 * Shows a list of images in which each item's text is taken as a file name under "posts/", and
 * AppHelper.showImage draws that file into the row's ImageView. Rows reuse their single ImageView
 * through a GalleryHolder tag.
 */
package grand.tneenvillege.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.R;
import grand.tneenvillege.TextHolder;

import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter {
    Context context;
    private ArrayList<TextHolder> items;

    private LayoutInflater inflater;

    public GalleryAdapter(Context context, ArrayList<TextHolder> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null items list raises an exception here, and catching it makes the adapter report 0
        // rows.
        try {
            return items.size();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        GalleryHolder holder;
        if (view == null) {

            view = inflater.inflate(R.layout.galary_item, null);
            holder = new GalleryHolder();
            holder.image = view.findViewById(R.id.image);
            view.setTag(holder);
        } else {
            holder = (GalleryHolder) view.getTag();
        }
        // A new AppHelper is created on each bind only to call showImage. The path is the item's
        // text prefixed with "posts/".
        new AppHelper().showImage(context, holder.image, "posts/" + (items.get(position).getText()));
        return view;
    }

    /**
     * Caches the single ImageView of a gallery row.
     */
    static class GalleryHolder {
        ImageView image;
    }
}
