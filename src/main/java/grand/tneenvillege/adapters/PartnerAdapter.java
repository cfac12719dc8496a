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

/**
 * Shows partners as a title over an image with a shadow overlay.
 */
@SuppressLint("InflateParams")
public class PartnerAdapter extends BaseAdapter {

    /**
     * The list is static, so a new PartnerAdapter replaces the list seen by every existing
     * instance.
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PartnerViewHolder holder;
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.partner_item, null);
            holder = new PartnerViewHolder();
            holder.a = (TextView) convertView.findViewById(R.id.title);
            holder.b = (ImageView) convertView.findViewById(R.id.image);
            holder.c = (ImageView) convertView.findViewById(R.id.shadow);
            convertView.setTag(holder);

        } else {
            holder = (PartnerViewHolder) convertView.getTag();
        }

        // For a placeholder all three views turn INVISIBLE, so the cell keeps its space in the
        // layout. The else branch restores them on recycled rows.
        if(partners.get(position).isPlaceholder()){
            holder.a.setVisibility(View.INVISIBLE);
            holder.c.setVisibility(View.INVISIBLE);
            holder.b.setVisibility(View.INVISIBLE);
        }else{
            holder.a.setVisibility(View.VISIBLE);
            holder.c.setVisibility(View.VISIBLE);
            holder.b.setVisibility(View.VISIBLE);
        }

        // Text and image are bound whether or not the cell is visible.
        holder.a.setText(partners.get(position).getName());
        new AppHelper().showImage(context,holder.b,"partners/"+partners.get(position).getLogo());

        return convertView;
    }

    public class PartnerViewHolder {
        TextView a;
        ImageView b;
        ImageView c;
    }

}
