/*
 * ImageView that tints its image with AppHelper.themeColor from every constructor, after the super
 * constructor has applied XML attributes, so this tint replaces any colour filter set there.
 */
package grand.tneenvillege.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

import grand.tneenvillege.AppHelper;

@SuppressLint("NewApi")
public class CustomImageView extends ImageView
{

	public CustomImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		applyTint(context);
	}

	private void applyTint(Context context)
	{
		// Returns early in the layout editor preview, which then shows the image untinted.
		if(isInEditMode())
			return;

		setColorFilter(Color.parseColor(AppHelper.themeColor));
	}
	
	public CustomImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		applyTint(context);
	}
	
	public CustomImageView(Context context)
	{
		super(context);
		
		applyTint(context);
	}

}
