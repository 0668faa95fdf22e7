/*
 * Tests touch handling on schematics and the values results write onto them. touch and tap send
 * synthetic MotionEvents. tap draws the view first, maps schematic coordinates to pixels and idles
 * the main looper so taps and double taps resolve. openSubcircuitSample builds /test/top around
 * subcircuit X1, and the pick-dialog and operating-point tests both use it. The last test checks
 * selection on a bare Circuit, after the fit and after a pan.
 */
package eu.draveto.wespice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import eu.draveto.wespicedemo.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SchematicViewTest {

    /**
     * Down time and event time are the same instant, with no meta state.
     */
    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Taps the schematic point x, y of a drawn view; a double tap when twice. */
    static void tap(SchematicView v, float x, float y, boolean twice) {
        // Drawing first brings scale and offsetX/offsetY up to date for the view's size before the
        // mapping below reads them.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        // Schematic to pixel: for example, scale 0.5 and offsetX 100 put x = 512 at pixel 356.
        x = x * v.scale + v.offsetX;
        y = y * v.scale + v.offsetY;
        for (int i = twice ? 2 : 1; i > 0; i--) {
            long t = SystemClock.uptimeMillis();
            v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            v.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            // The 100 ms idle keeps two taps close enough for a double tap; the 400 ms below lets
            // the last tap resolve before the caller continues.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    static void write(File dir, String name, String text) throws Exception {
        dir.mkdirs();
        // Lets the JSON be written with single quotes in Java source, since every ' becomes ".
        Files.write(new File(dir, name).toPath(), text.replace('\'', '"').getBytes());
    }

    /**
     * Opens /test/top: the start sample with C1 replaced by X1, a subcircuit of two 1K resistors
     * from pin A over net M to pin B, and V1 at 1 V in the operating point, which is the only analysis.
     */
    static MainActivity openSubcircuitSample() throws Exception {
        MainActivity main = Host.start();
        while (!LibraryFiles.getFile("/syslib/C").isDirectory()) Host.run(100);
        File sub = LibraryFiles.getFile("/test/sub"), top = LibraryFiles.getFile("/test/top");
        // The symbol is a rectangle with pin A at y −128 and pin B at y 128.
        write(sub, "Symbol.sys", "{'instType':'X','shapes':[{'type':'RECT','cx':0,'cy':0,'rx':48,'ry':80},"
                + "{'type':'PIN','cx':0,'cy':-128,'text':'A'},{'type':'PIN','cx':0,'cy':128,'text':'B'}]}");
        // Template for a 1K resistor instance; the two %d fill its y and its number.
        String r = "{'type':'INST','cx':0,'cy':%d,'relCir':'/syslib/R','instName':'R%d','instMdl':'','instAttr':'R=1K'},";
        // Going down from pin A at y 0: a wire, R1 at 192, a wire named M at 384, R2 at 576, a
        // wire, and pin B at 768.
        write(sub, "Schematic.sys", "{'items':[{'type':'PIN','cx':0,'cy':0,'text':'A'},{'type':'WIRE','cx':0,'cy':32,'ry':32},"
                + String.format(r, 192, 1) + "{'type':'WIRE','cx':0,'cy':384,'ry':64,'text':'M','rotation':1},"
                + String.format(r, 576, 2) + "{'type':'WIRE','cx':0,'cy':736,'ry':32},{'type':'PIN','cx':0,'cy':768,'text':'B'}]}");
        LibraryFiles.copyRecursive(LibraryFiles.getFile("/samples/start"), top);
        // Replaces capacitor C1 with X1 pointing at /test/sub with no attributes. It also flips
        // the pulse to start at 1, so the operating point sees V1 at 1 V.
        write(top, "Schematic.sys", new String(Files.readAllBytes(new File(top, "Schematic.sys").toPath()))
                .replace("/syslib/C\",\"instName\":\"C1\",\"instMdl\":\"\",\"instAttr\":\"C=1U", "/test/sub\",\"instName\":\"X1\",\"instMdl\":\"\",\"instAttr\":\"")
                .replace("=PULSE =0 =1", "=PULSE =1 =0"));
        // Only the first entry, the operating point, is enabled.
        write(top, "Analysis.sys", "{'analysis':[{'enable':true},{},{},{},{}]}");
        main.onCircuitSelected(15, "/test/top");
        Host.run(300);
        return main;
    }

    @Test
    public void pickDialogPicksNetsByTapInsideASubcircuitToo() throws Exception {
        MainActivity main = openSubcircuitSample();
        ArrayList<String> picks = new ArrayList<>();
        // Asks for wires as voltages (Corner V); the callback appends each chosen name to picks.
        SchematicPickDialog.showPickDialog(main, (tag, selection) -> picks.addAll(selection), 2,
                Circuit.ItemType.WIRE, new DeviceDef.Corner[]{ DeviceDef.Corner.V }, true, false);
        Host.run(300);
        SchematicPickDialog pick = (SchematicPickDialog) main.getFragmentManager().findFragmentByTag("pick");
        tap(pick.schematic, 512, 64, false);    // the OUT wire
        // Tapping X1 opens its subcircuit inside the dialog, so the next tap uses the subcircuit's
        // coordinates.
        tap(pick.schematic, 512, 256, false);   // X1 opens
        tap(pick.schematic, 0, 384, false);     // its M wire
        pick.onClick(pick.getDialog(), DialogInterface.BUTTON_POSITIVE);
        // A net inside X1 is named with the instance in front, V(X1.M).
        assertEquals(Arrays.asList("V(OUT)", "V(X1.M)"), picks);
    }

    @Test
    public void resultsWriteOperatingPointOnSchematicAndInsideSubcircuit() throws Exception {
        MainActivity main = openSubcircuitSample();
        main.tabHost.setCurrentTab(1);
        Host.run(600);
        AnalysisFragment analysis = (AnalysisFragment) main.getFragmentManager().findFragmentByTag("tab");
        Host.simulate(analysis, 10000);
        main.tabHost.setCurrentTab(2);
        Host.run(2000);
        ResultsFragment results = (ResultsFragment) main.getFragmentManager().findFragmentByTag("tab");
        // OUT is at two thirds of 1 V; M sits between X1's two equal resistors, so it reads half
        // of that, 0.333333 V.
        assertEquals("0.666667V", label(results.circuit, "OUT"));
        // A double tap on X1 opens it so its own wires carry their labels.
        tap(results.schematic, 512, 256, true);   // X1
        assertEquals("0.333333V", label(results.circuit, "M"));
    }

    static String label(Circuit circuit, String wire) {
        // Returns the label of the first item whose text equals wire, or null if no item matches.
        for (Circuit.SCI item : circuit.items) if (wire.equals(item.getText())) return item.label;
        return null;
    }

    @Test
    public void tapSelectsItemUnderFingerAfterFitAndPan() {
        // Two wires on an otherwise empty circuit, so the fit on the first draw depends only on
        // them.
        final Circuit circuit = new Circuit("/none", false, false);
        circuit.items.add(circuit.new SCI(Circuit.ItemType.WIRE, 500, 0, 500, 0));
        Circuit.SCI bottom = circuit.new SCI(Circuit.ItemType.WIRE, 500, 1000, 500, 0);
        circuit.items.add(bottom);
        SchematicView view = new SchematicView(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, 400, 400);
        view.setSchematic(new ZoomableView.TouchListener() {
            public void onDown(float x, float y) { }
            // Clears the selection and toggles the item at the tapped schematic point, so
            // firstSelected shows exactly what this tap hit.
            public void onTap(float x, float y) { circuit.setAllSelected(false); circuit.toggleAt(x, y); }
            public void onLongPress(float x, float y) { }
            public void onDrag(float x, float y) { }
            public boolean isHit(float x, float y) { return false; }
        }, circuit);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // The fit leaves a twentieth of the view at each edge: the bottom wire lies at y = 380.
        touch(view, MotionEvent.ACTION_DOWN, 200, 380);
        touch(view, MotionEvent.ACTION_UP, 200, 380);
        assertSame(bottom, circuit.firstSelected());

        // Lets a second pass so the next touch is not read as part of the earlier tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A drag off the items pans: 100 pixels up brings the bottom wire to y = 280.
        touch(view, MotionEvent.ACTION_DOWN, 100, 300);
        touch(view, MotionEvent.ACTION_MOVE, 100, 250);
        touch(view, MotionEvent.ACTION_MOVE, 100, 200);
        touch(view, MotionEvent.ACTION_UP, 100, 200);
        // Redraws after the pan, as tap does, before tapping the moved wire.
        view.draw(canvas);
        touch(view, MotionEvent.ACTION_DOWN, 200, 280);
        touch(view, MotionEvent.ACTION_UP, 200, 280);
        assertSame(bottom, circuit.firstSelected());
    }
}
