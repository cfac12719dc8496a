/*
 * Shows a fixed layout with no data or listeners; the inflated view is kept in a field and
 * returned to the host each time the view is created.
 */
package grand.tneenvillege.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import grand.tneenvillege.R;

public class EmptyFragment extends android.support.v4.app.Fragment {
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.re_active, container, false);

        return rootView;
    }
}
