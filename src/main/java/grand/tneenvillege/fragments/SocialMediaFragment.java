/*
 * Shows a list of social links fetched from the server. onCreateView inflates the layout and calls
 * loadSocialLinks, which sends a social_media request through JsonRequestTask. Its callback parses
 * each JSON entry into a SocialLink and then calls setupListView, which binds the list to a
 * SocialMediaAdapter and opens a tapped entry's link with an ACTION_VIEW intent. The adapter, the
 * click handler and the parser share the socialLinks list, so a list position points to the same
 * entry in all three.
 */
package grand.tneenvillege.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.R;
import grand.tneenvillege.adapters.SocialMediaAdapter;
import grand.tneenvillege.models.SocialLink;
import grand.tneenvillege.network.JsonRequestTask;
import grand.tneenvillege.network.ServiceResponse;

/**
 * The company's social media links from the server; a tap opens the link.
 */
public class SocialMediaFragment extends Fragment {

    /**
     * Null until loadSocialLinks runs; each call replaces it with a new empty list that the later
     * response fills.
     */
    ArrayList<SocialLink> socialLinks = null;

    ListView listView;

    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.social_media, container, false);

        loadSocialLinks();

        return rootView;
    }

    public void setupListView() {

        SocialMediaAdapter adapter = new SocialMediaAdapter(getActivity(), socialLinks);

        listView = (ListView) rootView.findViewById(R.id.list);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The position maps straight into socialLinks because the adapter was built
                    // from the same list. Any failure, such as no app able to handle the URI, is
                    // only printed, so a bad link does nothing visible.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(socialLinks.get(position).getLink())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    public void loadSocialLinks() {

        socialLinks = new ArrayList<SocialLink>();

        AsyncTask<JSONObject, Integer, ServiceResponse> task =
                new JsonRequestTask(getActivity(), new JsonRequestTask.ResponseCallback() {
                    @Override
                    public void onResponse(ServiceResponse response) {
                        // The page was left before the answer came: there is nothing to fill.
                        if (getActivity() == null)
                            return;

                        // After a connection error nothing is shown and the list view is never set
                        // up.
                        if (!response.getStatus().equals("ConnectionError")) {

                            try {
                                JSONArray result = new JSONArray(response.getBody());

                                // Each element needs name_<locale>, link and icon strings. A
                                // missing key throws and ends parsing at that element, and the
                                // entries before it are kept.
                                for (int i = 0; i < result.length(); i++) {
                                    JSONObject object = result.getJSONObject(i);

                                    SocialLink item = new SocialLink();
                                    // The title key follows the app language, e.g. name_ar when
                                    // AppHelper.locale is "ar".
                                    item.setTitle(object.getString("name_" + AppHelper.locale));
                                    item.setLink(object.getString("link"));
                                    item.setIcon(object.getString("icon"));

                                    socialLinks.add(item);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Shows whatever was parsed, as FaqFragment does.
                            setupListView();
                        }
                    }
                });

        JSONObject params = new JSONObject();

        try {
            params.put("method", "social_media");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs asynchronously, so socialLinks stays empty until the callback fills it.
        task.execute(params);
    }
}
