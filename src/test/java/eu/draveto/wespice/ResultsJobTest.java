/*
 * Runs ngspice on a copy of the start sample whose source is changed to AC 1 plus a 1 V, 1 kHz
 * sine, with the AC sweep and the transient enabled. On the AC plot it picks V(OUT) magnitude from
 * the list and V(OUT) phase by tapping the OUT wire, then checks both against the RC formula. It
 * also checks that the lower axis follows a taller view. On the transient plot it checks
 * derivative, sum-and-product arithmetic and integral against closed forms.
 */
package eu.draveto.wespice;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.draveto.wespicedemo.R;

/** The Results job on an AC and transient run of the start sample's RC driven by a 1 V, 1 kHz sine. */
@RunWith(RobolectricTestRunner.class)
public class ResultsJobTest {
	@Test
	public void picksAcMagnitudeAndPhaseAndComputesArithmetic() throws Exception {
		MainActivity activity = Host.start();
		Host.run(1000);
		File dir = LibraryFiles.getFile("/test/rc");
		dir.mkdirs();
		String sch = new String(Files.readAllBytes(new File("src/main/assets/WeSpice/samples/start/Schematic.sys").toPath()));
		// Swapping the pulse for AC=1 and a 1 V, 1 kHz sine gives both analyses results with
		// closed forms.
		Files.write(new File(dir, "Schematic.sys").toPath(), sch.replace("=PULSE =0 =1 =0 =1U =1U =2M =4M", "AC=1 =SIN =0 =1 =1K =0 =0").getBytes());
		// Entries 3 and 4 are enabled; entry 3 is a decade sweep in SPICE order, 10 points per
		// decade from 10 Hz to 100 kHz.
		Files.write(new File(dir, "Analysis.sys").toPath(), ("{'analysis':[{},{},{},{'enable':true,'param':['DEC','10','10','100K']},"
				+ "{'enable':true,'param':['10U','10M','','10U','']}]}").replace('\'', '"').getBytes());
		activity.switchProject("/test/rc");
		activity.tabHost.setCurrentTab(1);
		Host.run(1000);
		AnalysisFragment analysis = (AnalysisFragment) activity.getFragmentManager().findFragmentByTag("tab");
		Host.simulate(analysis, 20000);
		activity.tabHost.setCurrentTab(2);
		Host.run(3000);
		ResultsFragment results = (ResultsFragment) activity.getFragmentManager().findFragmentByTag("tab");
		assertEquals("AC Analysis", results.plot.plotName);

		// V(OUT) magnitude from the List button, its phase from the Schematic button (wire OUT)
		results.getView().findViewById(R.id.results_var_add).performClick();
		activity.getFragmentManager().executePendingTransactions();
		AlertDialog list = (AlertDialog) ((ListPickDialog) activity.getFragmentManager().findFragmentByTag("listpick")).getDialog();
		// Position 2 yields V(OUT), taken as magnitude with ".M", as the assertion below expects.
		list.getListView().performItemClick(null, 2, 2);
		list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(1000);
		results.getView().findViewById(R.id.results_var_pick).performClick();
		activity.getFragmentManager().executePendingTransactions();
		SchematicPickDialog pick = (SchematicPickDialog) activity.getFragmentManager().findFragmentByTag("pick");
		pick.traceGroup.check(R.id.schpick_phase);
		// Schematic point 512, 96 is on the OUT wire, and the checked phase choice makes it
		// V(OUT).P.
		pick.onTap(512, 96);
		((AlertDialog) pick.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(1000);
		ResultsData.Plot plot = results.plot;
		assertEquals(Arrays.asList("FREQUENCY", "V(OUT).M", "V(OUT).P"), Arrays.asList(results.xVarButton.getText().toString(),
				results.varAdapter.getItem(0), results.varAdapter.getItem(1)));
		assertEquals(Arrays.asList("log", "deg"), Arrays.asList(results.graph.axes.get(0).label, results.graph.axes.get(1).label));
		double[] f = plot.getVector(plot.keys.get(0)).data;
		// With RC = 1 ms the transfer is 1/(1 + jωRC). At 1 kHz, ωRC ≈ 6.28, so the magnitude is
		// 1/√(1 + 39.5) ≈ 0.157 and the phase is −atan(6.28) ≈ −81°.
		for (int i = 0; i < f.length; i++) {   // 1 / (1 + j w RC), RC = 1 ms
			double wrc = 2 * Math.PI * f[i] * 1e-3;
			assertEquals(1 / Math.hypot(1, wrc), plot.getVector(plot.keys.get(1)).data[i], 1e-4);
			assertEquals(-Math.toDegrees(Math.atan(wrc)), plot.getVector(plot.keys.get(2)).data[i], 0.01);
		}
		// a taller view moves the lower axis down with it
		results.graph.layout(0, 0, 400, 300);
		results.graph.draw(new Canvas());
		results.graph.layout(0, 0, 400, 600);
		results.graph.draw(new Canvas());
		// After the height grows from 300 to 600, the lower axis offset must be 300 plus
		// BOTTOM_GUTTER.
		assertEquals(300 + ResultsView.BOTTOM_GUTTER, results.graph.axes.get(1).offset, 0);

		// transient: V(IN) d TIME, then (V(OUT) + I(V1)) * V(IN); then V(IN) i TIME
		results.plotSpinner.setSelection(1);
		Host.run(1000);
		// Hands over the five names the way the list dialog would, in the order the comment above
		// combines them.
		results.onListPicked(2, new ArrayList<>(Arrays.asList("V(IN)", "TIME", "V(OUT)", "I(V1)", "V(IN)")));
		Host.run(1000);
		plot = results.plot;
		double[] t = plot.variables.get(0).vectors[0].data, in = plot.variables.get(1).vectors[0].data;
		double[] out = plot.variables.get(2).vectors[0].data, cur = plot.variables.get(3).vectors[0].data;
		// As the checks below show, code 5 on item 1 gives a derivative, 1 on item 3 a sum and 3
		// on item 4 a product; code 6 later gives an integral.
		results.setArithmetic(1, 5);
		results.setArithmetic(3, 1);
		results.setArithmetic(4, 3);
		results.updateView();
		assertEquals("V(OUT) +", results.varAdapter.getItem(2));
		double w = 2 * Math.PI * 1e3;
		for (int i = 0; i < t.length - 1; i++) {
			double h = t[i + 1] - t[i];
			// The derivative of sin ωt is ω cos ωt, compared at each step's midpoint, where a
			// difference quotient is centred. With ω ≈ 6283, a tolerance of 2 is about 0.03 %.
			assertEquals(w * Math.cos(w * (t[i] + h / 2)), plot.getVector(plot.keys.get(1)).data[i], 2);
			assertEquals((out[i] + cur[i]) * in[i], plot.getVector(plot.keys.get(3)).data[i], 1e-12);
		}
		results.setArithmetic(1, 6);
		results.updateView();
		for (int i = 0; i < t.length; i++)
			assertEquals((1 - Math.cos(w * t[i])) / w, plot.getVector(plot.keys.get(1)).data[i], 1e-6);
	}
}
