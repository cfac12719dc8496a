package grand.tneenvillege;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Loads a picked image file for upload: decodes it scaled down to at most MAX_SIZE pixels a side
 * and compresses it (PNG for .png names, JPEG otherwise) into the holder's stream.
 */
public class ImageLoader {

    private static final int MAX_SIZE = 1024;

    public ImageLoader(Context context) {
    }

    public ImageHolder loadImage(String path, String fileName) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);

        int sampleSize = 1;
        while (bounds.outWidth / sampleSize > MAX_SIZE || bounds.outHeight / sampleSize > MAX_SIZE) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (fileName != null && fileName.toLowerCase().endsWith(".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } else {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        }

        ImageHolder holder = new ImageHolder();
        holder.setBitmap(bitmap);
        holder.setStream(stream);
        return holder;
    }
}
