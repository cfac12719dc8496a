package grand.tneenvillege.jess;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

/**
 * The horizontal item strip the layouts name (random items, said-about-us).
 */
public class TwoWayGridView extends GridViewBase<ListAdapter> {

    public TwoWayGridView(Context context) {
        super(context);
    }

    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
