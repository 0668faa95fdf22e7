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
        float h = getHeight() - 2 * Prefs.loadBarWidth;
        // The top lies h * progressFraction above the bottom of the bar area: with h 100 and a
        // fraction of 0.25 it is loadBarWidth + 74.
        canvas.drawRect(Prefs.loadBarWidth, Prefs.loadBarWidth + h - h * AnalysisFragment.progressFraction - 1, 2 * Prefs.loadBarWidth, getHeight() - Prefs.loadBarWidth, Prefs.loadBarPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The bar is loadBarWidth wide with a loadBarWidth gap, plus one pixel; hidden it takes no room.
        int width = Prefs.showSpice ? (int) (1 + 2 * Prefs.loadBarWidth) : 0;
        setMeasuredDimension(width, View.MeasureSpec.getSize(heightMeasureSpec));
    }
}
