package grand.tneenvillege.network;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A route between two points: BranchLocation sets the ends, RouteTask fills the points and the
 * distance and duration texts.
 */
public class MapRoute {

    private LatLng origin;
    private LatLng destination;
    private List<LatLng> points = new ArrayList<LatLng>();
    private String distanceText = "";
    private String durationText = "";

    public LatLng getOrigin() {
        return origin;
    }

    public void setOrigin(LatLng origin) {
        this.origin = origin;
    }

    public LatLng getDestination() {
        return destination;
    }

    public void setDestination(LatLng destination) {
        this.destination = destination;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void addPoint(LatLng point) {
        points.add(point);
    }

    public void setDistanceText(String distanceText) {
        this.distanceText = distanceText;
    }

    public void setDurationText(String durationText) {
        this.durationText = durationText;
    }

    // The distance text, shown as the route's title.
    public String getTitle() {
        return distanceText;
    }

    // The duration text, shown under the title.
    public String getSnippet() {
        return durationText;
    }

    // A new line through the route's points, ready to be styled and added to the map.
    public PolylineOptions getOverlay() {
        return new PolylineOptions().addAll(points);
    }
}
