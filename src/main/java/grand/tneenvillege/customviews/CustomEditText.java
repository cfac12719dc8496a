/*
 * EditText that restyles itself in every constructor through applyStyle. It uses hancen.ttf when
 * AppHelper.locale is "ar" and font.TTF otherwise, then sets a StyledDrawable background. Because
 * this runs after the super constructor, it overrides the typeface and background from XML
 * attributes.
 */
package grand.tneenvillege.customviews;

import android.support.v4.content.ContextCompat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import grand.tneenvillege.R;
import grand.tneenvillege.StyledDrawable;
import grand.tneenvillege.AppHelper;

@SuppressLint("NewApi")
public class CustomEditText extends EditText
{

	public CustomEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		applyStyle(context);
	}

	private void applyStyle(Context context)
	{
		// Returns early in the layout editor preview, so no assets are loaded and
		// AppHelper.themeColor is not parsed there.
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

		setBackground(ContextCompat.getDrawable(context, R.drawable.edit_text_style));
		// The background left in place is this StyledDrawable, built from the white colour
		// resource and the parsed AppHelper.themeColor; it replaces the edit_text_style drawable
		// set on the line above.
		StyledDrawable style = new StyledDrawable(getResources().getColor(R.color.white), getResources().getColor(R.color.white), getResources().getColor(R.color.white), 1, Color.parseColor(AppHelper.themeColor), 15.0F);
		setBackgroundDrawable(style);
	}
	
	public CustomEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		applyStyle(context);
	}
	
	public CustomEditText(Context context)
	{
		super(context);
		
		applyStyle(context);
	}

}
