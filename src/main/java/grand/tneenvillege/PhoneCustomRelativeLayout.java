/*
 * Relative layout that gives itself the circle_with_border drawable colored with the theme color,
 * from both the XML and the code constructor.
 */
package grand.tneenvillege;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PhoneCustomRelativeLayout extends RelativeLayout {


    public PhoneCustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle(context);

    }

    public PhoneCustomRelativeLayout(Context context) {
        super(context);
        applyStyle(context);

    }

    /**
     * Applies the bordered circle background tinted with the theme color.
     * @param context
     */
    private void applyStyle(Context context) {
        // Skipped in the layout editor preview. The cast needs circle_with_border to load as a
        // GradientDrawable; setColor then replaces its fill color with the theme color.
        if (!isInEditMode()){
            setBackground(android.support.v4.content.ContextCompat.getDrawable(context,R.drawable.circle_with_border));
            ((GradientDrawable)getBackground()).setColor(Color.parseColor(AppHelper.themeColor));
        }

    }
}
