// Part of the stand-in for Google Play services' Maps (com.google.android.gms.maps): what MapFragment
// and SupportMapFragment share. It makes the map's view (a plain FrameLayout with a map-like
// background; nothing is rendered) and hands the GoogleMap to getMapAsync callbacks on the main
// looper once the view exists.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

final class MapHolder {

    // A light grey like an empty map.
    private static final int MAP_BACKGROUND = 0xffe5e3df;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<OnMapReadyCallback>();
    private GoogleMap map;

    View createView(Context context) {
        FrameLayout view = new FrameLayout(context);
        view.setBackgroundColor(MAP_BACKGROUND);
        map = new GoogleMap(view);
        return view;
    }

    void destroyView() {
        if (map != null) {
            map.release();
            map = null;
        }
    }

    /**
     * Must be called on the main thread. The callback runs on the main looper: right after this
     * call when the view exists, else once the view is made.
     */
    void getMapAsync(OnMapReadyCallback callback) {
        pendingCallbacks.add(callback);
        if (map != null) {
            postMapReady();
        }
    }

    void postMapReady() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                while (map != null && !pendingCallbacks.isEmpty()) {
                    pendingCallbacks.remove(0).onMapReady(map);
                }
            }
        });
    }
}
