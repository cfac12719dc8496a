// Stand-in for Google Play services' Maps BitmapDescriptorFactory (com.google.android.gms.maps.model),
// which is not available on these machines: makes marker images.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
