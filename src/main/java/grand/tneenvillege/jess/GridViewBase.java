/*
 * A horizontal scroll view holding one LinearLayout row, into which the adapter's views are placed
 * in order. setAdapter moves the DataSetObserver to the new adapter and fills the row; later data
 * changes refill it through that observer. Each item view gets a click listener that reports its
 * position and the adapter's id through performItemClick to the OnItemClickListener.
 */
package grand.tneenvillege.jess;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A horizontally scrolling row of the views an adapter makes, with a listener for taps on them.
 * The row is rebuilt whenever the adapter's data changes.
 */
public class GridViewBase<T extends ListAdapter> extends HorizontalScrollView {

    public interface OnItemClickListener {
        void onItemClick(GridViewBase<?> parent, View view, int position, long id);
    }

    private final LinearLayout row;
    private T adapter;
    private OnItemClickListener onItemClickListener;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillRow();
        }

        @Override
        public void onInvalidated() {
            fillRow();
        }
    };

    public GridViewBase(Context context) {
        this(context, null);
    }

    public GridViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // The row is the scroll view's single child, as a HorizontalScrollView allows only one.
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(T adapter) {
        // Unregistering keeps the old adapter's changes from rebuilding this row.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        fillRow();
    }

    public T getAdapter() {
        return adapter;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    // Tells the listener that the item at position was tapped; false when there is no listener.
    public boolean performItemClick(View view, int position, long id) {
        if (onItemClickListener == null) {
            return false;
        }
        onItemClickListener.onItemClick(this, view, position, id);
        return true;
    }

    private void fillRow() {
        // Each refill drops the old views and asks the adapter for new ones with no convertView,
        // so nothing is recycled. A null adapter leaves the row empty.
        row.removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            final View item = adapter.getView(i, null, row);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id is read from the current adapter at tap time, not when the row was
                    // built.
                    performItemClick(item, position, adapter.getItemId(position));
                }
            });
            row.addView(item);
        }
    }
}
