/*
 * Walks MainActivity through circuit navigation. It writes /test/top holding one instance of
 * /samples/start, picks that circuit in the circuit dialog, descends twice through instance
 * dialogs, then climbs out with home-up and Back. After each step, assertAt checks that the button
 * text, the current directory and the home-as-up flag agree.
 */
package eu.draveto.wespice;

import static org.junit.Assert.assertEquals;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The circuit button picks a circuit; an instance's circuit button descends, home-up and Back climb out. */
@RunWith(RobolectricTestRunner.class)
public class CircuitPickTest {
	MainActivity activity;

	@SuppressWarnings("unchecked")
	<T extends DialogFragment> T dialog(String tag) throws Exception {
		// Runs the looper first so that a just-committed dialog can be found by its tag.
		Host.run(200);
		return (T) activity.getFragmentManager().findFragmentByTag(tag);
	}

	void pick(ListView list, String[] names, String name) {
		int pos = Arrays.asList(names).indexOf(name);
		list.performItemClick(null, pos, pos);
	}

	void descendAt(float x, float y) throws Exception {
		EditorFragment editor = (EditorFragment) activity.getFragmentManager().findFragmentByTag("tab");
		// The tap selects the item at that point, and the long press opens its instance dialog.
		editor.onTap(x, y);
		editor.onLongPress(x, y);
		this.<InstanceDialog>dialog("inst").circuitButton.performClick();
		Host.run(200);
	}

	void assertAt(String path, boolean homeUp) {
		assertEquals(path, activity.circuitButton.getText().toString());
		assertEquals(path, LibraryFiles.getCurrentDirPath());
		assertEquals(homeUp, (activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
	}

	@Test
	public void pickDescendAndStepBack() throws Exception {
		activity = Host.start();
		while (!LibraryFiles.getFile("/syslib/C").isDirectory()) Host.run(100);
		File top = LibraryFiles.getFile("/test/top");
		top.mkdirs();
		// X1 sits at the origin, so descendAt(0, 0) enters /samples/start.
		Files.write(new File(top, "Schematic.sys").toPath(), ("{\"items\":[{\"type\":\"INST\",\"cx\":0,\"cy\":0,\"rotation\":0,"
				+ "\"relCir\":\"/samples/start\",\"instName\":\"X1\",\"instMdl\":\"\",\"instAttr\":\"\"}]}").getBytes());

		activity.circuitButton.performClick();
		CircuitDialog picker = dialog("circuit");
		pick(picker.projectList, picker.projects, "test");
		pick(picker.circuitList, picker.circuits, "top");
		((AlertDialog) picker.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(200);
		assertAt("/test/top", false);
		descendAt(0, 0);
		assertAt("/samples/start", true);
		// In /samples/start, the point (512, 256) must hit an instance of /syslib/C.
		descendAt(512, 256);
		assertAt("/syslib/C", true);

		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertAt("/samples/start", true);
		activity.onBackPressed();
		assertAt("/test/top", false);
		// At the top circuit Back has no level left, so it opens the exit confirmation and the
		// circuit stays /test/top.
		activity.onBackPressed();
		ConfirmDialog exit = dialog("confirm");
		assertEquals("Exit WeSpice ?", exit.title);
		assertAt("/test/top", false);
	}
}
