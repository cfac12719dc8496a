package grand.tneenvillege.fragments;

import android.support.v4.app.Fragment;

/**
 * The common parent of the app's scrolling list pages.
 */
public class BaseFragment extends Fragment {
}
