package eu.draveto.wespice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.draveto.wespicedemo.R;

/** The core job: Run on the Analysis tab, ngspice through SpiceService, the plot on the Results tab. */
@RunWith(RobolectricTestRunner.class)
public class SimulationJobTest {
	MainActivity activity;

	/** Runs the start sample from the Analysis tab, with the given TRAN step and stop, for at most ms. */
	AnalysisFragment run(String step, String stop, long ms) throws Exception {
		activity = Host.start();
		Host.run(1000);
		activity.tabHost.setCurrentTab(1);
		Host.run(500);
		Host.run(100);   // the service answers the tab's STAT before Run
		AnalysisFragment analysis = (AnalysisFragment) activity.getFragmentManager().findFragmentByTag("tab");
		((EditText) analysis.paramRows[4].getChildAt(4).findViewById(R.id.analysis_param_edit)).setText(step);
		((EditText) analysis.paramRows[4].getChildAt(3).findViewById(R.id.analysis_param_edit)).setText(stop);
		Host.simulate(analysis, ms);
		return analysis;
	}

	/** Opens the Results tab and picks V(OUT) as its curve. */
	ResultsFragment plotOut() throws Exception {
		activity.tabHost.setCurrentTab(2);
		Host.run(3000);
		ResultsFragment results = (ResultsFragment) activity.getFragmentManager().findFragmentByTag("tab");
		results.onListPicked(2, new ArrayList<>(Arrays.asList("V(OUT)")));
		Host.run(1000);
		assertEquals("Transient Analysis", results.plot.plotName);
		assertEquals(Arrays.asList("TIME", "V(OUT)"), Arrays.asList(results.plot.getName(results.plot.keys.get(0)),
				results.plot.getName(results.plot.keys.get(1))));
		assertEquals(1, results.graph.axes.size());
		return results;
	}

	@Test
	public void runsStartSampleAndPlotsIt() throws Exception {
		// 10 µs steps to 8 ms, allowing up to 20 s for the run.
		AnalysisFragment analysis = run("10U", "8M", 20000);
		assertEquals("SPICE: /samples/start: Done - OK", analysis.statusText.getText().toString());
		String log = LogPanel.current.adapter.getItem(LogPanel.current.adapter.getCount() - 1);
		assertTrue(log, log.matches(".*/samples/start: Done in [0-9]+\\.[0-9]s - OK"));
		// the 1 V pulse charges the 1 ms RC for 2 ms, lets it rest 2 ms, charges it again
		double e = Math.exp(-2);
		ResultsData.Plot plot = plotOut().plot;
		assertEquals(1 - (1 - (1 - e) * e) * e, plot.getVector(plot.keys.get(1)).max, 0.01);
	}

	@Test
	public void stopEndsRunWithPartialResults() throws Exception {
		// 1 ns steps up to 1 s cannot finish within 2 s, so the run is still going.
		AnalysisFragment analysis = run("1N", "1", 2000);
		// The loop below treats a code of 1000000 or more as a run still in progress.
		assertTrue(analysis.spiceCode >= 1000000);
		analysis.onConfirmChoice(1, 0);   // Stop, confirmed
		// Poll up to 50 times 100 ms for the run to end.
		for (int i = 0; i < 50 && analysis.spiceCode >= 1000000; i++) Host.run(100);
		assertEquals("SPICE: /samples/start: Done - OK", analysis.statusText.getText().toString());
		ResultsData.Plot plot = plotOut().plot;
		// More than 1000 points came back, yet time never reached the 1 s stop.
		assertTrue(plot.nPoints > 1000 && plot.getVector(plot.keys.get(0)).max < 1);
	}
}
