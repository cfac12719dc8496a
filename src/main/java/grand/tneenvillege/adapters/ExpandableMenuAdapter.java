/*
 * Builds the rows of a two-level expandable menu in which each group is a MenuEntry and the
 * children of group N are the list stored at index N of childLists. The two collections must stay
 * aligned by index, because the group views and the child views both look up childLists with the
 * group position. Row colours come from cached settings read through AppHelper, and icons are
 * loaded by the Universal Image Loader singleton from the menu folder under AppHelper.baseUrl.
 * Group rows keep their child views in a GroupHolder stored as the view tag. Child rows look up
 * their views again on every bind.
 */
package grand.tneenvillege.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.R;
import grand.tneenvillege.models.MenuEntry;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class ExpandableMenuAdapter extends BaseExpandableListAdapter {
    /**
     * Holds the child list of whichever group getChildView bound most recently, so its value
     * changes with every child row the list draws.
     */
    public ArrayList<MenuEntry> currentChildren;
    public ArrayList<MenuEntry> groups;
    /**
     * Each element is expected to be an ArrayList of MenuEntry and is accessed by casting. Index N
     * holds the children of groups index N.
     */
    public ArrayList<Object> childLists = new ArrayList();
    private final Context context;
    private LayoutInflater childInflater;
    private LayoutInflater groupInflater;
    /**
     * Image display options shared by every icon load. With resource 0 set for empty and failed
     * URIs, no placeholder image is configured.
     */
    private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;

    public ExpandableMenuAdapter(Context context, ArrayList<MenuEntry> groups, ArrayList<Object> childLists) {
        this.context = context;
        this.childInflater = LayoutInflater.from(context);
        this.groupInflater = LayoutInflater.from(context);
        this.groups = groups;
        this.childLists = childLists;
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
        builder.showImageForEmptyUri(0);
        builder.showImageOnFail(0);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        this.imageOptions = builder.build();
        // The image loader configuration is built here but its result is not kept.
        com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder configBuilder = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(context.getApplicationContext());
        configBuilder.threadPriority(3);
        configBuilder.denyCacheImageMultipleSizesInMemory();
        configBuilder.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator());
        configBuilder.tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.LIFO);
        configBuilder.build();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Throws if groupPosition has no entry in childLists or if that entry is not a list.
        // getChildrenCount guards against this, but this method does not.
        return ((ArrayList) this.childLists.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every child and group reports id 0, which agrees with hasStableIds returning false.
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        // Rebinds the shared field to the list of this group before the entry at childPosition is
        // read from it.
        this.currentChildren = (ArrayList) this.childLists.get(groupPosition);
        if (view == null) {
            // The view is recycled without a holder, so the findViewById lookups below run on
            // every bind.
            view = this.childInflater.inflate(R.layout.menu_list_item, null);
        }
        TextView title = view.findViewById(R.id.title);
        ImageView image = view.findViewById(R.id.icon);
        View underLine = view.findViewById(R.id.underLine);
        ((RelativeLayout) view.findViewById(R.id.drawerlayout))
                .setBackgroundColor(Color.parseColor("#" + AppHelper.getCachedSetting(this.context, "menu_bgcolor")));
        title.setTextColor(Color.parseColor("#" + AppHelper.getCachedSetting(this.context, "menu_text_color")));
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(AppHelper.baseUrl + "admin/files/menu/" + currentChildren.get(childPosition).getIcon(), image, this.imageOptions);
        title.setText(currentChildren.get(childPosition).getTitle());
        title.setTextColor(Color.parseColor("#" + AppHelper.getCachedSetting(this.context, "menu_text_color")));
        // The underline shows only when the menu_line_check setting is exactly "1". INVISIBLE,
        // unlike GONE, keeps the row height the same whether or not the line is drawn.
        if (AppHelper.getCachedSetting(this.context, "menu_line_check").equals("1")) {
            underLine.setBackgroundColor(Color.parseColor("#" + AppHelper.getCachedSetting(this.context, "menu_line_color")));
            underLine.setVisibility(View.VISIBLE);
        } else {
            underLine.setVisibility(View.INVISIBLE);
        }
        // Stores the bound MenuEntry on the row, so anything holding the view can read back which
        // child it shows.
        view.setTag(currentChildren.get(childPosition));
        return view;
    }

    @Override
    public int getChildrenCount(int i) {
        // Returns 0 when the index has no entry or the entry is not a list, because the exception
        // is caught.
        try {
            return ((ArrayList) this.childLists.get(i)).size();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns null for every position, so callers cannot get a group object from this adapter.
        return null;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        ExpandableMenuAdapter.GroupHolder holder;
        // The colours and tints below are applied only when a row is first inflated. A recycled
        // group view keeps the settings that were read at the time it was created.
        if (view == null) {
            holder = new ExpandableMenuAdapter.GroupHolder();
            view = this.groupInflater.inflate(R.layout.menu_expanded_item, null);
            holder.layout = view.findViewById(R.id.drawerlayout);
            holder.title = view.findViewById(R.id.title);
            holder.icon = view.findViewById(R.id.icon);
            holder.arrow = view.findViewById(R.id.arrow);
            holder.underLine = view.findViewById(R.id.underLine);
            // A missing or malformed arrow_color is ignored, so the arrow is left untinted.
            try {
                holder.arrow.setColorFilter(Color.parseColor("#" + AppHelper.getCachedSetting(this.context, "arrow_color")));
            } catch (Exception ignored) {

            }
            holder.topDivider = view.findViewById(R.id.view);
            holder.bottomDivider = view.findViewById(R.id.view2);
            holder.layout.setBackgroundColor(Color.parseColor("#" + AppHelper.getCachedSetting(this.context, "menu_bgcolor")));
            holder.title.setTextColor(Color.parseColor("#" + AppHelper.getCachedSetting(this.context, "menu_text_color")));
            if (AppHelper.getCachedSetting(this.context, "menu_line_check").equals("1")) {
                holder.underLine.setBackgroundColor(Color.parseColor("#" + AppHelper.getCachedSetting(this.context, "menu_line_color")));
                holder.underLine.setVisibility(View.VISIBLE);
            } else {
                holder.underLine.setVisibility(View.INVISIBLE);
            }
            view.setTag(holder);
        } else {
            holder = (ExpandableMenuAdapter.GroupHolder) view.getTag();
        }
        try {
            // A divider value of 1 shows both divider lines in the same base colour, passed
            // through darkenColor with 4.0 for the top line and 1.0 for the bottom line. Any other
            // value removes them with GONE.
            if (groups.get(groupPosition).getDivider() == 1) {
                holder.topDivider.setVisibility(View.VISIBLE);
                holder.bottomDivider.setVisibility(View.VISIBLE);
                holder.topDivider
                        .setBackgroundColor(
                                AppHelper.darkenColor(Color.parseColor("#" +
                                        AppHelper.getCachedSetting(context, "menu_devided_line_color")), 4.0F));

                holder.bottomDivider
                        .setBackgroundColor(
                                AppHelper.darkenColor(Color.parseColor("#" +
                                        AppHelper.getCachedSetting(context, "menu_devided_line_color")), 1.0F));
            } else {
                holder.topDivider.setVisibility(View.GONE);
                holder.bottomDivider.setVisibility(View.GONE);
            }
            // The expand arrow is shown only for groups that have at least one child. For example,
            // an empty list at index 2 hides the arrow on group 2.
            if (((ArrayList) this.childLists.get(groupPosition)).size() > 0) {
                holder.arrow.setVisibility(View.VISIBLE);
            } else {
                holder.arrow.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ignored) {
            // The arrow is hidden if anything in the block above throws, such as a missing
            // childLists entry or an unparsable divider colour, even when the group has children.
            holder.arrow.setVisibility(View.INVISIBLE);

        }
        // An empty icon name falls back to the launcher icon. Otherwise the icon is loaded from
        // the server's menu folder.
        if (groups.get(groupPosition).getIcon().equals("")) {
            holder.icon.setImageResource(R.mipmap.ic_launcher);
        } else {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(AppHelper.baseUrl + "admin/files/menu/" + groups.get(groupPosition).getIcon(), holder.icon, this.imageOptions);
        }

        holder.title.setText(groups.get(groupPosition).getTitle());
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    /**
     * Caches the views of one inflated group row so that rebinding skips findViewById. It is
     * attached to the row as its tag.
     */
    public class GroupHolder {

        TextView title;
        ImageView icon;
        ImageView arrow;
        View underLine;
        View topDivider;
        View bottomDivider;
        LinearLayout layout;

    }
}
