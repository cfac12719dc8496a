/*
 * Binds a list of Notification models to rows of an AdapterView, one notification_item layout per
 * row. getView inflates a row only when no recycled view is offered. It keeps the row's four child
 * views in a NotificationViewHolder stored as the view's tag. On every call it rewrites all four
 * from the notification at that position, so nothing from a recycled row's earlier item stays
 * visible.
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
import grand.tneenvillege.models.Notification;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class NotificationAdapter extends BaseAdapter {

    /**
     * The list this adapter was given; another adapter does not change it.
     */
    private ArrayList<Notification> notifications;
    private LayoutInflater inflater;
    Context context;

    public NotificationAdapter(Context context,  ArrayList<Notification> results) {
        notifications = results;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {

        return notifications.size();

    }

    @Override
    public Object getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes whenever items before it are
        // added or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        NotificationViewHolder holder;
        if (convertView == null) {

            // Inflating with a null parent drops the root's layout_ attributes. The AdapterView
            // gives the row its own layout params when it adds it.
            convertView = inflater.inflate(R.layout.notification_item, null);
            holder = new NotificationViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.detailsView = (TextView) convertView.findViewById(R.id.details);
            holder.timeView = (TextView) convertView.findViewById(R.id.time);
            holder.imageView = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(holder);

        } else {
            holder = (NotificationViewHolder) convertView.getTag();
        }

        holder.titleView.setText(notifications.get(position).getTitle());
        // Shows at most the first 15 characters. A 24-character text is cut to 15, while "Hi"
        // stays "Hi" because Math.min keeps the end index inside the string.
        holder.detailsView.setText(notifications.get(position).getDetails().substring(0, Math.min(notifications.get(position).getDetails().length(), 15)));
        holder.timeView.setText(notifications.get(position).getCreated());

        // A null or empty image name falls back to the launcher icon. Both branches set the image,
        // which clears a recycled row's previous picture.
        if(notifications.get(position).getImage() != null && !notifications.get(position).getImage().equals("")){
            new AppHelper().showImage(context,holder.imageView,"notifications/"+notifications.get(position).getImage());
        }else{
            holder.imageView.setImageResource(R.mipmap.ic_launcher);
        }

        return convertView;
    }

    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups.
     */
    public class NotificationViewHolder {
        TextView titleView;
        TextView detailsView;
        TextView timeView;
        ImageView imageView;
    }
}
