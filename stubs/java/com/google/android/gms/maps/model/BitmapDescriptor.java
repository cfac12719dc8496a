// Stand-in for Google Play services' Maps BitmapDescriptor (com.google.android.gms.maps.model),
// which is not available on these machines: the image a marker is drawn with. Nothing is drawn
// here; the descriptor only keeps the bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
