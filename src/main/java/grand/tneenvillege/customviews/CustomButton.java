/*
 * Button that styles itself in every constructor through applyStyle, which picks a font asset from
 * AppHelper.locale and sets a theme-tinted button_style background. This runs after the super
 * constructor has read XML attributes, so it replaces any typeface or background given there.
 */
package grand.tneenvillege.customviews;

import android.support.v4.content.ContextCompat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import grand.tneenvillege.R;
import grand.tneenvillege.AppHelper;

@SuppressLint("NewApi")
public class CustomButton extends Button
{

	public CustomButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		applyStyle(context);
	}

	private void applyStyle(Context context)
	{
		// Returns early in the layout editor preview, so the preview loads no font assets and
		// never parses AppHelper.themeColor.
		if(isInEditMode())
			return;

		if(AppHelper.locale.equals("ar"))
		{
			Typeface font = Typeface.createFromAsset(getContext().getAssets(), "hancen.ttf");
			setTypeface(font);
		}
		else
		{
			Typeface font = Typeface.createFromAsset(getContext().getAssets(), "font.TTF");
			setTypeface(font);
		}

		setBackground(ContextCompat.getDrawable(context, R.drawable.button_style));
		// SRC_ATOP paints the theme colour only over the drawable's opaque pixels, so the
		// button_style shape keeps its outline; themeColor must be a string Color.parseColor
		// accepts, such as "#RRGGBB", or this throws.
		getBackground().setColorFilter(Color.parseColor(AppHelper.themeColor), PorterDuff.Mode.SRC_ATOP);

		// With a null transformation the text shows exactly as set, without an all-caps
		// transformation from the theme.
		setTransformationMethod(null);
	}
	
	public CustomButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		applyStyle(context);
	}

	public CustomButton(Context context)
	{
		super(context);
		
		applyStyle(context);
	}

}
