/*
 * Edits a new circuit by calling EditorFragment's touch and menu handlers directly, and drives
 * dialogs through their fields and positive buttons. Setup enters /test/rc and swaps the tab in.
 * The tests then check undo and redo against the work-in-progress copy, a hidden waveform staying
 * hidden, a ten-instance save limit, and a circuit that is built, saved, simulated and plotted.
 * Every dialog lookup first runs the looper so that the dialog exists.
 */
package eu.draveto.wespice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.widget.EditText;
import android.widget.PopupMenu;

import eu.draveto.wespicedemo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;

/** The schematic tab edits a new circuit through its own touch and menu calls. */
@RunWith(RobolectricTestRunner.class)
public class EditorFragmentTest {
	MainActivity activity;
	EditorFragment editor;

	@Before
	public void openNewCircuit() throws Exception {
		activity = Host.start();
		Host.run(2000);
		LibraryFiles.enterDir("/test/rc");
		// The directory is entered before the swap so that the new tab opens /test/rc.
		activity.swapTabFragment();
		Host.run(100);
		editor = (EditorFragment) activity.getFragmentManager().findFragmentByTag("tab");
	}

	void menu(int id) {
		editor.onOptionsItemSelected(new RoboMenuItem(id));
	}

	// What CircuitDialog reports, then the tap that places it.
	void addInstance(String cir, float x, float y) {
		// The next tap places the reported circuit at that schematic point, one item per call.
		editor.onCircuitSelected(1, cir);
		editor.onTap(x, y);
	}

	@SuppressWarnings("unchecked")
	<T extends DialogFragment> T dialog(String tag) throws Exception {
		Host.run(200);
		return (T) activity.getFragmentManager().findFragmentByTag(tag);
	}

