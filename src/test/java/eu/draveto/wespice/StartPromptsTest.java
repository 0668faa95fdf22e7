/*
 * Restarts MainActivity repeatedly and answers the "confirm" dialog it shows, checking that each
 * answer holds on later starts. restart tears down the previous activity before building a new
 * one, so every call is a fresh start. answer checks the dialog title, clicks a button and lets
 * the host run. The stored version lives in LibVersion.sys and the start counter in
 * LibraryFiles.appStarts, and both carry over between restarts within the test.
 */
package eu.draveto.wespice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** At start the app offers newer system libraries and, after 20 starts, a rating; each answer holds on the next start. */
@RunWith(RobolectricTestRunner.class)
public class StartPromptsTest {
	ActivityController<MainActivity> running;

	/**
	 * Returns null when no prompt is up after 500 ms of host run; external storage is marked
	 * mounted before each setup.
	 */
	ConfirmDialog restart() throws Exception {
		if (running != null) running.pause().stop().destroy();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		running = Robolectric.buildActivity(MainActivity.class).setup();
		Host.run(500);
		return (ConfirmDialog) running.get().getFragmentManager().findFragmentByTag("confirm");
	}

	void answer(ConfirmDialog prompt, String title, int button) throws Exception {
		assertEquals(title, prompt.title);
		((AlertDialog) prompt.getDialog()).getButton(button).performClick();
		Host.run(200);
	}

	void awaitLibraries() throws Exception {
		// Polls up to 200 rounds of Host.run(100) until the stored library version equals the
		// current one; on timeout it returns quietly and the later asserts fail instead.
		for (int i = 0; i < 200 && !LibraryFiles.libVersion.equals(LibraryFiles.storedLibVersion); i++) Host.run(100);
	}

	@Test
	public void updateAndRatingPromptsHoldTheirAnswers() throws Exception {
		assertNull(restart());
		awaitLibraries();
		File stored = new File(LibraryFiles.wespiceDir, "LibVersion.sys");
		File symbol = LibraryFiles.getFile("/syslib/R/Symbol.sys");
		// Deleting a library file and storing the older version 0.9 makes the next start offer the
		// update; accepting it must restore the file and write the current version.
		symbol.delete();
		Files.write(stored.toPath(), "0.9".getBytes());
		answer(restart(), "Update system libraries ?", AlertDialog.BUTTON_POSITIVE);
		awaitLibraries();
		assertTrue(symbol.isFile());
		assertEquals(LibraryFiles.libVersion, new String(Files.readAllBytes(stored.toPath())));
		LibraryFiles.appStarts = 20;
		answer(restart(), "Rate this app", AlertDialog.BUTTON_NEUTRAL);
		assertNull(restart());
		// After Later, the next start shows no prompt and the counter reads 2, not the -10 a
		// decline leaves.
		assertEquals(2, LibraryFiles.appStarts);

		Files.write(stored.toPath(), "0.9".getBytes());
		answer(restart(), "Update system libraries ?", AlertDialog.BUTTON_NEGATIVE);
		LibraryFiles.appStarts = 20;
		answer(restart(), "Rate this app", AlertDialog.BUTTON_NEGATIVE);
		assertNull(restart());
		// Declining the rating sets the counter to -10, and the declined update leaves 0.9 stored
		// without asking again.
		assertEquals(-10, LibraryFiles.appStarts);
		assertEquals("0.9", new String(Files.readAllBytes(stored.toPath())));

		LibraryFiles.appStarts = 20;
		answer(restart(), "Rate this app", AlertDialog.BUTTON_POSITIVE);
		// Accepting the rating also leaves -10, the same as declining.
		assertEquals(-10, LibraryFiles.appStarts);
	}
}
