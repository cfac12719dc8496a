/*
 * Shows Partner models as cells built from the partner_item layout, each with a name, a logo and a
 * shadow image. getView reuses a recycled cell through its tagged PartnerViewHolder, or inflates a
 * new one. It then sets visibility from isPlaceholder() and loads the name and logo for the
 * partner at that position. Logos are fetched by AppHelper.showImage from the partners/ folder.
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
import grand.tneenvillege.models.Partner;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class PartnerAdapter extends BaseAdapter {

    /**
     * Static, so constructing another PartnerAdapter replaces the list that every existing
     * instance reads.
     */
    private static ArrayList<Partner> partners;

    private LayoutInflater inflater;
    Context context;

    public PartnerAdapter(Context context, ArrayList<Partner> results) {
        partners = results;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {

        return partners.size();

    }

    @Override
    public Object getItem(int position) {
        return partners.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PartnerViewHolder holder;
        if (convertView == null) {

            // A null parent is passed, so the root's layout_ attributes are not applied at
            // inflation.
            convertView = inflater.inflate(R.layout.partner_item, null);
            holder = new PartnerViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.title);
            holder.logoView = (ImageView) convertView.findViewById(R.id.image);
            holder.shadowView = (ImageView) convertView.findViewById(R.id.shadow);
            convertView.setTag(holder);

        } else {
            holder = (PartnerViewHolder) convertView.getTag();
        }

        // For a placeholder all three views turn INVISIBLE, so the cell keeps its space in the
        // layout. The else branch restores them on recycled rows.
        if(partners.get(position).isPlaceholder()){
            holder.nameView.setVisibility(View.INVISIBLE);
            holder.shadowView.setVisibility(View.INVISIBLE);
            holder.logoView.setVisibility(View.INVISIBLE);
        }else{
            holder.nameView.setVisibility(View.VISIBLE);
            holder.shadowView.setVisibility(View.VISIBLE);
            holder.logoView.setVisibility(View.VISIBLE);
        }

        // Placeholder cells still receive the name and the logo load. They are only hidden.
        holder.nameView.setText(partners.get(position).getName());
        new AppHelper().showImage(context,holder.logoView,"partners/"+partners.get(position).getLogo());

        return convertView;
    }

    /**
     * Row views kept in the cell's tag so recycled cells skip findViewById.
     */
    public class PartnerViewHolder {
        TextView nameView;
        ImageView logoView;
        ImageView shadowView;
    }

}
