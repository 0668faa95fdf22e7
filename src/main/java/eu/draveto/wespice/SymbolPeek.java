package eu.draveto.wespice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

/** Preview of a circuit's symbol, fitted to the view. */
public class SymbolPeek extends View {
    SymbolDrawing symbol;

    public SymbolPeek(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** null, a library path ending in "/" or a circuit without Symbol.sys clears the view. */
    void loadSymbol(String cirPath, int orientation) {
        symbol = (cirPath == null || cirPath.endsWith("/")
                || !new File(LibraryFiles.joinProjectPath(cirPath, "Symbol.sys")).isFile())
                ? null : new SymbolDrawing(cirPath, orientation, -1, null, null);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (symbol == null) return;
        RectF r = symbol.shapeBounds;
        // A symbol whose bounds have no width and no height gets scale 0.25 instead of an infinite
        // one.
        float s = ZoomableView.fitScale(r, getWidth(), getHeight(), 0.25f);
        // Puts the centre of the shape, scaled by s, on the middle of the view; draw applies s
        // itself.
        canvas.translate(getWidth() / 2f - r.centerX() * s, getHeight() / 2f - r.centerY() * s);
        symbol.draw(canvas, s);
    }
}
