/*
 * Shows a list of FAQ entries in which each row shows a question and shows its answer and divider
 * lines only while that entry is expanded. The expanded flag is stored on the Faq model and not on
 * the view, so recycling a row never mixes up state between entries. Tapping either the row
 * container or the question flips the flag and calls notifyDataSetChanged, which redraws every row
 * through getView.
 */
package grand.tneenvillege.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import grand.tneenvillege.R;
import grand.tneenvillege.models.Faq;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class FaqAdapter extends BaseAdapter {
    private ArrayList<Faq> items;

    private LayoutInflater inflater;

    public FaqAdapter(Context context, ArrayList<Faq> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        FaqHolder holder;

        // Views are looked up once for each inflated row and kept in a FaqHolder tag, and recycled
        // rows reuse them.
        if (view == null) {
            view = inflater.inflate(R.layout.faq_item, null);
            holder = new FaqHolder();
            holder.question = view.findViewById(R.id.question);
            holder.container = view.findViewById(R.id.faqLayout);
            holder.answer = view.findViewById(R.id.answer);
            holder.divider = view.findViewById(R.id.view);
            holder.bottomDivider = view.findViewById(R.id.view2);
            view.setTag(holder);
        } else {
            holder = (FaqHolder) view.getTag();
        }
        // For example, when item 3 is collapsed its answer and both dividers are set to GONE, so
        // the row shrinks to the question alone.
        if (items.get(position).isExpanded()) {
            holder.divider.setVisibility(View.VISIBLE);
            holder.bottomDivider.setVisibility(View.VISIBLE);
            holder.answer.setVisibility(View.VISIBLE);
        } else {
            holder.bottomDivider.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
            holder.answer.setVisibility(View.GONE);
        }
        holder.question.setText(items.get(position).getQuestion());
        holder.answer.setText(items.get(position).getAnswer());
        // The listeners are replaced on every bind because they capture position. A recycled row
        // would otherwise toggle the entry it showed before.
        holder.container.setOnClickListener((View view1) -> {
            items.get(position).setExpanded(!items.get(position).isExpanded());
            notifyDataSetChanged();
        });
        holder.question.setOnClickListener((View v) -> {
            items.get(position).setExpanded(!items.get(position).isExpanded());
            notifyDataSetChanged();
        });

        return view;
    }

    /**
     * Holds the view references of one inflated FAQ row.
     */
    public class FaqHolder {
        TextView question;
        TextView answer;
        View divider;
        View bottomDivider;
        LinearLayout container;
    }
}
