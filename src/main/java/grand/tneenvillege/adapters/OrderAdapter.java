/*
 * Shows a list of Order models as rows of an AdapterView, using the order_item layout and a view
 * holder kept in each row's tag. getView inflates a row only when nothing is recycled, then writes
 * the number, creation date, total, status name and status colour of the order at that position.
 */
package grand.tneenvillege.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import grand.tneenvillege.R;
import grand.tneenvillege.models.Order;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class OrderAdapter extends BaseAdapter {

    /**
     * Static, so every OrderAdapter instance reads the list passed to the most recent constructor
     * call.
     */
    private static ArrayList<Order> orders;
    private LayoutInflater inflater;

    public OrderAdapter(Context context,  ArrayList<Order> results) {
        orders = results;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {

        return orders.size();

    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it is not stable across list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        OrderViewHolder holder;
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.order_item, null);
            holder = new OrderViewHolder();
            holder.numberView = (TextView) convertView.findViewById(R.id.orderNumber);
            holder.dateView = (TextView) convertView.findViewById(R.id.date);
            holder.totalView = (TextView) convertView.findViewById(R.id.total);
            holder.statusView = (TextView) convertView.findViewById(R.id.orderCase);
            convertView.setTag(holder);

        } else {
            holder = (OrderViewHolder) convertView.getTag();
        }

        // Concatenating with "" hands setText a String whatever type getOrderNumber() returns.
        holder.numberView.setText(orders.get(position).getOrderNumber()+"");
        holder.dateView.setText(orders.get(position).getCreated());
        holder.totalView.setText(orders.get(position).getTotalPrice());
        // The status colour must be one Color.parseColor accepts, such as "#RRGGBB". Otherwise it
        // throws and the row cannot be bound.
        holder.statusView.setTextColor(Color.parseColor(orders.get(position).getStatusColor()));
        holder.statusView.setText(orders.get(position).getStatusName());

        return convertView;
    }

    /**
     * Holds the four TextViews of one row so recycling avoids repeated lookups.
     */
    public class OrderViewHolder {
        TextView numberView;
        TextView dateView;
        TextView totalView;
        TextView statusView;
    }
}
