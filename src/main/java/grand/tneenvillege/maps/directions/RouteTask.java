/*
 * Runs off the main thread. doInBackground builds a directions query from the route's coordinates
 * and reads the JSON answer. It stores the first leg's distance and duration text and adds the
 * leg's start and each step's end location as points. onPostExecute then hands the same MapRoute
 * to the listener on the main thread.
 */
package grand.tneenvillege.maps.directions;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import grand.tneenvillege.network.MapRoute;

/**
 * Asks the directions service for a driving route between a MapRoute's origin and destination,
 * fills in its points, distance and duration, and hands it to the listener. On failure the route
 * comes back with no points.
 */
public class RouteTask extends AsyncTask<MapRoute, Void, MapRoute> {

    /**
     * Public and static, so one assignment changes the base address for every later task.
     */
    public static String directionsUrl = "https://maps.googleapis.com/maps/api/directions/json";

    private final OnRouteListener listener;

    public interface OnRouteListener {
        void onRouteReady(MapRoute route);
    }

    public RouteTask(OnRouteListener listener) {
        this.listener = listener;
    }

    @Override
    protected MapRoute doInBackground(MapRoute... params) {
        MapRoute route = params[0];
        HttpURLConnection connection = null;
        try {
            LatLng origin = route.getOrigin();
            LatLng destination = route.getDestination();
            // Coordinates go in as lat,lng, e.g. origin=30.05,31.23.
            String url = directionsUrl
                    + "?origin=" + origin.latitude + "," + origin.longitude
                    + "&destination=" + destination.latitude + "," + destination.longitude
                    + "&mode=driving";
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Waits up to 15 s to connect and 30 s between reads before failing.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int count;
            while ((count = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, count);
            }
            in.close();

            // Only the first route and its first leg are read.
            JSONObject leg = new JSONObject(buffer.toString("UTF-8"))
                    .getJSONArray("routes").getJSONObject(0)
                    .getJSONArray("legs").getJSONObject(0);
            route.setDistanceText(leg.getJSONObject("distance").getString("text"));
            route.setDurationText(leg.getJSONObject("duration").getString("text"));
            route.addPoint(toLatLng(leg.getJSONObject("start_location")));
            JSONArray steps = leg.getJSONArray("steps");
            // Points are the steps' end locations, so each step is drawn as one straight segment.
            for (int i = 0; i < steps.length(); i++) {
                route.addPoint(toLatLng(steps.getJSONObject(i).getJSONObject("end_location")));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception lands here, including an empty routes array. Distance and duration
            // text set before the failure stay.
            route.getPoints().clear();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Returns the same MapRoute that was passed in, filled or emptied.
        return route;
    }

    private static LatLng toLatLng(JSONObject location) throws Exception {
        return new LatLng(location.getDouble("lat"), location.getDouble("lng"));
    }

    @Override
    protected void onPostExecute(MapRoute route) {
        listener.onRouteReady(route);
    }
}