	void done(DialogFragment dialog) throws Exception {
		((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(100);
	}

	// Places an instance, which stays selected, and long-presses it for its dialog.
	InstanceDialog place(String cir, float x, float y) throws Exception {
		addInstance(cir, x, y);
		editor.onLongPress(x, y);
		return dialog("inst");
	}

	void wire(float x0, float y0, float x1, float y1) {
		menu(R.id.sch_add_wire);
		// With the add-wire mode on, down, drag and release draw one wire between the two points.
		editor.onDown(x0, y0);
		editor.onDrag(x1, y1);
		editor.onRelease(x1, y1);
	}

	void label(float x, float y, String name) throws Exception {
		editor.onLongPress(x, y);
		ColorDialog wire = dialog("color");
		wire.nameEdit.setText(name);
		done(wire);
	}

	int itemsIn(boolean useWip) {
		// Reloads from disk, so the count shows what was written rather than what the editor holds
		// in memory.
		return new Circuit("/test/rc", useWip, false).items.size();
	}

	@Test
	public void addUndoRedoSaveReload() {
		addInstance("/syslib/R", 0, 0);
		addInstance("/syslib/C", 256, 0);
		wire(0, 128, 256, 128);
		assertEquals(3, editor.circuit.items.size());
		// Two undos drop the wire and the capacitor. The work-in-progress file follows each edit,
		// while the saved file stays empty until sch_item_save.
		menu(R.id.sch_item_undo);
		menu(R.id.sch_item_undo);
		assertEquals(1, editor.circuit.items.size());
		assertEquals(1, itemsIn(true));
		menu(R.id.sch_item_redo);
		menu(R.id.sch_item_redo);
		assertFalse(editor.circuit.canRedo());
		assertEquals(3, itemsIn(true));
		assertEquals(0, itemsIn(false));
		menu(R.id.sch_item_save);
		assertEquals(editor.circuit.toJson().toString(), new Circuit("/test/rc", false, false).toJson().toString());
		// After deletion, the saved copy reads back with no items.
		editor.circuit.deleteSavedFile();
		assertEquals(0, itemsIn(false));
	}

	@Test
	public void hiddenWaveformStaysHidden() throws Exception {
		InstanceDialog dialog = place("/syslib/V", 0, 256);
		dialog.functionSpinner.setSelection(1);   // SIN
		Host.run(100);
		// Unchecks the toggle at attrCount, just past the attribute toggles. instAttr must then
		// start with #SIN, and the reopened dialog must still show the toggle unchecked.
		dialog.showToggles[dialog.attrCount].setChecked(false);
		done(dialog);
		assertTrue(editor.circuit.items.get(0).instAttr, editor.circuit.items.get(0).instAttr.startsWith("#SIN"));
		editor.onLongPress(0, 256);
		dialog = dialog("inst");
		assertFalse(dialog.showToggles[dialog.attrCount].isChecked());
		done(dialog);
		assertTrue(editor.circuit.items.get(0).instAttr, editor.circuit.items.get(0).instAttr.startsWith("#SIN"));
	}

	@Test
	public void saveRefusesEleventhInstance() {
		for (int i = 0; i < 10; i++) addInstance("/syslib/R", i * 256, 0);
		menu(R.id.sch_item_save);
		assertEquals(10, itemsIn(false));
		// Ten resistors placed 256 units apart save; after an eleventh is added, the saved file
		// still holds ten.
		addInstance("/syslib/R", 2560, 0);
		menu(R.id.sch_item_save);
		assertEquals(10, itemsIn(false));
	}

	/** The user's way: values and a model through the instance dialog, labels through the wire dialog, Run, plot. */
	@Test
	public void dialogEditedCircuitSimulates() throws Exception {
		InstanceDialog dialog = place("/syslib/V", 0, 256);
		dialog.functionSpinner.setSelection(2);   // PULSE
		Host.run(100);
		String[] pulse = {"0", "1", "0", "1U", "1U", "2M", "4M"};
		// The seven pulse values fill consecutive edits starting from dynStart.
		for (int i = 0; i < pulse.length; i++) dialog.attrEdits[dialog.dynStart + i].setText(pulse[i]);
		done(dialog);
		dialog = place("/syslib/R", 256, 0);
		dialog.rotation.setSelection(1);
		dialog.attrEdits[0].setText("1K");
		done(dialog);
		dialog = place("/syslib/C", 512, 256);
		dialog.attrEdits[0].setText("1U");
		done(dialog);
		dialog = place("/syslib/D", 768, 256);
		dialog.pickButtons[0].performClick();
		PopupMenu models = ShadowPopupMenu.getLatestPopupMenu();
		// The pick button opens a popup of models; its first item is clicked through the shadow's
		// listener.
		shadowOf(models).getOnMenuItemClickListener().onMenuItemClick(models.getMenu().getItem(0));
		done(dialog);
		wire(0, 128, 128, 0);
		wire(384, 0, 512, 128);
		wire(512, 0, 768, 128);
		wire(0, 384, 768, 384);
		// Labeling the bottom wire 0 makes it the SPICE ground node.
		label(384, 384, "0");
		// The tap at (448, 0) comes before labeling that wire out, the node plotted later as
		// V(OUT).
		editor.onTap(448, 0);
		label(448, 0, "out");
		menu(R.id.sch_item_save);

		activity.tabHost.setCurrentTab(1);
		Host.run(600);
		AnalysisFragment analysis = (AnalysisFragment) activity.getFragmentManager().findFragmentByTag("tab");
		analysis.buttonLayout.getChildAt(3).performClick();   // TRAN
		((EditText) analysis.paramRows[4].getChildAt(4).findViewById(R.id.analysis_param_edit)).setText("10U");
		((EditText) analysis.paramRows[4].getChildAt(3).findViewById(R.id.analysis_param_edit)).setText("8M");
		Host.simulate(analysis, 20000);
		assertEquals("SPICE: /test/rc: Done - OK", analysis.statusText.getText().toString());
		activity.tabHost.setCurrentTab(2);
		Host.run(3000);
		ResultsFragment results = (ResultsFragment) activity.getFragmentManager().findFragmentByTag("tab");
		results.onListPicked(2, new ArrayList<>(Arrays.asList("V(OUT)")));
		Host.run(1000);
		// the diode clamps the 1 V pulse across the capacitor
		double max = results.plot.getVector(results.plot.keys.get(1)).max;
		// The peak must stay between 0.4 V and 0.7 V, well under the 1 V pulse.
		assertTrue("" + max, max > 0.4 && max < 0.7);

		// coming back from Results, Back first ends the selection
		activity.tabHost.setCurrentTab(0);
		Host.run(500);
		editor = (EditorFragment) activity.getFragmentManager().findFragmentByTag("tab");
		// Selects the capacitor so that Back has a selection to end; the tab must remain the
		// editor.
		editor.onTap(512, 256);
		activity.onBackPressed();
		assertNull(editor.circuit.firstSelected());
		assertEquals(editor, activity.getFragmentManager().findFragmentByTag("tab"));
	}
}
