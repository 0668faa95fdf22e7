package eu.draveto.wespice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SchematicViewTest {

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void tapSelectsItemUnderFingerAfterFitAndPan() {
        final Circuit circuit = new Circuit("/none", false, false);
        circuit.items.add(circuit.new SCI(Circuit.ItemType.WIRE, 500, 0, 500, 0));
        Circuit.SCI bottom = circuit.new SCI(Circuit.ItemType.WIRE, 500, 1000, 500, 0);
        circuit.items.add(bottom);
        SchematicView view = new SchematicView(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, 400, 400);
        view.setSchematic(new ZoomableView.TouchListener() {
            public void onDown(float x, float y) { }
            public void onTap(float x, float y) { circuit.setAllSelected(false); circuit.toggleAt(x, y); }
            public void onLongPress(float x, float y) { }
            public void onDragEnd(float x, float y) { }
            public boolean isHit(float x, float y) { return false; }
        }, circuit);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // The fit leaves a twentieth of the view at each edge: the bottom wire lies at y = 380.
        touch(view, MotionEvent.ACTION_DOWN, 200, 380);
        touch(view, MotionEvent.ACTION_UP, 200, 380);
        assertSame(bottom, circuit.firstSelected());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A drag off the items pans: 100 pixels up brings the bottom wire to y = 280.
        touch(view, MotionEvent.ACTION_DOWN, 100, 300);
        touch(view, MotionEvent.ACTION_MOVE, 100, 250);
        touch(view, MotionEvent.ACTION_MOVE, 100, 200);
        touch(view, MotionEvent.ACTION_UP, 100, 200);
        view.draw(canvas);
        touch(view, MotionEvent.ACTION_DOWN, 200, 280);
        touch(view, MotionEvent.ACTION_UP, 200, 280);
        assertSame(bottom, circuit.firstSelected());
    }

    @Test
    public void spiceLoadTakesNoWidthWhenHidden() {
        SpiceLoad load = new SpiceLoad(RuntimeEnvironment.getApplication(), null);
        int height = View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY);
        Prefs.showSpice = false;
        load.measure(View.MeasureSpec.UNSPECIFIED, height);
        assertEquals(0, load.getMeasuredWidth());
        Prefs.showSpice = true;
        load.forceLayout();
        load.measure(View.MeasureSpec.UNSPECIFIED, height);
        assertTrue(load.getMeasuredWidth() > 0);
    }
}
