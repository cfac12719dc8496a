/*
 * TextView whose constructors set a font asset chosen from the saved language preference rather
 * than from AppHelper.locale.
 */
package grand.tneenvillege.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("NewApi")
public class CustomTextView extends TextView
{

	public CustomTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		applyFont(context);
	}

	private void applyFont(Context context)
	{
		if(isInEditMode())
			return;

		Typeface font;

		// Reads "language" from the private "userSetting" preferences. With nothing saved, the
		// default "en" selects font.TTF, and only an exact "ar" selects hancen.ttf.
		if (context.getSharedPreferences("userSetting", Context.MODE_PRIVATE).getString("language", "en").equals("ar"))
			font = Typeface.createFromAsset(getContext().getAssets(), "hancen.ttf");
		else
			font = Typeface.createFromAsset(getContext().getAssets(), "font.TTF");

		setTypeface(font);
	}
	
	public CustomTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		applyFont(context);
	}

	public CustomTextView(Context context)
	{
		super(context);
		
		applyFont(context);
	}

}
