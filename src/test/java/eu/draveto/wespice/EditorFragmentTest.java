package eu.draveto.wespice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import eu.draveto.wespicedemo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The schematic tab edits a new circuit through its own touch and menu calls. */
@RunWith(RobolectricTestRunner.class)
public class EditorFragmentTest {
	EditorFragment editor;

	@Before
	public void openNewCircuit() throws Exception {
		MainActivity activity = Host.start();
		Host.run(2000);
		LibraryFiles.enterDir("/test/rc");
		activity.swapTabFragment();
		Host.run(100);
		editor = (EditorFragment) activity.getFragmentManager().findFragmentByTag("tab");
	}

	void menu(int id) {
		editor.onOptionsItemSelected(new RoboMenuItem(id));
	}

	// What CircuitDialog reports, then the tap that places it.
	void addInstance(String cir, float x, float y) {
		editor.onCircuitSelected(1, cir);
		editor.onTap(x, y);
	}

	int itemsIn(boolean useWip) {
		return new Circuit("/test/rc", useWip, false).items.size();
	}

	@Test
	public void addUndoRedoSaveReload() {
		addInstance("/syslib/R", 0, 0);
		addInstance("/syslib/C", 256, 0);
		menu(R.id.sch_add_wire);
		editor.onDown(0, 128);
		editor.onDragEnd(256, 128);
		editor.onRelease(256, 128);
		assertEquals(3, editor.circuit.items.size());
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
	}

	@Test
	public void saveRefusesEleventhInstance() {
		for (int i = 0; i < 10; i++) addInstance("/syslib/R", i * 256, 0);
		menu(R.id.sch_item_save);
		assertEquals(10, itemsIn(false));
		addInstance("/syslib/R", 2560, 0);
		menu(R.id.sch_item_save);
		assertEquals(10, itemsIn(false));
	}
}
