/*
 * Binds a list of Comment objects to comment_item rows, caching each row's views in a
 * CommentViewHolder. Each bind sets name, date and text, shows the comment image only when its
 * name is non-empty, and shades alternate rows.
 */
package grand.tneenvillege.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pkmmte.view.CircularImageView;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.R;
import grand.tneenvillege.models.Comment;

import java.util.ArrayList;

public class CommentAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	Context context;
	private ArrayList<Comment> comments;

	public CommentAdapter(Context context, ArrayList<Comment> comments) {
		this.comments = comments;
		this.inflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CommentViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.comment_item, null);
			holder = new CommentViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.name);
			holder.dateText = (TextView) convertView.findViewById(R.id.date);
			holder.commentText = (TextView) convertView
					.findViewById(R.id.comment);
			holder.commentLayout = (RelativeLayout) convertView
					.findViewById(R.id.commentLayout);
			holder.commentImage = (ImageView) convertView
					.findViewById(R.id.commentImage);
			holder.userImage = (CircularImageView) convertView
					.findViewById(R.id.userImage);
			// The border takes the theme color once, when the row is inflated; recycled rows keep
			// it.
			holder.userImage.setBorderColor(Color.parseColor(AppHelper.themeColor));
			convertView.setTag(holder);
		} else {
			holder = (CommentViewHolder) convertView.getTag();
		}
		holder.nameText.setText(comments.get(position).getName());
		holder.dateText.setText(comments.get(position).getDate());
		holder.commentText.setText(comments.get(position).getComment());

		// An empty image name hides the image view. Otherwise the view is shown and loaded through
		// AppHelper from a path under comments/. Visibility is set in both cases because the row
		// may be recycled.
		if (comments.get(position).getImage().equals(""))
			holder.commentImage.setVisibility(View.GONE);
		else {
			holder.commentImage.setVisibility(View.VISIBLE);
			new AppHelper().showImage(context, holder.commentImage,
					"comments/" + comments.get(position).getImage());
		}
		// alternate row backgrounds
		if ((position & 1) == 0)
			holder.commentLayout.setBackgroundColor(Color.WHITE);
		else {
			// Odd positions get light gray and even ones white: position 3 gives 3 & 1 = 1, so it
			// is gray.
			int color = Color.parseColor("#F4F4F4");
			holder.commentLayout.setBackgroundColor(color);
		}
		return convertView;
	}

	public class CommentViewHolder {
		TextView nameText;
		TextView dateText;
		TextView commentText;
		CircularImageView userImage;
		ImageView commentImage;
		RelativeLayout commentLayout;
	}
}
