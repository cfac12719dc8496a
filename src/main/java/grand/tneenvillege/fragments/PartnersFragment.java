/*
 * Shows a grid of partners under a header that has a parallax image and an expandable description,
 * all loaded when the view is created. onCreateView reads the header height, shows the header
 * image from a cached setting and calls loadPartners. Its callback fills the partners list and
 * then calls setupGrid to build the grid header, the adapter and the more/less toggle. The
 * fragment is also the grid's scroll callback, and onScrollChanged moves the header image and the
 * list background from the scroll offset and the header height.
 */
package grand.tneenvillege.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableGridView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.nineoldandroids.view.ViewHelper;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.R;
import grand.tneenvillege.adapters.PartnerAdapter;
import grand.tneenvillege.models.Partner;
import grand.tneenvillege.network.JsonRequestTask;
import grand.tneenvillege.network.ServiceResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PartnersFragment extends BaseFragment implements ObservableScrollViewCallbacks {
    ObservableGridView gridView;
    TextView aboutView, moreLessView;
    View rootView;
    ImageView headerImage;
    /**
     * Pixel height of the header image area, read once from a dimension and used as the resting
     * offset of the list background.
     */
    private int headerHeight;
    private View listBackground;
    ArrayList<Partner> partners = null;
    String description = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.partners, container, false);

        headerImage = (ImageView) rootView.findViewById(R.id.image);
        headerHeight = getResources().getDimensionPixelSize(
                R.dimen.animation_image);
        listBackground = rootView.findViewById(R.id.list_background);

        new AppHelper().showAdminImage(getActivity(), headerImage, "img/" + AppHelper.getCachedSetting(getActivity(), "partner_header"));
        loadPartners();

        return rootView;
    }

    /**
     * Runs only after a reply that is not a connection error; the header is inflated with no
     * parent because the grid holds it as a header view.
     */
    @SuppressLint("InflateParams")
    public void setupGrid() {
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.partners_header, null);

        final PartnerAdapter adapter = new PartnerAdapter(getActivity(), partners);
        aboutView = (TextView) header.findViewById(R.id.about);
        moreLessView = (TextView) header.findViewById(R.id.moreLess);
        // The toggle is hidden when the localized description fits, which is up to 600 characters
        // on a tablet and up to 200 otherwise; 250 characters keep it on a phone but hide it on a
        // tablet.
        if ((AppHelper.isTablet(getActivity()) && AppHelper.getCachedSetting(getActivity(), "partners_desc_" + AppHelper.locale).length() <= 600)
                || (!AppHelper.isTablet(getActivity()) && AppHelper.getCachedSetting(getActivity(), "partners_desc_" + AppHelper.locale).length() <= 200)) {
            moreLessView.setVisibility(View.GONE);
        }
        description = "" + AppHelper.getCachedSetting(getActivity(), "partners_desc_" + AppHelper.locale);
        // An empty description hides both the text and the toggle, overriding the length test
        // above.
        if (description.equals("")) {
            aboutView.setVisibility(View.GONE);
            moreLessView.setVisibility(View.GONE);
        }
        moreLessView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The toggle's label holds the state: "more" means the text is truncated now, so a
                // tap expands it and flips the label.
                if (moreLessView.getText().toString().equals(getResources().getString(R.string.more))) {
                    aboutView.setText(description);
                    moreLessView.setText(getResources().getString(R.string.less));
                } else {
                    aboutView.setText(new AppHelper().truncateText(description, getActivity()));
                    moreLessView.setText(getResources().getString(R.string.more));
                }
                // The adapter is notified after either change so that the grid redraws.
                adapter.notifyDataSetChanged();

            }
        });
        // The header always starts with the truncated text.
        aboutView.setText(new AppHelper().truncateText(description, getActivity()));
        gridView = (ObservableGridView) rootView.findViewById(R.id.grid);
        gridView.addHeaderView(header);

        // Scroll offsets from the grid arrive in onScrollChanged.
        gridView.setScrollViewCallbacks(this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
            }

        });
    }

    /**
     * Starts a fresh partners list and requests the whole set in one call, with no paging.
     */
    public void loadPartners() {
        partners = new ArrayList<Partner>();
        AsyncTask<JSONObject, Integer, ServiceResponse> task = new JsonRequestTask(getActivity(), new JsonRequestTask.ResponseCallback() {

            @Override
            public void onResponse(ServiceResponse webResponse) {
                // The page was left before the answer came: there is nothing to fill.
                if (getActivity() == null)
                    return;
                // On a connection error nothing is built, so the grid stays empty and no message
                // is shown.
                if (!webResponse.getStatus().equals("ConnectionError")) {
                    try {
                        JSONArray jarray = new JSONArray(webResponse.getBody());
                        for (int i = 0; i < jarray.length(); i++) {
                            JSONObject object = jarray.getJSONObject(i);
                            Partner partner = new Partner();
                            partner.setId(object.getInt("id"));
                            // The name is taken from the key suffixed with the current locale.
                            partner.setName(object.getString("name_" + AppHelper.locale));
                            partner.setLogo(object.getString("logo"));
                            partners.add(partner);
                        }
                        // pad an odd count with a placeholder so the grid rows stay even
                        if ((jarray.length() & 1) == 1) {
                            Partner filler = new Partner();
                            filler.setId(909999991);
                            filler.setName("klkjljk");
                            filler.setLogo("abcv");
                            filler.setPlaceholder(true);
                            partners.add(filler);
                        }
                    } catch (JSONException e) {
                        // A parse error skips the padding, but the grid is still built with the
                        // partners already read.
                        e.printStackTrace();
                    }
                    setupGrid();
                }
            }

        });
        JSONObject params = new JSONObject();
        try {
            params.put("method", "partners");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        task.execute(params);
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll,
                                boolean dragging) {
        // The header image moves up at half the scroll speed: scrollY 100 gives -50.
        ViewHelper.setTranslationY(headerImage, -scrollY / 2);
        // The list background starts at headerHeight and rises with the scroll until it stops at
        // the top: with headerHeight 300, scrollY 100 gives 200, and any scrollY of 300 or more
        // gives 0.
        ViewHelper.setTranslationY(listBackground, Math.max(0, -scrollY + headerHeight));
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    @Override
    public void onDownMotionEvent() {
    }

}
