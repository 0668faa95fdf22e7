/*
 * Builds a ResultsData plot by hand: a 50 kHz sine sampled every 0.5 µs for 1 ms. For each window
 * and for sizes 512 and 1024, it checks that resolveSources produces a spectrum peaking at 50 kHz.
 * The spectrum lands in vector 4 of out, and its frequency axis in vector 4 of time.
 */
package eu.draveto.wespice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultsFftTest {
	@Test
	public void sinePeaksAtItsFrequencyForEachWindowAndSize() {
		ResultsData r = new ResultsData();
		ResultsData.Plot plot = r.new Plot();
		ResultsData.Variable time = r.new Variable("time", "time");
		ResultsData.Variable out = r.new Variable("out", "voltage");
		time.vectors[0] = r.new Waveform(2001);
		out.vectors[0] = r.new Waveform(2001);
		// 2001 points at 0.5 µs span 0 to 1 ms, matching winSize, and hold exactly 50 periods.
		for (int i = 0; i < 2001; i++) {   // 50 kHz over 1 ms
			time.vectors[0].data[i] = i * 0.5e-6;
			out.vectors[0].data[i] = Math.sin(2 * Math.PI * 50e3 * i * 0.5e-6);
		}
		plot.variables.add(time);
		plot.variables.add(out);
		plot.keys.add(ResultsData.encodeKey(0, 0));
		plot.keys.add(ResultsData.encodeKey(1, 0));
		r.winSize = 1e-3;
		for (int size : new int[]{ 512, 1024 })   // as FftDialog and ResultsFragment.onFftSet change it
			for (int w = 0; w < ResultsData.windowNames.length; w++) {
				r.fftSize = size;
				r.window = w;
				// Resolved with false and then true after fftSize and window are set, so the
				// spectrum reflects the new settings.
				plot.resolveSources(false);
				plot.resolveSources(true);
				double[] spectrum = out.vectors[4].data;
				int peak = 1;
				for (int k = 1; k < spectrum.length; k++)
					if (spectrum[k] > spectrum[peak]) peak = k;
				// An FFT of size N keeps N/2 bins: 256 for 512, 512 for 1024.
				assertEquals(size / 2, spectrum.length);
				assertEquals(50e3, time.vectors[4].data[peak], 1);
			}
	}

	@Test
	public void subcircuitNodeNameKeepsItsWrapper() {
		// "a:b" becomes V(XA.B): the colon turns into a dot, X goes in front, and the name is
		// upper-cased.
		assertEquals("V(XA.B)", new ResultsData().new Variable("a:b", "voltage").name);
	}
}
