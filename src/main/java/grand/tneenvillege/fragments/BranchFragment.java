package grand.tneenvillege.fragments;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.joooonho.SelectableRoundedImageView;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.R;
import grand.tneenvillege.models.Branch;
import grand.tneenvillege.network.UiUtils;

/**
 * One branch: its details, its marker on a map and a button for the route to it. It shows
 * BranchesFragment.selectedBranch, set by a list or marker tap in BranchesFragment, or by
 * BranchesTabsFragment when the server has exactly one branch.
 */
@SuppressLint({"NewApi", "InflateParams"})
public class BranchFragment extends android.support.v4.app.Fragment {

    // Static: the view shown last. The layout holds a framework MapFragment, which can be inflated
    // only once per activity, so each page keeps its view on its window and reuses it.
    public static View branchView;
    MapFragment mapFragment;

    public BranchFragment() {

    }

    /**
     * Draws view, inflated without a parent, into a bitmap of its own size (at most the screen),
     * for a marker icon.
     */
    public static Bitmap captureViewBitmap(Context context, View view) {
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        view.measure(View.MeasureSpec.makeMeasureSpec(displaymetrics.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(displaymetrics.heightPixels, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Each page keeps its own branch view, as the layout's map can be inflated only once per
        // activity and a newer page has since pointed branchView at its own.
        branchView = (View) getActivity().getWindow().getDecorView().getTag(R.id.branchMap);
        if (branchView != null) {
            ViewGroup parent = (ViewGroup) branchView.getParent();
            if (parent != null)
                parent.removeView(branchView);
        } else {
            branchView = inflater.inflate(R.layout.branch, container, false);
            getActivity().getWindow().getDecorView().setTag(R.id.branchMap, branchView);
        }

        // Filled on every call, because the kept view may have shown another branch.
        final Branch branch = BranchesFragment.selectedBranch;
        if (branch != null) {
            showBranch(branch);
            try {
                showMarker(branch);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        return branchView;
    }

    public void showBranch(final Branch branch) {
        ((TextView) branchView.findViewById(R.id.name)).setText(branch.getName());
        showRow(R.id.address, branch.getAddress());
        String hours = "";
        if (branch.getFromWorking() != null && !branch.getFromWorking().equals(""))
            hours = branch.getFromWorking() + " - " + branch.getToWorking();
        showRow(R.id.workingHours, hours);
        showRow(R.id.phone1, branch.getPhone1());
        showRow(R.id.phone2, branch.getPhone2());
        // phone1_whats and phone2_whats are "1" when that phone also takes WhatsApp.
        showRow(R.id.whats1, "1".equals(branch.getPhone1Whats()) ? branch.getPhone1() : "");
        showRow(R.id.whats2, "1".equals(branch.getPhone2Whats()) ? branch.getPhone2() : "");
        showRow(R.id.mail, branch.getMail());
        showRow(R.id.fax, branch.getFax());

        branchView.findViewById(R.id.whats1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWhatsApp(branch.getPhone1());
            }
        });
        branchView.findViewById(R.id.whats2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWhatsApp(branch.getPhone2());
            }
        });
        branchView.findViewById(R.id.route).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BranchLocation.class);
                intent.putExtra("lat", branch.getLatitude());
                intent.putExtra("lng", branch.getLongitude());
                intent.putExtra("name", branch.getName());
                startActivity(intent);
            }
        });
    }

    // Sets the text of a detail, or hides its row (the TextView's parent) when it is empty.
    private void showRow(int id, String value) {
        TextView textView = (TextView) branchView.findViewById(id);
        if (value == null || value.equals("")) {
            ((View) textView.getParent()).setVisibility(View.GONE);
        } else {
            textView.setText(value);
            ((View) textView.getParent()).setVisibility(View.VISIBLE);
        }
    }

    public void openWhatsApp(String number) {
        try {
            // strip the international "00" prefix
            if (number.startsWith("00"))
                number = number.replaceFirst("00", "");
            Intent sendIntent = new Intent("android.intent.action.MAIN");
            sendIntent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
            sendIntent.putExtra("jid", number + "@s.whatsapp.net");
            startActivity(sendIntent);
        } catch (Exception e) {
            UiUtils.showToast(getActivity(), getResources().getString(R.string.setup_whats));
        }
    }

    public void showMarker(final Branch branch) {
        mapFragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.branchMap);
        mapFragment.getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {
            @Override
            public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
                if (getActivity() == null)
                    return;
                View markerView = LayoutInflater.from(getActivity()).inflate(R.layout.custom_marker, null);
                SelectableRoundedImageView image = (SelectableRoundedImageView) markerView.findViewById(R.id.image);
                image.setBorderColor(Color.parseColor(AppHelper.themeColor));
                image.setBackgroundColor(Color.parseColor(AppHelper.themeColor));

                LatLng latLng = new LatLng(branch.getLatitude(), branch.getLongitude());
                com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions();
                markerOptions.position(latLng);
                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(captureViewBitmap(getActivity(), markerView)));
                markerOptions.title(branch.getName());

                // The kept map may still hold the marker of the branch shown before.
                googleMap.clear();
                googleMap.addMarker(markerOptions);
                googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, 15f));
            }
        });
    }
}
