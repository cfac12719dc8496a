/*
 * LinearLayout filled with the solid AppHelper.themeColor. Both constructors set it after super
 * has read XML attributes, so it overrides any android:background, except in the layout editor
 * preview.
 */
package grand.tneenvillege.customviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import grand.tneenvillege.AppHelper;

public class CustomLinearLayout extends LinearLayout
{
	
	public CustomLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		applyBackground(context);
	}
	
	public CustomLinearLayout(Context context)
	{
		super(context);
		
		applyBackground(context);
	}
	
	private void applyBackground(Context context)
	{
		if(isInEditMode())
			return;

		setBackgroundColor(Color.parseColor(AppHelper.themeColor));
	}
}
