package grand.tneenvillege;

import android.graphics.drawable.GradientDrawable;

/**
 * A rounded box filled with a three-colour gradient (top to bottom) and framed by a stroke.
 */
public class StyledDrawable extends GradientDrawable {

    public StyledDrawable(int color1, int color2, int color3, int strokeWidth, int strokeColor, float cornerRadius) {
        super(Orientation.TOP_BOTTOM, new int[]{color1, color2, color3});
        setShape(RECTANGLE);
        setStroke(strokeWidth, strokeColor);
        setCornerRadius(cornerRadius);
    }
}
