package eu.draveto.wespice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import eu.draveto.wespicedemo.R;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

/** Does the Android host's part under Robolectric: runs the main looper and the started services. */
class Host {
	static int startId = 0;

	/** Starts MainActivity as a device does, with its external storage mounted. */
	static MainActivity start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Keeps the main looper running in step with real time for ms, and runs each started service. */
	@SuppressWarnings("unchecked")
	static void run(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Intent intent;
			// Under Robolectric, startService only records the intent; each recorded service is
			// built and started here.
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				// Every start gets a new, increasing start id.
				Robolectric.buildService(cls, intent).create().startCommand(0, ++startId);
			}
			// The real sleep lets background threads progress while the looper's clock advances by
			// the same 20 ms.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Presses Run on the Analysis tab and keeps the host running until the run is done, for at most ms. */
	static void simulate(AnalysisFragment analysis, long ms) throws Exception {
		analysis.onOptionsItemSelected(new RoboMenuItem(R.id.ana_item_play));
		// Stops as soon as the status shows "Done"; a run that never gets there just ends after
		// ms, with no failure raised here.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end
				&& !analysis.statusText.getText().toString().contains("Done"); ) run(100);
	}
}
