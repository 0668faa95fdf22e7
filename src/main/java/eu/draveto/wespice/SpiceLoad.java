package eu.draveto.wespice;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/** One bar, like a CpuLoad core, filled to AnalysisFragment.progressFraction of a run. */
public class SpiceLoad extends View {

    public SpiceLoad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!Prefs.showSpice) return;
        float h = getHeight() - 2 * Prefs.hitSlop;
        canvas.drawRect(Prefs.hitSlop, Prefs.hitSlop + h - h * AnalysisFragment.progressFraction - 1, 2 * Prefs.hitSlop, getHeight() - Prefs.hitSlop, Prefs.junctionPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The bar is hitSlop wide with a hitSlop gap, plus one pixel; hidden it takes no room.
        int width = Prefs.showSpice ? (int) (1 + 2 * Prefs.hitSlop) : 0;
        setMeasuredDimension(width, View.MeasureSpec.getSize(heightMeasureSpec));
    }
}
