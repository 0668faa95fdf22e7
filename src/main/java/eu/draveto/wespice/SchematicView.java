package eu.draveto.wespice;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * Shows a circuit, result labels included (Circuit.draw draws SCI.label). Drawing also sets the
 * circuit's scale that toggleAt uses.
 */
public class SchematicView extends ZoomableView {
    Circuit circuit;
    boolean fitPending;

    public SchematicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Another circuit than the one shown is fitted to the view; the same one is only redrawn. */
    void setSchematic(TouchListener l, Circuit c) {
        listener = l;
        // |= keeps a fit that is still pending when the same circuit is set again.
        fitPending |= c != circuit;
        circuit = c;
        invalidate();
    }

    /** Before layout the fit waits for the first draw. */
    void zoomToFit() {
        // Before layout the width is 0 and onDraw repeats the fit.
        fitPending = getWidth() == 0;
        if (!fitPending && circuit != null) fit(circuit.bounds());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (circuit == null) return;
        // The fit runs before the translate, so the new offsets are used.
        if (fitPending) zoomToFit();
        canvas.translate(offsetX, offsetY);
        circuit.draw(canvas, scale);
    }
}
