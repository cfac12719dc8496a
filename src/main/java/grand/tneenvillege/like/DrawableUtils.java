/*
 * Static helpers for the reaction feature: build the fixed reaction list, rasterise a drawable to
 * a bitmap of a given size, convert dp to pixels, and clamp or linearly map numbers between
 * ranges.
 */
package grand.tneenvillege.like;

import android.support.graphics.drawable.VectorDrawableCompat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build.VERSION_CODES;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import grand.tneenvillege.R;

import java.util.ArrayList;
import java.util.List;

public class DrawableUtils {
    /**
     * For example, clamp(1.4, 0, 1) gives 1; if min exceeds max, the result is always max.
     */
    public static double clamp(double value, double min, double max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Builds a new list on each call, in fixed order heart, star and thumb, each with its on and
     * off drawable ids.
     */
    public static List<Reaction> createReactions() {
        List<Reaction> reactions = new ArrayList<>();
        reactions.add(new Reaction(R.drawable.heart_on,R.drawable.heart_off, ReactionType.Heart));
        reactions.add(new Reaction(R.drawable.star_on,R.drawable.star_off,  ReactionType.Star));
        reactions.add(new Reaction(R.drawable.thumb_on,R.drawable.thumb_off,  ReactionType.Thumb));
        return reactions;
    }

    @SuppressLint("NewApi")
    public static Drawable scaleDrawable(Context context, Drawable drawable, int newWidth,
                                         int newHeight) {
        // Vector drawables come back already at the target size; a BitmapDrawable's own bitmap is
        // returned at its native size and is only resized by createScaledBitmap here.
        Bitmap bitmap = toBitmap(drawable, newWidth, newHeight);
        return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true));
    }

    public static Bitmap toBitmap(Drawable drawable, int width, int height) {
        // A BitmapDrawable yields its existing bitmap and ignores width and height; both vector
        // types are drawn at width by height, and any other drawable type throws
        // IllegalArgumentException.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof VectorDrawableCompat) {
            return compatToBitmap((VectorDrawableCompat) drawable, width, height);
        } else if (drawable instanceof VectorDrawable) {
            return vectorToBitmap((VectorDrawable) drawable, width, height);
        } else {
            throw new IllegalArgumentException("Unsupported drawable type");
        }
    }

    @TargetApi(VERSION_CODES.LOLLIPOP)
    private static Bitmap vectorToBitmap(VectorDrawable drawable, int newWidth, int newHeight) {
        // ARGB_8888 keeps transparency, and bounds equal to the canvas make the vector fill the
        // whole bitmap.
        Bitmap bitmap = Bitmap.createBitmap(newWidth, newHeight, Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private static Bitmap compatToBitmap(VectorDrawableCompat drawable, int newWidth, int newHeight) {
        Bitmap bitmap = Bitmap.createBitmap(newWidth, newHeight, Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Multiplies dp by the screen density, so 24dp at density 2.0 gives 48px.
     */
    public static float dpToPx(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    // Linearly maps value from the input range onto the output range.
    public static double mapRange(double value, double inputFrom, double inputTo, double outputFrom,
                                  double outputTo) {
        // For example, mapRange(5, 0, 10, 100, 200) gives 150; values outside the input range
        // extrapolate, and equal input bounds divide by zero, giving Infinity or NaN.
        return outputFrom + ((value - inputFrom) / (inputTo - inputFrom)) * (outputTo - outputFrom);
    }
}
