/*
 * Shows a team fetched from the server as a carousel. loadMembers sends a teams request with the
 * typeId argument, parses each entry into a RandomItem, shows the first one and then builds a
 * horizontal grid of all members. The arrows and taps on the grid all set currentIndex and call
 * showMember, which fills the name, details and picture from the members list. The listeners, the
 * grid and the response callback share members and currentIndex, so all of them index the same
 * order.
 */
package grand.tneenvillege.fragments;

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
import grand.tneenvillege.adapters.RandomItemAdapter;
import grand.tneenvillege.jess.GridViewBase;
import grand.tneenvillege.jess.TwoWayGridView;
import grand.tneenvillege.models.RandomItem;
import grand.tneenvillege.network.JsonRequestTask;
import grand.tneenvillege.network.ServiceResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The team of the menu entry (args typeId): one member at a time (picture, name, job and
 * details) with arrows to step through, over a row of every member, as SaidAboutFragment shows
 * partners. Pictures are under files "teams/".
 */
public class TeamsFragment extends Fragment {
    TextView memberName, memberDetails;
    ImageView rightArrow, leftArrow;
    View rootView;
    CircularImageView memberImage;
    /**
     * loadMembers sets this to an empty list before the view is returned, so the arrow handlers'
     * isEmpty check covers taps made before the response arrives.
     */
    ArrayList<RandomItem> members = null;
    /**
     * Index of the member on show; once members has entries it stays within 0 to members.size() -
     * 1.
     */
    int currentIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.said_about_us_2, container, false);
        leftArrow = (ImageView) rootView.findViewById(R.id.leftArrow);
        rightArrow = (ImageView) rootView.findViewById(R.id.rightArrow);
        memberName = (TextView) rootView.findViewById(R.id.companyName);
        memberDetails = (TextView) rootView.findViewById(R.id.whatSaid);
        memberDetails.setMovementMethod(new ScrollingMovementMethod());
        memberImage = (CircularImageView) rootView.findViewById(R.id.image);
        memberImage.setBorderColor(Color.parseColor(AppHelper.themeColor));

        // For Arabic the left arrow is turned half a turn; a 360 degree rotation leaves the right
        // arrow as drawn.
        if (AppHelper.locale.equals("ar")) {
            rightArrow.setRotation(360);
            leftArrow.setRotation(180);
        }

        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (members.isEmpty())
                    return;
                // Wraps forward. With 3 members, index 2 becomes 3, which equals the size, so it
                // resets to 0.
                currentIndex++;
                if (currentIndex == members.size())
                    currentIndex = 0;
                showMember(currentIndex);
            }
        });

        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (members.isEmpty())
                    return;
                // Wraps back. From 0 it goes to -1 and then to size - 1, e.g. 2 for three members.
                currentIndex--;
                if (currentIndex < 0)
                    currentIndex = members.size() - 1;
                showMember(currentIndex);
            }
        });

        loadMembers();

        return rootView;
    }

    public void setupGrid() {
        RandomItemAdapter adapter = new RandomItemAdapter(getActivity(), members, "teams/");
        TwoWayGridView gridView = (TwoWayGridView) rootView.findViewById(R.id.saidGrid);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new GridViewBase.OnItemClickListener() {
            @Override
            public void onItemClick(GridViewBase<?> parent, View view, int position, long id) {
                // Keeps the arrows in step with the tapped member, so the next arrow tap moves on
                // from here.
                currentIndex = position;
                showMember(position);
            }
        });
    }

    public void showMember(int index) {
        memberName.setText(members.get(index).getName());
        memberDetails.setText(members.get(index).getDetails());
        // The launcher icon goes in first, so a member without a picture does not keep the
        // previous member's image.
        memberImage.setImageResource(R.mipmap.ic_launcher);
        if (!members.get(index).getImage().equals(""))
            new AppHelper().showImage(getActivity(), memberImage, "teams/" + members.get(index).getImage());
    }

    public void loadMembers() {

        members = new ArrayList<>();

        AsyncTask<JSONObject, Integer, ServiceResponse> task = new JsonRequestTask(getActivity(), new JsonRequestTask.ResponseCallback() {
            @Override
            public void onResponse(ServiceResponse response) {
                // The page was left before the answer came: there is nothing to fill.
                if (getActivity() == null)
                    return;
                if (!response.getStatus().equals("ConnectionError")) {
                    try {
                        JSONArray responseArray = new JSONArray(response.getBody());
                        for (int x = 0; x < responseArray.length(); x++) {
                            JSONObject server = responseArray.getJSONObject(x);
                            RandomItem member = new RandomItem();
                            member.setId(server.getInt("id"));
                            // Locale-suffixed keys, e.g. name_en, job_en and details_en when the
                            // locale is "en".
                            member.setName(server.getString("name_" + AppHelper.locale));
                            // The job heads the details.
                            member.setDetails(server.getString("job_" + AppHelper.locale) + "\n\n"
                                    + server.getString("details_" + AppHelper.locale));
                            member.setImage(server.getString("image"));
                            members.add(member);
                            // The first parsed member is shown at once, before the rest of the
                            // array is read.
                            if (x == 0)
                                showMember(x);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs after success, a parse failure and a connection error alike. After an error
                // the grid is built from an empty or partial list.
                setupGrid();
            }
        });
        JSONObject object = new JSONObject();
        try {
            object.put("method", "teams");
            // Without fragment arguments the type id sent is 0.
            object.put("type_id", getArguments() != null ? getArguments().getInt("typeId") : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        task.execute(object);
    }
}
