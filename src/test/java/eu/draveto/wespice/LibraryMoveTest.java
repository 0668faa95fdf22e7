/*
 * Checks that a library tree left under WeSpice in shared external storage is moved into the app's
 * own external files folder when MainActivity starts. The test plants a circuit and a root-state
 * file, starts the activity, and then checks five things: the moved file, the removed old folder,
 * LibraryFiles.wespiceDir, the circuit button text and a "Moved to " log line. A second start must
 * then find the new folder from what the first run saved.
 */
package eu.draveto.wespice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryMoveTest {
	@Test
	public void legacyTreeMovesToOwnFolder() throws Exception {
		File legacy = new File(Environment.getExternalStorageDirectory(), "WeSpice");
		new File(legacy, "mylib/circ").mkdirs();
		Files.write(new File(legacy, "mylib/circ/Schematic.sys").toPath(), "{}".getBytes());
		// The saved root state names /mylib/circ, so after the move the circuit button must still
		// show that circuit.
		Files.write(new File(legacy, ".RootState.sys").toPath(), "{\"fullName\":\"/mylib/circ\"}".getBytes());
		// Set before setup so the first start already sees mounted storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = first.get();
		Host.run(2000);
		File own = new File(activity.getExternalFilesDir(null), "WeSpice");
		assertTrue(new File(own, "mylib/circ/Schematic.sys").isFile());
		assertFalse(legacy.exists());
		assertEquals(own.getPath(), LibraryFiles.wespiceDir);
		assertEquals("/mylib/circ", activity.circuitButton.getText().toString());
		boolean logged = false;
		for (int i = 0; i < LogPanel.current.adapter.getCount(); i++)
			logged |= LogPanel.current.adapter.getItem(i).contains("Moved to ");
		assertTrue(logged);
		// The next start reads the saved choice back.
		first.pause().stop().destroy();
		// Resetting the static flag stops the second start from reusing the folder left in memory,
		// so it must read the saved choice.
		LibraryFiles.useExternalDir = false;
		Host.start();
		Host.run(500);
		assertEquals(own.getPath(), LibraryFiles.wespiceDir);
	}
}
