/*
 * Runs small SPICE decks through SpiceService under Robolectric and checks the status codes it
 * reports and the files it leaves. run writes the deck as Spice.sim in a fresh temp folder, starts
 * the service with a PendingIntent aimed at SpiceResult, and collects each reported code in codes
 * through SpiceResult.listener. A run counts as finished once the last code falls below 1000000: 0
 * means success, and any other value means an error.
 */
package eu.draveto.wespice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpiceServiceTest {
	/**
	 * JUnit makes a new instance for each test, so each test sees only the codes of its own run,
	 * in arrival order.
	 */
	final ArrayList<Integer> codes = new ArrayList<>();

	/** Runs deck through the service as AnalysisFragment starts it; returns the folder. */
	File run(String deck) throws Exception {
		File dir = Files.createTempDirectory("spice").toFile();
		Files.write(new File(dir, "Spice.sim").toPath(), deck.getBytes());
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, SpiceService.class);
		intent.putExtra("result", PendingIntent.getBroadcast(app, 0, new Intent(app, SpiceResult.class), PendingIntent.FLAG_IMMUTABLE));
		// The ckt path has no extension; the service's files appear beside it as Spice.out,
		// Spice.raw and Spice.err.
		intent.putExtra("ckt", dir + "/Spice");
		intent.putExtra("raw", 1);
		intent.putExtra("thr", 2);
		SpiceResult.listener = codes::add;
		Robolectric.buildService(SpiceService.class, intent).create().startCommand(0, 1);
		// Waits at most 500 rounds of 20 ms, about 10 s, while nothing has arrived or the last
		// code is still 1000000 or above; idling the main looper runs queued work so results can
		// reach the listener.
		for (int i = 0; i < 500 && (codes.isEmpty() || codes.get(codes.size() - 1) >= 1000000); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return dir;
	}

	@Test
	public void runsDeckToDone() throws Exception {
		File dir = run("RC\nV1 in 0 SIN(0 1 1k)\nR1 in out 1k\nC1 out 0 1u\n.TRAN 10u 2m\n.END\n");
		assertEquals(1000000, (int) codes.get(0));
		assertEquals(0, (int) codes.get(codes.size() - 1));
		assertTrue(new String(Files.readAllBytes(new File(dir, "Spice.out").toPath())).contains("Circuit: rc"));
		assertTrue(new String(Files.readAllBytes(new File(dir, "Spice.raw").toPath())).contains("Values:"));
	}

	@Test
	public void reportsError() throws Exception {
		File dir = run("BAD\nV1 in 0 DC 1\nQ1 out in 0 nomodel\n.TRAN 10u 2m\n.END\n");
		int last = codes.get(codes.size() - 1);
		// An error code is nonzero and below 1000000, and the unknown model name must show up in
		// Spice.err.
		assertTrue(last != 0 && last < 1000000);
		assertTrue(new String(Files.readAllBytes(new File(dir, "Spice.err").toPath())).contains("nomodel"));
	}
}
