package eu.draveto.wespice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import eu.draveto.wespicedemo.R;

@RunWith(RobolectricTestRunner.class)
public class SimulationJobTest {
	@Test
	public void runsStartSampleAndPlotsResults() throws Exception {
		MainActivity activity = Host.start();
		Host.run(1000);
		activity.tabHost.setCurrentTab(1);
		Host.run(500);
		AnalysisFragment analysis = (AnalysisFragment) activity.getFragmentManager().findFragmentByTag("tab");
		analysis.onOptionsItemSelected(new RoboMenuItem(R.id.ana_item_play));
		for (int i = 0; i < 100 && !analysis.statusText.getText().toString().contains("Done"); i++) Host.run(200);
		System.err.println("STATUS " + analysis.statusText.getText() + " code " + analysis.spiceCode);
		File dir = new File(LibraryFiles.getSavedStatePath(""));
		for (String f : dir.list()) System.err.println("FILE " + f);
		for (String f : new String[]{"Spice.sim", "Spice.err"}) {
			File x = new File(dir, f);
			if (x.isFile()) System.err.println(f + ":\n" + new String(Files.readAllBytes(x.toPath())));
		}
		assertTrue(analysis.statusText.getText().toString().endsWith("Done - OK"));
		activity.tabHost.setCurrentTab(2);
		Host.run(2000);
		ResultsFragment results = (ResultsFragment) activity.getFragmentManager().findFragmentByTag("tab");
		System.err.println("RESULTS " + results.results + " plot " + (results.plot == null ? null : results.plot.keys));
		assertTrue(results.plot.nPoints > 1);
	}
}
