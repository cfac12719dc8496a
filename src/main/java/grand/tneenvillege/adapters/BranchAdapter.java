/*
 * Binds a list of Branch objects to rows that show each branch's name and address, recycling row
 * views through a ViewHolder and alternating the row background colour.
 */
package grand.tneenvillege.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import grand.tneenvillege.R;
import grand.tneenvillege.models.Branch;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class BranchAdapter extends BaseAdapter {
    private ArrayList<Branch> branches;
    private LayoutInflater inflater;

    public BranchAdapter(Context context, ArrayList<Branch> results) {
        branches = results;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Caches a row's views, so recycled rows skip findViewById.
     */
    public class ViewHolder {
        TextView nameView;
        TextView addressView;
        RelativeLayout branchLayout;

    }

    @Override
    public int getCount() {
        return branches.size();
    }

    @Override
    public Object getItem(int i) {
        return branches.get(i);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position.
        return position;
    }

    /**
     * Inflates branch_item only when no recycled view is passed in; text and background are
     * rebound on every call, so a recycled row never keeps another branch's data.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.branch_item, null);
            holder = new ViewHolder();

            holder.nameView= (TextView) convertView.findViewById(R.id.name);
            holder.addressView = (TextView) convertView.findViewById(R.id.address);
            holder.branchLayout = (RelativeLayout) convertView.findViewById(R.id.branchId);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.nameView.setText(branches.get(position).getName());
        holder.addressView.setText(branches.get(position).getAddress());

        // Alternate row backgrounds.
        if ((position&1) == 0){
            // position&1 is 0 for even positions, so rows 0, 2 and 4 are white and rows 1 and 3
            // light grey; setting both cases on each bind keeps recycled rows right.
            holder.branchLayout.setBackgroundColor(Color.WHITE);
        }else {
            holder.branchLayout.setBackgroundColor(Color.parseColor("#F4F4F4"));
        }

        return convertView;

    }
}
