/*
 * Draws a looping loading animation, working out each frame from the uptime clock instead of an
 * animator. Every onDraw asks for another frame about 16 ms later while the view is shown. The
 * static style and colour are read on every frame, so changing them affects every indicator from
 * its next frame on.
 */
package grand.tneenvillege.avlloading.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A loading indicator drawn in the app's colour: three pulsing balls, or for odd style indexes a
 * spinning arc. The style index and colour are shared by every indicator and come from settings.
 */
public class AVLoadingIndicatorView extends View {

    // The indicator style index (setting "loading").
    public static int indicatorStyle = 0;
    // The indicator colour ("#RRGGBB").
    public static String indicatorColor = "#ffffff";

    /**
     * Length of one animation cycle in milliseconds: phase goes from 0 to 1 over it.
     */
    private static final long PERIOD = 900;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    public AVLoadingIndicatorView(Context context) {
        super(context);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 48dp. resolveSize keeps that unless the parent's spec is exact or caps it
        // lower.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Parsed on every frame, so a colour string Color.parseColor rejects throws during
        // drawing.
        paint.setColor(Color.parseColor(indicatorColor));
        float phase = (SystemClock.uptimeMillis() % PERIOD) / (float) PERIOD;
        float width = getWidth(), height = getHeight();

        // Odd indexes such as 1 or 3 draw the arc. Even or negative values (-1 % 2 is -1 in Java)
        // draw the balls.
        if (indicatorStyle % 2 == 1) {
            float stroke = Math.min(width, height) / 10f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            // Inset by the stroke width because the stroke is centred on the arc's path and would
            // otherwise be clipped at the edges.
            arcBounds.set(stroke, stroke, width - stroke, height - stroke);
            // The start angle turns a full circle each period, and the 270-degree sweep leaves a
            // 90-degree gap.
            canvas.drawArc(arcBounds, phase * 360f, 270f, false, paint);
        } else {
            paint.setStyle(Paint.Style.FILL);
            // width/8 keeps all three balls inside: the outer centres sit 2.6r from the middle, so
            // the outer edges reach 3.6r, at most 0.45 of the width.
            float radius = Math.min(width / 8f, height / 2f);
            for (int i = 0; i < 3; i++) {
                // Each ball lags the previous one by a sixth of the cycle, 150 ms.
                float ballPhase = (phase + i / 6f) % 1f;
                // Full size at ballPhase 0, smallest (0.4) at 0.5. For example, ballPhase 0.25
                // gives 0.4 + 0.6 × 0.5 = 0.7.
                float scale = 0.4f + 0.6f * Math.abs(1f - 2f * ballPhase);
                canvas.drawCircle(width / 2f + (i - 1) * radius * 2.6f, height / 2f, radius * scale, paint);
            }
        }

        if (isShown()) {
            // Roughly 60 frames a second. Once the view is not shown, no further frame is posted
            // and the loop stops.
            postInvalidateDelayed(16);
        }
    }
}
