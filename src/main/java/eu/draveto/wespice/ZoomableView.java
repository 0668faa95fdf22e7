package eu.draveto.wespice;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * A view that pans and zooms: a drag pans, two fingers pinch-zoom and pan. A screen point is
 * schematic point * scale + offset; the listener gets schematic points.
 */
public class ZoomableView extends View {

    /**
     * Every touch starts with onDown and ends with onRelease. isHit is asked right after onDown:
     * when true, a one-finger drag does not pan but calls onDrag with the current point after
     * each move. A double tap gives onTap for the first tap, then onDoubleTap.
     */
    interface TouchListener {
        void onDown(float x, float y);
        void onTap(float x, float y);
        void onLongPress(float x, float y);
        void onDrag(float x, float y);
        default void onDoubleTap(float x, float y) { }
        default void onRelease(float x, float y) { }
        boolean isHit(float x, float y);
    }

    TouchListener listener;
    float scale = 0.25f, offsetX, offsetY;
    boolean dragging;
    GestureDetector gestures;
    ScaleGestureDetector scaler;

    public ZoomableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (listener != null) listener.onTap(toX(e.getX()), toY(e.getY()));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (listener != null) listener.onLongPress(toX(e.getX()), toY(e.getY()));
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null) listener.onDoubleTap(toX(e.getX()), toY(e.getY()));
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dragging can only be true when a listener was set at ACTION_DOWN. A second
                // finger pans even during a drag.
                if (dragging && e2.getPointerCount() == 1) {
                    listener.onDrag(toX(e2.getX()), toY(e2.getY()));
                } else {
                    offsetX -= dx;
                    offsetY -= dy;
                }
                invalidate();
                return true;
            }
        });
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // The schematic point under the focus stays in place.
                float f = d.getScaleFactor();
                scale *= f;
                // Keeps the focus fixed on screen. With focus 100, offset 0 and f 2, the offset
                // becomes -100, and the point that was at screen 100 is still at 100.
                offsetX = d.getFocusX() - (d.getFocusX() - offsetX) * f;
                offsetY = d.getFocusY() - (d.getFocusY() - offsetY) * f;
                invalidate();
                return true;
            }
        });
    }

    /**
     * Inverse of screen = schematic * scale + offset, so taps reach the listener in schematic
     * units.
     */
    float toX(float screenX) {
        return (screenX - offsetX) / scale;
    }

    float toY(float screenY) {
        return (screenY - offsetY) / scale;
    }

    /**
     * Scale that fits r (schematic units) into w by h with a tenth to spare; a rectangle with no
     * extent gives fallback.
     */
    static float fitScale(RectF r, float w, float h, float fallback) {
        // The 0.9 leaves the tenth to spare. A zero extent on one axis alone gives Infinity for
        // that axis and is fitted by the other; only both zero makes s infinite.
        float s = 0.9f * Math.min(w / r.width(), h / r.height());
        return Float.isInfinite(s) ? fallback : s;
    }

    void fit(RectF r) {
        // The current scale is the fallback, so a point-sized rectangle only recentres.
        scale = fitScale(r, getWidth(), getHeight(), scale);
        offsetX = getWidth() / 2f - r.centerX() * scale;
        offsetY = getHeight() / 2f - r.centerY() * scale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Converted before the detectors run, so a pinch in this same event does not shift the
        // point given to onRelease.
        float x = toX(e.getX()), y = toY(e.getY());
        int action = e.getActionMasked();
        // onDown and isHit come before the detectors so that dragging is already known at the
        // first onScroll of this touch.
        if (listener != null && action == MotionEvent.ACTION_DOWN) {
            listener.onDown(x, y);
            dragging = listener.isHit(x, y);
        }
        scaler.onTouchEvent(e);
        gestures.onTouchEvent(e);
        // Runs after the detectors, so a final onScroll or onSingleTapUp reaches the listener
        // before onRelease.
        if (listener != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            dragging = false;
            listener.onRelease(x, y);
        }
        return true;
    }
}
