/*
 * Shows Testimonial models as said_about_item rows with a name and a rounded image bordered in the
 * app theme colour. getView reuses a recycled row through its tagged SaidAboutViewHolder or
 * inflates a new one. It then writes the testimonial's name and loads its logo from the partners/
 * folder, or the launcher icon when the logo name is empty.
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

import com.joooonho.SelectableRoundedImageView;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.R;
import grand.tneenvillege.models.Testimonial;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class SaidAboutAdapter extends BaseAdapter {

    /**
     * The list is per adapter, so a new SaidAboutAdapter leaves the list seen by every existing
     * instance.
     */
    private ArrayList<Testimonial> testimonials;
    private LayoutInflater inflater;
    Context context;

    public SaidAboutAdapter(Context context, ArrayList<Testimonial> results) {
        testimonials = results;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {

        return testimonials.size();

    }

    @Override
    public Object getItem(int position) {
        return testimonials.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes when earlier items change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SaidAboutViewHolder holder;
        if (convertView == null) {

            // A null parent means the root's layout_ attributes are not applied when inflating.
            convertView = inflater.inflate(R.layout.said_about_item, null);
            holder = new SaidAboutViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.imageView = (SelectableRoundedImageView) convertView.findViewById(R.id.image);
            // The border colour does not depend on the item, so it is set once when the row is
            // created rather than on every bind.
            holder.imageView.setBorderColor(Color.parseColor(AppHelper.themeColor));
            convertView.setTag(holder);

        } else {
            holder = (SaidAboutViewHolder) convertView.getTag();
        }

        // Set on every bind, so a recycled row always shows the current testimonial's name.
        holder.nameView.setText(testimonials.get(position).getName());

        // An empty logo shows the launcher icon, which also replaces the previous row's image.
        if(testimonials.get(position).getLogo().equals("")){
            holder.imageView.setImageResource(R.mipmap.ic_launcher);
        }else{
            new AppHelper().showImage(context,holder.imageView,"partners/"+testimonials.get(position).getLogo());
        }

        return convertView;
    }

    /**
     * Keeps the name view and the rounded image view for reuse when the row is recycled.
     */
    public class SaidAboutViewHolder {
        TextView nameView;
        SelectableRoundedImageView imageView;
    }

}
