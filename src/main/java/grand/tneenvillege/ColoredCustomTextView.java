/*
 * A TextView that sets its own font and text color in every constructor. The font comes from
 * assets and depends on AppHelper.locale: "ar" selects hancen.ttf and anything else selects
 * font.TTF. The color is parsed from AppHelper.themeColor.
 */
package grand.tneenvillege;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("NewApi")
public class ColoredCustomTextView extends TextView{
    public ColoredCustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(context);
    }

    private void applyFont(Context context) {
        // isInEditMode is true in the layout editor preview, so assets are not loaded there and
        // the default look is kept.
        if (!isInEditMode()) {

            final Typeface textFontBold;
            if (AppHelper.locale.equals("ar")){
                textFontBold = Typeface.createFromAsset(getContext().getAssets(), "hancen.ttf");
            } else {
                textFontBold = Typeface.createFromAsset(getContext().getAssets(), "font.TTF");
            }
            setTypeface(textFontBold);
            // parseColor throws IllegalArgumentException when themeColor is not a color string it
            // accepts, such as "#RRGGBB".
            int color = Color.parseColor(AppHelper.themeColor);
            setTextColor(color);
        }
    }

    public ColoredCustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    public ColoredCustomTextView(Context context) {
        super(context);
        applyFont(context);
    }
}
