/*
 * Mutable holder for one Bitmap and one ByteArrayOutputStream; both start null and are stored and
 * returned as given, with no link between them.
 */
package grand.tneenvillege;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageHolder {

  private Bitmap bitmap = null;
  private ByteArrayOutputStream stream = null;

  public void setBitmap(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public Bitmap getBitmap() {
    return this.bitmap;
  }

  public ByteArrayOutputStream getStream() {
    return stream;
  }

  public void setStream(ByteArrayOutputStream stream) {
    this.stream = stream;
  }
}
