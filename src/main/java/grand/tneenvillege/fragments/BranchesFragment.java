/*
 * Shows the branch list and a map of the same branches, both read from
 * BranchesTabsFragment.branches. onCreateView takes the shared view from the window or inflates
 * it, then setupList binds the adapter and row clicks and calls setupMap. setupMap waits for the
 * map, redraws one marker per branch and fits the camera around them. A row or marker click stores
 * the branch in selectedBranch, pushes BranchFragment under the branch's name, ",b" and its id,
 * and sets the page title; markerBranchIndex, rebuilt by each setupMap call, links a marker back
 * to its list position.
 */
package grand.tneenvillege.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.joooonho.SelectableRoundedImageView;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.R;
import grand.tneenvillege.activities.MainPage;
import grand.tneenvillege.adapters.BranchAdapter;
import grand.tneenvillege.models.Branch;

import java.util.HashMap;

/**
 * Lists the branches from BranchesTabsFragment.branches and marks them on a map. Picking a branch
 * from either the list or the map opens BranchFragment.
 */
@SuppressLint({"NewApi", "InflateParams"})
public class BranchesFragment extends android.support.v4.app.Fragment {

    // The view shown, kept on the window, so the inflated view and its list and map survive tab
    // switches and later pages, as the layout's framework MapFragment can be inflated only once
    // per activity.
    public View branchesView;
    // Static and set just before BranchFragment is pushed, so it holds the branch picked last from
    // the list or the map.
    public static Branch selectedBranch;
    MapFragment mapFragment;
    com.google.android.gms.maps.GoogleMap googleMap;
    // Maps each marker added in onMapReady to its branch's position in
    // BranchesTabsFragment.branches, so a marker click can find its branch.
    private HashMap<com.google.android.gms.maps.model.Marker, Integer> markerBranchIndex;

    public BranchesFragment() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    // BranchesTabsFragment.branches must already be filled, because both the adapter and the map
    // read it directly.
    public void setupList() {
        BaseAdapter adapter = new BranchAdapter(getActivity(), BranchesTabsFragment.branches);
        adapter.notifyDataSetChanged();

        ListView list = (ListView) branchesView.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                try {
                    selectedBranch = BranchesTabsFragment.branches.get(position);
                    android.support.v4.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    android.support.v4.app.Fragment fragment = new BranchFragment();
                    ft.add(R.id.frame_container, fragment);
                    // The back-stack name is the branch name, then ",b" and the branch id, e.g.
                    // "Downtown,b7".
                    ft.addToBackStack(BranchesTabsFragment.branches.get(position).getName() + ",b" + BranchesTabsFragment.branches.get(position).getId());
                    ft.commit();
                    MainPage.titleView.setText(BranchesTabsFragment.branches.get(position).getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Errors while starting the map setup, such as a missing map fragment, are caught so the
        // list still works.
        try {
            setupMap();
        } catch (Exception e) {
            e.getStackTrace();
        }

    }

    public void setupMap() {

        // The map is a framework fragment held by the activity's framework FragmentManager, not
        // the support one, so it is looked up there.
        mapFragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map);
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        markerBranchIndex = new HashMap<com.google.android.gms.maps.model.Marker, Integer>();

        // Markers are added only once the map is ready, asynchronously, so markerBranchIndex stays
        // empty until then.
        mapFragment.getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {

            @SuppressLint("InflateParams")
            @Override
            public void onMapReady(com.google.android.gms.maps.GoogleMap go) {

                googleMap = go;
                // The kept map may still hold the markers of the page that had the view before.
                googleMap.clear();
                com.google.android.gms.maps.model.MarkerOptions markerOptions = null;
                LatLng latLng = null;
                for (int i = 0; i < BranchesTabsFragment.branches.size(); i++) {

                    // Each marker icon is a small layout tinted with the theme color and rendered
                    // to a bitmap through BranchFragment.captureViewBitmap.
                    LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View markerView = mInflater.inflate(R.layout.small_custom_marker, null);
                    SelectableRoundedImageView image = (SelectableRoundedImageView) markerView.findViewById(R.id.image);
                    image.setBorderColor(Color.parseColor(AppHelper.themeColor));
                    image.setBackgroundColor(Color.parseColor(AppHelper.themeColor));

                    markerOptions = new com.google.android.gms.maps.model.MarkerOptions();
                    markerOptions.position(new LatLng(BranchesTabsFragment.branches.get(i).getLatitude(), BranchesTabsFragment.branches.get(i).getLongitude()));
                    markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(BranchFragment.captureViewBitmap(getActivity(), markerView)));
                    markerOptions.title(BranchesTabsFragment.branches.get(i).getName());
                    markerOptions.getZIndex();

                    // addMarker returns the same marker object that the click listener later
                    // receives, which is why it serves as the key.
                    markerBranchIndex.put(googleMap.addMarker(markerOptions), i);

                    latLng = new LatLng(BranchesTabsFragment.branches.get(i).getLatitude(), BranchesTabsFragment.branches.get(i).getLongitude());
                    builder.include(latLng);
                }

                googleMap.setOnMarkerClickListener(new com.google.android.gms.maps.GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(final com.google.android.gms.maps.model.Marker marker) {
                        try {

                            selectedBranch = BranchesTabsFragment.branches.get(markerBranchIndex.get(marker));
                            android.support.v4.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            android.support.v4.app.Fragment fragment = new BranchFragment();
                            ft.add(R.id.frame_container, fragment);
                            ft.addToBackStack(BranchesTabsFragment.branches.get(markerBranchIndex.get(marker)).getName() + ",b" + BranchesTabsFragment.branches.get(markerBranchIndex.get(marker)).getId());
                            ft.commit();
                            MainPage.titleView.setText(BranchesTabsFragment.branches.get(markerBranchIndex.get(marker)).getName());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Returning false keeps the map's default marker handling, which shows the
                        // title window and centers on the marker, besides opening the branch page.
                        return false;
                    }
                });

                DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
                double screenWidth = displaymetrics.widthPixels;
                // Padding around the fitted bounds is a tenth of the screen width: 108 px on a
                // 1080 px wide screen.
                int width = (int) (screenWidth * 0.1);

                // to fit all markers in the screen
                try {
                    // With no branches the builder holds no points and build() throws
                    // IllegalStateException; the catch leaves the camera where it was.
                    go.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(builder.build(), width));
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout's map can be inflated only once per activity, so every branches page of this
        // window shares one view, kept on the window; a page that takes it over from another binds
        // its list and map to itself. On reuse, the view is detached from its previous parent
        // first, because a view can only have one parent.
        branchesView = (View) getActivity().getWindow().getDecorView().getTag(R.id.map);
        if (branchesView != null) {
            ViewGroup parent = (ViewGroup) branchesView.getParent();
            if (parent != null)
                parent.removeView(branchesView);
            // A page that already owns the view, with its tag equal to this, keeps its list and
            // markers; only a different page rebinds them.
            if (branchesView.getTag() != this) {
                branchesView.setTag(this);
                setupList();
            }
        } else {
            try {
                branchesView = inflater.inflate(R.layout.branches, container, false);
                getActivity().getWindow().getDecorView().setTag(R.id.map, branchesView);
                // The view's own tag records which page bound it last, checked when the view is
                // reused.
                branchesView.setTag(this);
                setupList();
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        // Returns null when inflation failed, which leaves the page without a view.
        return branchesView;
    }
}
