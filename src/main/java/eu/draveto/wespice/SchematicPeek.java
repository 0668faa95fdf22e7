/*
 * Draws a preview of a circuit's schematic, scaled and centred to fit the view; loadSchematic
 * loads or clears the circuit and asks for a redraw.
 */
package eu.draveto.wespice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** Preview of a circuit's schematic, fitted to the view. */
public class SchematicPeek extends View {
    Circuit circuit;

    public SchematicPeek(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** null clears the view. */
    void loadSchematic(String cirPath) {
        circuit = cirPath == null ? null : new Circuit(cirPath, false, true);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (circuit == null) return;
        RectF r = circuit.bounds();
        float s = ZoomableView.fitScale(r, getWidth(), getHeight(), 0.25f);
        // This moves the bounds' scaled centre to the view's centre.
        canvas.translate(getWidth() / 2f - r.centerX() * s, getHeight() / 2f - r.centerY() * s);
        circuit.draw(canvas, s);
    }
}
