/*
 * Relative layout that gives itself the map_background drawable colored with the theme color, from
 * both the XML and the code constructor.
 */
package grand.tneenvillege;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MapCustomRelativeLayout extends RelativeLayout {


    public MapCustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle(context);

    }

    public MapCustomRelativeLayout(Context context) {
        super(context);
        applyStyle(context);

    }

    /**
     * Applies the map background tinted with the theme color.
     * @param context
     */
    private void applyStyle(Context context) {
        // Skipped in the layout editor preview. The cast needs map_background to load as a
        // GradientDrawable, such as a shape drawable; any other type throws ClassCastException.
        if (!isInEditMode()){
            setBackground(android.support.v4.content.ContextCompat.getDrawable(context,R.drawable.map_background));
            ((GradientDrawable)getBackground()).setColor(Color.parseColor(AppHelper.themeColor));
        }

    }
}
