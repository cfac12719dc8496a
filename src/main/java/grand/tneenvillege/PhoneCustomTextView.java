/*
 * Text view that picks its typeface from the locale and takes a theme-tinted button background,
 * applied from all three constructors except in the layout editor.
 */
package grand.tneenvillege;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("NewApi")
public class PhoneCustomTextView extends TextView {


    public PhoneCustomTextView(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
        applyStyle(context);
    }

    public PhoneCustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle(context);

    }

    public PhoneCustomTextView(Context context) {
        super(context);
        applyStyle(context);

    }

    /**
     * Loads "arabic_font.TTF" for the "ar" locale and "font.TTF" otherwise, from assets, once for
     * each view created; a missing asset makes createFromAsset throw. SRC_ATOP paints the theme
     * color only where the button_style drawable is opaque, so its shape and corners stay while
     * its color changes.
     */
    private void applyStyle(Context context) {
        if (!isInEditMode()){
            if (AppHelper.locale.equals("ar")){
                Typeface fontArabic = Typeface.createFromAsset(getContext().getAssets(), "arabic_font.TTF");
                this.setTypeface(fontArabic);
            }else {

                Typeface fontEnglish = Typeface.createFromAsset(getContext().getAssets(), "font.TTF");
                this.setTypeface(fontEnglish);
            }
            setBackground(android.support.v4.content.ContextCompat.getDrawable(context,R.drawable.button_style));
            getBackground().setColorFilter(Color.parseColor(AppHelper.themeColor), PorterDuff.Mode.SRC_ATOP);
        }

    }
}
