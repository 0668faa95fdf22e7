/*
 * Drives the main options menu by passing RoboMenuItems to onOptionsItemSelected. Snapshot writes
 * Snapshot.png and shares it. Share returns false until the log panel is expanded; after that it
 * writes every log line to /WeSpice.log and shares the file. Clear log empties the panel's
 * adapter. sharedSubject reads the subject of the share intent wrapped in the chooser the activity
 * started.
 */
package eu.draveto.wespice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import eu.draveto.wespicedemo.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/** The main menu's Snapshot, Share (of the expanded log) and Clear log. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuTest {
	MainActivity activity;

	boolean menu(int id) {
		return activity.onOptionsItemSelected(new RoboMenuItem(id));
	}

	String sharedSubject() {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real share intent in EXTRA_INTENT, and that intent's subject
		// names the shared file.
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT);
	}

	@Test
	public void snapshotShareAndClearLog() throws Exception {
		activity = Host.start();
		Host.run(1000);
		// Drops intents started during startup so the next one read belongs to the menu action.
		shadowOf(activity).clearNextStartedActivities();
		File png = new File(LibraryFiles.getSavedStatePath("Snapshot.png"));
		assertTrue(menu(R.id.item_snap));
		Host.run(500);
		byte[] head = Arrays.copyOf(Files.readAllBytes(png.toPath()), 4);
		// A PNG file begins with byte 0x89 followed by the letters PNG, so this checks the written
		// format.
		assertArrayEquals(new byte[]{ (byte) 0x89, 'P', 'N', 'G' }, head);
		assertEquals("WeSpice: /samples/start/Snapshot.png", sharedSubject());

		LogPanel.info("Test", "one line");
		Host.run(100);
		// The log panel is still collapsed here, so Share declines and starts no activity.
		assertFalse(menu(R.id.item_share));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Clicking the first log line expands the panel, which Share needs.
		LogPanel.current.listView.performItemClick(null, 0, 0);
		File log = new File(LibraryFiles.resolveSpicePath("/WeSpice.log"));
		// Deleting the file first means the line count below reflects only this share's write.
		log.delete();
		assertTrue(menu(R.id.item_share));
		assertEquals(LogPanel.current.adapter.getCount(), Files.readAllLines(log.toPath()).size());
		assertTrue(Files.readAllLines(log.toPath()).get(LogPanel.current.adapter.getCount() - 1).endsWith("one line"));
		assertEquals("WeSpice: /WeSpice.log", sharedSubject());

		assertTrue(menu(R.id.item_cllog));
		assertEquals(0, LogPanel.current.adapter.getCount());
	}
}
