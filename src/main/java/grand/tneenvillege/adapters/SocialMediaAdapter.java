/*
 * Lists SocialLink models as social_media_item rows showing a title, the link text and an icon.
 * The constructor builds display options with memory and disk caching, and each icon is loaded
 * from the server's admin/img/ path with them. getView reuses a recycled row through its tagged
 * SocialMediaViewHolder or inflates one. It then alternates the background by position and fills
 * the texts and icon for the link at that position.
 */
package grand.tneenvillege.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.R;
import grand.tneenvillege.models.SocialLink;

import java.util.ArrayList;

public class SocialMediaAdapter extends BaseAdapter {

    /**
     * The list is per adapter, so a new SocialMediaAdapter leaves the list seen by every existing
     * instance.
     */
    private ArrayList<SocialLink> socialLinks;
    private LayoutInflater inflater;
    Context context;
    /**
     * Display options used for every icon load, caching in memory and on disk so the same icon is
     * not fetched again when rows scroll back.
     */
    com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;

    public SocialMediaAdapter(Context context, ArrayList<SocialLink> results) {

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

        socialLinks = results;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {

        // Does not guard against a null list, so the constructor needs a non-null one.
        return socialLinks.size();

    }

    @Override
    public Object getItem(int position) {
        return socialLinks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is returned as the id, so ids are not stable across list changes.
        return position;
    }

    @SuppressLint({"ResourceAsColor", "InflateParams"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SocialMediaViewHolder holder;
        if (convertView == null) {

            // Inflating with a null parent skips the root's layout_ attributes. The AdapterView
            // assigns layout params when it adds the row.
            convertView = inflater.inflate(R.layout.social_media_item, null);
            holder = new SocialMediaViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.siteView = (TextView) convertView.findViewById(R.id.site);
            holder.imageView = (ImageView) convertView.findViewById(R.id.image);
            holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.socialMediaLayout);
            convertView.setTag(holder);

        } else {
            holder = (SocialMediaViewHolder) convertView.getTag();
        }

        // Even positions get white and odd ones a light grey, so positions 0 and 2 are white and 1
        // and 3 are grey. Both branches set a colour, so a recycled row never keeps the wrong
        // stripe.
        if((position & 1) == 0){
            holder.rowLayout.setBackgroundColor(Color.WHITE);
        }else{
            holder.rowLayout.setBackgroundColor(Color.parseColor("#F4F4F4"));
        }

        holder.titleView.setText(socialLinks.get(position).getTitle());
        // The link text is shown as a plain label. This adapter sets no click handler on it.
        holder.siteView.setText(socialLinks.get(position).getLink());
        // The icon URL is built from AppHelper.baseUrl, the admin/img/ path and the link's icon
        // name.
        new AppHelper().showImageWithOptions(context,holder.imageView, AppHelper.baseUrl+"admin/img/"+socialLinks.get(position).getIcon(),displayOptions);

        return convertView;
    }

    /**
     * Holds one row's text, icon and layout views so a recycled row skips the findViewById
     * lookups.
     */
    public class SocialMediaViewHolder {
        TextView titleView;
        TextView siteView;
        ImageView imageView;
        LinearLayout rowLayout;
    }
}
