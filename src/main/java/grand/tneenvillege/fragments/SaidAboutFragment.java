/*
 * Shows testimonials fetched from the server, one at a time, as a name, a scrollable note and a
 * circular logo, with a horizontal grid of every entry below. onCreateView wires the views and
 * arrow handlers, then calls loadPartners, which posts a "said_about_us" request. The response
 * fills the shared partners list, shows the first entry and builds the grid. After that, the
 * arrows, the grid and showPartner all share currentIndex, so whichever was used last decides
 * where the next arrow press starts.
 */
package grand.tneenvillege.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pkmmte.view.CircularImageView;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.R;
import grand.tneenvillege.adapters.SaidAboutAdapter;
import grand.tneenvillege.jess.GridViewBase;
import grand.tneenvillege.jess.TwoWayGridView;
import grand.tneenvillege.models.Testimonial;
import grand.tneenvillege.network.JsonRequestTask;
import grand.tneenvillege.network.ServiceResponse;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaidAboutFragment extends Fragment {
    TextView companyName, noteText;
    ImageView rightArrow, leftArrow;
    View rootView;
    CircularImageView partnerImage;
    DisplayImageOptions displayOptions;
    /**
     * Filled only by the loadPartners callback; it stays empty until the response arrives, which
     * is why both arrow handlers check isEmpty first.
     */
    ArrayList<Testimonial> partners = null;
    /**
     * Position of the entry on screen; it always stays within 0..partners.size()-1 once the list
     * is non-empty.
     */
    int currentIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.said_about_us_2, container, false);
        leftArrow = (ImageView) rootView.findViewById(R.id.leftArrow);
        rightArrow = (ImageView) rootView.findViewById(R.id.rightArrow);
        companyName = (TextView) rootView.findViewById(R.id.companyName);
        noteText = (TextView) rootView.findViewById(R.id.whatSaid);
        // Lets a long note scroll inside its fixed-size TextView instead of being cut off.
        noteText.setMovementMethod(new ScrollingMovementMethod());
        partnerImage = (CircularImageView) rootView.findViewById(R.id.image);
        partnerImage.setBorderColor(Color.parseColor(AppHelper.themeColor));

        // Logos are cached in memory and on disk, so moving back and forth between entries does
        // not download the same logo again.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageForEmptyUri(0);
        builder.showImageOnFail(0);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        displayOptions = builder.build();

        // For the "ar" locale the left arrow is turned 180 degrees; the right arrow's 360-degree
        // turn leaves its look unchanged.
        if (AppHelper.locale.equals("ar")) {
            rightArrow.setRotation(360);
            leftArrow.setRotation(180);
        }

        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (partners.isEmpty())
                    return;
                // Moves forward and wraps: with 3 entries, index 2 becomes 3, which equals the
                // size, so it goes back to 0.
                currentIndex++;
                if (currentIndex == partners.size())
                    currentIndex = 0;
                showPartner(currentIndex);
            }
        });

        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (partners.isEmpty())
                    return;
                // Moves back and wraps: with 3 entries, index 0 becomes -1, so it jumps to the
                // last index, 2.
                currentIndex--;
                if (currentIndex < 0) {
                    currentIndex = partners.size() - 1;
                }
                showPartner(currentIndex);
            }
        });

        loadPartners();

        return rootView;
    }

    /**
     * Runs only from the loadPartners callback, after the list holds every parsed entry; the
     * adapter gets the same list object the arrows use.
     */
    public void setupGrid() {
        SaidAboutAdapter adapter = new SaidAboutAdapter(getActivity(), partners);
        TwoWayGridView gridView = (TwoWayGridView) rootView.findViewById(R.id.saidGrid);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new GridViewBase.OnItemClickListener() {
            @Override
            public void onItemClick(GridViewBase<?> parent, View view, int position, long id) {
                // Updates the shared index so the next arrow press continues from the tapped item
                // instead of the old one.
                currentIndex = position;
                showPartner(position);
            }
        });
    }

    /**
     * The parameter hides the field of the same name; the caller must update the field itself if
     * the arrows should continue from here.
     */
    public void showPartner(int currentIndex) {
        companyName.setText(partners.get(currentIndex).getName());
        noteText.setText(partners.get(currentIndex).getNote());
        // Shows the launcher icon at once so the previous entry's logo is not left on screen while
        // the new one loads.
        partnerImage.setImageResource(R.mipmap.ic_launcher);

        ImageLoader loader = ImageLoader.getInstance();
        try {
            // Stops any logo still loading for an earlier entry, so a slow old download cannot
            // replace the logo of the entry now shown.
            loader.cancelDisplayTask(partnerImage);
        } catch (Exception e) {

        }

        // The logo URL is the files base URL plus "partners/" plus the entry's logo name, e.g.
        // "partners/a.png" for logo "a.png".
        loader.displayImage(AppHelper.filesUrl + "partners/" + partners.get(currentIndex).getLogo(),
                partnerImage, displayOptions, new ImageLoadingListener() {

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        partnerImage.setImageResource(R.mipmap.ic_launcher);
                    }

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        partnerImage.setImageResource(R.mipmap.ic_launcher);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    }
                });
    }

    /**
     * Starts with a fresh list each time, so calling it again does not duplicate entries.
     */
    public void loadPartners() {

        partners = new ArrayList<>();

        AsyncTask<JSONObject, Integer, ServiceResponse> task = new JsonRequestTask(getActivity(), new JsonRequestTask.ResponseCallback() {
            @Override
            public void onResponse(ServiceResponse response) {
                // The page was left before the answer came: there is nothing to fill.
                if (getActivity() == null)
                    return;
                // On a connection error nothing is parsed, but the grid is still set up below,
                // with an empty list.
                if (!response.getStatus().equals("ConnectionError")) {
                    try {
                        JSONArray responseArray = new JSONArray(response.getBody());
                        JSONObject server;
                        for (int x = 0; x < responseArray.length(); x++) {
                            server = responseArray.getJSONObject(x);
                            Testimonial partner = new Testimonial();
                            partner.setId(server.getInt("id"));
                            // Name and note keys depend on the locale, e.g. "name_ar" and
                            // "note_ar" when the locale is "ar".
                            partner.setName(server.getString("name_" + AppHelper.locale));
                            partner.setNote(server.getString("note_" + AppHelper.locale));
                            partner.setLogo(server.getString("logo"));
                            partners.add(partner);
                            // Shows the first entry as soon as it is parsed, while the rest of the
                            // array is still being read.
                            if (x == 0)
                                showPartner(x);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs even after a parse error, so the grid shows whatever entries were added
                // before the failure.
                setupGrid();
            }
        });
        JSONObject object = new JSONObject();
        try {
            object.put("method", "said_about_us");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        task.execute(object);
    }
}
