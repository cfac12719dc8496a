package grand.tneenvillege;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

/**
 * A GridView whose header views span a whole row (in.srain.cube's GridViewWithHeaderAndFooter).
 * Click positions count the header cells (a header fills numColumns cells), as the app's click
 * handlers expect: they subtract the header cells themselves.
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

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        // The library hands its listener positions without the header cells; add them back.
        super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(parent, view, position + getHeaderViewCount() * getNumColumns(), id);
            }
        });
    }
}
