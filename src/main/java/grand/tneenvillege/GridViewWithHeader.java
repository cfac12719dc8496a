package grand.tneenvillege;

import android.content.Context;
import android.util.AttributeSet;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

/**
 * A GridView whose header views span a whole row (in.srain.cube's GridViewWithHeaderAndFooter).
 */
public class GridViewWithHeader extends GridViewWithHeaderAndFooter {

    public GridViewWithHeader(Context context) {
        super(context);
    }

    public GridViewWithHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
