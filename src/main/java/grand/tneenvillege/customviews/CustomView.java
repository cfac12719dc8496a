/*
 * Plain View painted with AppHelper.themeColor from every constructor. This runs after super has
 * read XML attributes, so it replaces any android:background, except in the layout editor preview,
 * which returns early.
 */
package grand.tneenvillege.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import grand.tneenvillege.AppHelper;

@SuppressLint("NewApi")
public class CustomView extends View
{

	public CustomView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		applyBackground(context);
	}

	private void applyBackground(Context context)
	{
		if(isInEditMode())
			return;

		setBackgroundColor(Color.parseColor(AppHelper.themeColor));
	}
	
	public CustomView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		applyBackground(context);
	}
	
	public CustomView(Context context)
	{
		super(context);
		
		applyBackground(context);
	}

}
