/*
 * Loads an ASCII rawfile of simulation results from the saved-state directory and derives further
 * curves from it. load calls Plot.readHeader once per plot; each call parses one header and skips
 * that plot's value lines, so only headers are kept at first. Later, readValues reopens the file,
 * skips to its own plot and parses only the variables its keys ask for. An int key packs a
 * variable index with a vector slot, and these keys drive the spectrum threads (resolveSources,
 * computeSpectrum, which use the shared tStart, winSize, window, fftSize and noDc) and the
 * arithmetic chains in applyOperations.
 */
package eu.draveto.wespice;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Each ResultsData instance holds the plots of one file, named by fileName; readValues reads the
 * earlier entries of plots to find where its own plot starts.
 */
class ResultsData {

    static {
        // Runs once, when the class is initialised, so the native initFFT and runFFT are bound
        // before any instance can call them.
        System.loadLibrary("fftd");
    }

    /**
     * Indexed by Variable.kind (voltage, current, time, frequency, other). getUnit also uses kind
     * + 1 for the spectrum axis, so time maps to "Hz", and it uses the last entry for phase.
     */
    static final String[] units = { "V", "A", "s", "Hz", "", "", "deg" };

    static final String[] windowNames = {
      "Dirichlet (rectangular)",
      "Bartlett (triangular)",
      "Hann",
      "Hamming",
      "Blackman",
      "Nuttall",
      "Blackman-Nuttall",
      "Blackman-Harris",
      "Flat-top",
      "Gauss 5 sigma",
      "Keiser alpha=3"
    };

    static final String[] fftSizes = { "128", "256", "512", "1024", "2048", "4096", "16384", "65536" };

    /**
     * Position matches Waveform.opIndex and the cases in applyOperations: 1 adds, 2 subtracts, 3
     * multiplies, 4 divides, 5 differentiates, 6 integrates. getSuffix shows only the first
     * character, such as '+'.
     */
    static final String[] opNames = { " No Op", "+   Add", "-   Sub", "*   Mul", "/   Div", "d   Derivative", "i   Integral" };

    /**
     * Filled by load in file order, so the position in this list equals Plot.index.
     */
    ArrayList<Plot> plots = new ArrayList<Plot>(10);

    String fileName;

    /**
     * Start and length of the spectrum window, in the units of the first variable's data; winSize
     * also sets the spacing of the frequency bins.
     */
    double tStart = 0, winSize = 0;
    int window = 0;
    /**
     * Number of resampled points per transform; spectrum vectors hold fftSize / 2 bins.
     */
    int fftSize = 512;
    /**
     * When set, the spectrum threads flatten the leading bins, up to the first rising bin.
     */
    boolean noDc = true;

    class Waveform {
        double[] data;
        double    cursorValues[];
        double min, max;
        double    minStep;
        /**
         * Set by applyOperations to the key position where the operation chain containing this
         * vector starts; it is 0 outside a chain.
         */
        int  rank;
        int  colorIndex;
        /**
         * The vector slot of the same variable that a spectrum (slot 4) or operator result (slot
         * 7) is derived from.
         */
        int  sourceIndex;
        int  opIndex;
        boolean shown;
        boolean marked;
        boolean sweepRestarts;
        boolean computed;
        boolean logScale;
        boolean dB, split;
        String unit = "";

        Waveform (int size) {
            data = new double[size];
        }

        /**
         * Sets min and max over all points. minStep ends up as the smallest step between
         * neighbours, raised to at least 0.2 of the range per point: a range of 10 over 100 points
         * gives a floor of 0.02. An empty array throws on data[0].
         */
        void computeStats (boolean logScale) {
            computed = true;
            double first = data[0];
            min = first;
            max = first;
            // With a single point the loop does not run and the range is 0, so minStep stays at
            // Double.MAX_VALUE.
            minStep = Double.MAX_VALUE;
            int nPoints = data.length;
            for (int p = 1; p < nPoints; p++) {
                double x = data[p];
                // Set once any later sample equals the first one: on the x variable that marks a
                // restarting sweep, for which ResultsFragment offers the Multi curve view.
                if (x == first) sweepRestarts = true;
                if (x < min) min = x;
                if (x > max) max = x;
                double step = Math.abs(x - data[p - 1]);
                if (step < minStep) minStep = step;
            }
            double dV = (max - min) / nPoints * 0.2;
            if (minStep < dV) minStep = dV;
            setLogScale(logScale);
        }

        void setLogScale (boolean logScale) {
            // logScale only becomes true when a log scale is requested and min is above 1e-100,
            // which makes the data usable on a logarithmic scale; otherwise logScale is left
            // unchanged.
            if (fitsScale(logScale)) this.logScale = logScale;
        }

        /**
         * A linear request always fits; a log request fits only while min is above 1e-100.
         */
        boolean fitsScale (boolean logScale) {
            return !logScale || min > 1e-100;
        }
    }

    class Variable {
        String name;
        int kind;
        boolean needed;
        /**
         * Slots by key kind: 0 real or only values, 1 imaginary, 2 magnitude, 3 phase in degrees,
         * 4 spectrum, 7 operator result; unused slots stay null.
         */
        Waveform[] vectors = new Waveform[8];
        /**
         * Thread filling the spectrum in the background; awaitCompletion joins it and clears it.
         */
        Thread worker = null;

        /**
         * Builds a display name. A voltage "sub:out" becomes V(SUB:OUT) and then V(XSUB.OUT). A
         * current "v:sub:1#branch" loses #BRANCH and its leading V:, gets V after the colon to
         * give SUB:V1, and ends as I(XSUB.V1).
         */
        Variable (String rawName, String type) {
            String full = rawName.toUpperCase(Locale.US);

            if (type.equals("voltage") && !full.startsWith("V(")) full = "V(" + full + ")";

            if (type.equals("current") && full.endsWith("#BRANCH")) {
                String branch = full.replace("#BRANCH", "");
                branch = branch.replaceFirst("^V:", "");
                branch = branch.replaceFirst("(:)(.+)", "$1V$2");
                full = "I(" + branch + ")";
            }

            // Each colon-terminated run of characters that holds no '(' or ':' becomes X plus that
            // run plus a dot, so subcircuit paths read with dots.
            full = full.replaceAll("([^:(]+?):", "X$1.");

            name = full;
            if (type.equals("voltage")) kind = 0; else
            if (type.equals("current")) kind = 1; else
            if (type.equals("time")) kind = 2; else
            if (type.equals("frequency")) kind = 3; else
            kind = 4;
        }

        /**
         * vectors[4] must already exist with fftSize / 2 points; resolveSources(false) allocates
         * it. src is the plot's first variable, whose real data serves as the time axis.
         */
        void computeSpectrum (final Variable src) {
            // For the time variable the spectrum holds the frequency axis,
            // otherwise the spectrum of the source vector is computed in the background.
            final double data[] = vectors[4].data;

            if (kind == 2) {
                // Bin i of an fftSize-point transform over a record of length winSize lies at i /
                // winSize; only the first half of the bins are kept. initFFT must run before any
                // worker calls runFFT.
                for (int i = 0; i < fftSize / 2; i++)
                    data[i] = i / winSize;
                vectors[4].computeStats(false);
                initFFT(fftSize, window);
            } else {
                // The worker writes into vectors[4].data; only after awaitCompletion has joined it
                // may another thread rely on those values.
                worker = new Thread(new Runnable() {
                    public void run () {
                        // Resample the source onto a uniform time grid
                        double[] flat = new double[fftSize];
                        double[] t1 = src.vectors[0].data;
                        // The signal comes from the slot recorded in sourceIndex, such as the real
                        // part or the magnitude.
                        double[] y1 = vectors[vectors[4].sourceIndex].data;
                        double time = tStart;
                        // fftSize samples span the window size winSize from tStart, hence fftSize - 1
                        // intervals.
                        double tStep = winSize / (fftSize - 1);
                        // time only grows, so j never moves back and the whole pass is linear;
                        // this assumes t1 does not decrease.
                        int j = 0;
                        for (int i = 0; i < fftSize; i++) {
                            while (j < t1.length && time >= t1[j]) j++;
                            // Before the first sample the first value is held, and past the last
                            // sample the last value is held.
                            if (j == 0) {
                                flat[i] = y1[0];
                            } else if (j >= t1.length) {
                                flat[i] = y1[t1.length - 1];
                            } else if (t1[j] - t1[j-1] < 1e-20) {
                                // Intervals under 1e-20 would make the slope divide by almost
                                // zero, so the later sample is used as it is.
                                flat[i] = y1[j];
                            } else {
                                // Linear interpolation: with t1 {0, 1, 2}, y1 {0, 10, 20} and time
                                // 0.5, j stops at 1 and the result is 0 + 0.5 * 10 / 1 = 5.
                                flat[i] = y1[j-1] + (time - t1[j-1]) * (y1[j] - y1[j-1]) / (t1[j] - t1[j-1]);
                            }
                            time += tStep;
                        }

                        // The native transform writes its output into the spectrum vector's own
                        // array.
                        runFFT(flat, data);

                        if (noDc) {
                            // Flatten the leading bins up to the first rise
                            int i = 0;
                            // firstRise moves forward while the next bin is not larger. For {9, 5,
                            // 3, 4} it stops at 2, and bins 0 and 1 are set to 3, giving {3, 3, 3,
                            // 4}.
                            int firstRise = 0;
                            while (firstRise < data.length - 1 && !(data[firstRise+1] > data[firstRise])) firstRise++;
                            while (i < firstRise) data[i++] = data[firstRise];
                        }
                        // Keeps the log scale the spectrum already had, if its new minimum still
                        // allows it.
                        vectors[4].computeStats(vectors[4].logScale);
                    }
                });
                worker.start();
            }
        }

        /**
         * Derives magnitude and phase only for complex data, where slot 1 is filled; real-valued
         * variables get only their real stats.
         */
        void computeMagnitudePhase () {
            // A log scale is requested for variable kind 3 (frequency) or 5.
            vectors[0].computeStats(kind == 3 || kind == 5);
            if (vectors[1] != null) {
                int nPoints = vectors[0].data.length;
                vectors[2] = new Waveform(nPoints);
                vectors[3] = new Waveform(nPoints);
                for (int i = 0; i < nPoints; i++) {
                    double real = vectors[0].data[i];
                    double imag = vectors[1].data[i];
                    vectors[2].data[i] = Math.sqrt(real * real + imag * imag);
                    // atan2 gives the full range from -180 to 180 degrees, so real -1 with imag 0
                    // yields 180, not 0.
                    vectors[3].data[i] = Math.toDegrees(Math.atan2(imag, real));
                }
                vectors[1].computeStats(false);    // imag
                vectors[2].computeStats(true);     // mag
                vectors[3].computeStats(false);    // phase
            }
        }

        /**
         * If the wait is interrupted, it returns without waiting further and still forgets the
         * thread.
         */
        void awaitCompletion () {
            if (worker != null) try {
                worker.join();
            } catch (InterruptedException x) {
            }
            worker = null;
        }
    }

    class Plot {
        int index = 0;
        String title = "";
        String date = "";
        String plotName = "";
        int nVars = 0;
        int nPoints = 0;
        boolean complex = false;
        boolean shown = false;
        boolean marked = false;
        boolean modified = false;
        boolean multiCurve, asSpectrum, restoreVars;
        /**
         * NaN marks a cursor that has not been placed.
         */
        Double cursor0 = Double.NaN, cursor1 = Double.NaN;
        ArrayList<Variable> variables = new ArrayList<Variable>(100);
        /**
         * Displayed vectors as encoded keys, in order; applyOperations reads operation chains from
         * this order.
         */
        ArrayList<Integer> keys = new ArrayList<Integer>(100);
        /**
         * Keys whose variables readValues should load for a multi-point plot.
         */
        ArrayList<Integer> pendingKeys = new ArrayList<Integer>(100);

        /**
         * Evaluates operator chains from left to right, with no precedence: keys [A with Sub, B
         * with Mul, C] give (A - B) * C. The result goes into the first operator entry's slot 7
         * data. A non-operator entry ends the chain and triggers computeStats on the result.
         */
        void applyOperations () {
            // Reset the depth markers
            for (int key: keys) getVector(key).rank = 0;

            // Target of the operation chain being evaluated, null outside a chain
            Waveform target = null;

            double[] m = null;
            double[] n = null;

            int op = 0;
            int depth = 0;

            int q = 0;
            for (int key: keys) {
                // (key) is index * 8 + kind.
                Waveform vect  = getVector(key);
                vect.unit = getUnit(key, 0);
                // A spectrum key is replaced by its source slot, so the arithmetic always works on
                // time-domain data.
                int actualKey = (getKind(key) == 4) ?
                    encodeKey(getIndex(key), getVector(key).sourceIndex) : key;
                Variable refVar  = getVariable(actualKey);
                Waveform refVect = getVector(actualKey);

                if (target == null) {
                    // An operator entry starts a new chain
                    if (getKind(actualKey) == 7) {
                        // The result array is the slot 7 vector's own array, overwritten in place.
                        // Each operand array must be at least as long as it.
                        target = vect;
                        depth = q;

                        // Start the chain with a copy of the source data
                        m = refVect.data;

                        op = refVect.opIndex;

                        n = refVar.vectors[refVect.sourceIndex].data;
                        System.arraycopy(n, 0, m, 0, m.length);
                    }
                } else {

                    // Later members of the chain are tagged with the chain's start position.
                    vect.rank = depth;
                    // Only add and subtract keep a unit, and only while every operand's unit
                    // matches the result's.
                    if (op > 2 || !target.unit.equals(getUnit(key, 0)))
                        target.unit = "";

                    if (getKind(actualKey) == 7) {

                        // Get the other array
                        n = refVar.vectors[refVect.sourceIndex].data;

                    } else {
                    // An operator entry contributes its source data rather than its own slot 7
                    // array.
                    n = refVect.data;
                    }

                    // Op 0 (No Op) matches no case and leaves the running result unchanged.
                    switch (op) {
                        case 1:
                            for (int i = 0; i < m.length; i++) m[i] += n[i];
                            break;
                        case 2:
                            for (int i = 0; i < m.length; i++) m[i] -= n[i];
                            break;
                        case 3:
                            for (int i = 0; i < m.length; i++) m[i] *= n[i];
                            break;
                        case 4:
                            for (int i = 0; i < m.length; i++) m[i] /= n[i];
                            break;
                        case 5:
                            // Forward difference against the operand as the x axis: m {0, 1, 4}
                            // over n {0, 1, 2} gives {1, 3, 3}. The last point copies its
                            // neighbour, and m[i + 1] is read before it is overwritten.
                            for (int i = 0; i < m.length - 1; i++) {
                                double y0 = m[i];
                                m[i] = (m[i + 1] - y0) / (n[i + 1] - n[i]);
                            }
                            m[m.length - 1] = m[m.length - 2];
                            break;
                        case 6:
                            double sum = 0;
                            // Running trapezoid sum, with y0 keeping the value being replaced: m
                            // {0, 2, 4} over n {0, 1, 2} gives {0, 1, 4}.
                            for (int i = 0; i < m.length - 1; i++) {
                                double y0 = m[i];
                                m[i] = sum;
                                sum += (m[i + 1] + y0) * 0.5 * (n[i + 1] - n[i]);
                            }
                            m[m.length - 1] = sum;
                            break;
                    }

                    // An operator entry passes its own opIndex on to the next operand, which
                    // continues the chain.
                    if (getKind(actualKey) == 7) {
                        op = refVect.opIndex;
                    } else {
                        // End of the chain
                        target.computeStats(target.logScale);
                        target = null;
                    }
                }
                q++;
            }
        }

        // Returns true if a plot was read
        boolean readHeader (BufferedReader reader, int index) {
            // Parses one header and leaves the reader just past this plot's value lines, ready for
            // the next plot's header. Running out of lines surfaces as an EOFException from
            // readLineOrFail and ends in the catch.
            this.index = index;
            boolean dataFound = false;
            String line = "";
            try {
                while (true) {
                    line = readLineOrFail(reader);

                    if (dataFound) {
                        // A variable line starts with whitespace, so split yields an empty first
                        // field: for a line of tab, 0, tab, time, tab, time, fields[2] is the name
                        // and fields[3] is the type.
                        String[] fields = line.split("[ \t]+");
                        variables.add(new Variable(fields[2], fields[3]));
                        if (variables.size() >= nVars) dataFound = false;
                        continue;
                    }

                    if (line.startsWith("Title:")) {
                        // The text starts two characters after the colon, skipping ": ".
                        title = line.substring(line.indexOf(':') + 2);
                    } else if (line.startsWith("Date:")) {
                        date = line.substring(line.indexOf(':') + 2);
                    } else if (line.startsWith("Plotname:")) {
                        plotName = line.substring(line.indexOf(':') + 2);
                    } else if (line.startsWith("Flags:")) {
                        complex = line.contains("complex");
                        if (line.contains("unpadded")) { LogPanel.warn("Results", LibraryFiles.getCurrentDirPath() + '/' + fileName + ": Unpadded rawfile not supported"); return false; }
                    } else if (line.startsWith("No. Variables:")) {
                        // Every non-digit is stripped, so "No. Variables: 3" parses as 3.
                        nVars = Integer.parseInt(line.replaceAll("[^0-9]", ""));
                    } else if (line.startsWith("No. Points:")) {
                        nPoints = Integer.parseInt(line.replaceAll("[^0-9]", ""));
                    } else if (line.startsWith("Variables:")) {
                        dataFound = true;
                    } else if (line.startsWith("Binary:")) {
                        LogPanel.warn("Results", LibraryFiles.getCurrentDirPath() + '/' + fileName + ": Binary rawfile not supported"); return false; 
                    } else if (line.startsWith("Values:")) {
                        if (nVars < 2)  { LogPanel.warn("RawFile", LibraryFiles.getCurrentDirPath() + '/' + fileName + ": No variables"); return false; }

                        if (nPoints == 0) {
                            // With no point count, the remaining lines are counted: 30 lines and 3
                            // variables give 10 points.
                            nPoints = skipLines(reader, Integer.MAX_VALUE) / nVars;
                            if (nPoints == 0) { LogPanel.warn("RawFile", LibraryFiles.getCurrentDirPath() + '/' + fileName + ": No points"); return false; }
                        } else {
                            // Each point takes exactly nVars lines, one per variable, for both
                            // real and complex data.
                            skipLines(reader, nVars * nPoints);
                        }

                        return true;
                    }
                }

            } catch (Exception x) {
                // A header that breaks off after its title is reported as bad; a clean end of
                // file, with no title read yet, stays silent.
                if (title.length() > 0) {
                    LogPanel.debug("Rawfile", "Title: " + title);
                    LogPanel.debug("RawFile", "Date: " + date);
                    LogPanel.debug("RawFile", "Name: " + plotName);
                    LogPanel.debug("RawFile", "Flags:" + (complex ? " complex" : ""));
                    LogPanel.debug("RawFile", "NVars=" + nVars + "  NPoints=" + nPoints);
                    LogPanel.warn("Results", LibraryFiles.getCurrentDirPath() + '/' + fileName + ": Bad rawfile");
                }
            }
            return false;
        }

        // Reads the values of the variables that are not loaded yet: all of them
        // for a single-point plot, otherwise only the pending ones.
        void readValues() {
            // Splits on runs of spaces, tabs or commas, so "0\t1.0,2.0" gives index 0, real 1.0
            // and imaginary 2.0.
            Pattern regex = Pattern.compile("[ \t,]+");
            boolean found = false;
            String line;
            String[] fields;

            // A single-point plot loads all of its variables at once.
            if (nPoints == 1) {
                for (Variable v: variables) {
                    if (v.vectors[0] == null) {
                        found = true;
                        v.needed = true;
                        v.vectors[0] = new Waveform(nPoints);
                        if (complex) {
                            v.vectors[1] = new Waveform(nPoints);
                        }
                    }
                }
            } else {
                // needed is cleared first so that only variables reached through pendingKeys and
                // not yet loaded are parsed. A variable already loaded is not reloaded.
                for (Variable v: variables) {
                    v.needed = false;
                }
                for (int key: pendingKeys) {
                    Variable v = getVariable(key);
                    if (v.vectors[0] == null) {
                        found = true;
                        v.needed = true;
                        v.vectors[0] = new Waveform(nPoints);
                        if (complex) {
                            v.vectors[1] = new Waveform(nPoints);
                        }
                    }
                }
            }

            // Nothing new to load, so the file is not opened.
            if (!found) return;

            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(LibraryFiles.getSavedStatePath(fileName)));
                // Earlier plots are skipped by their header counts, which is why they must already
                // be in plots.
                for (int p = 0; p < index; p++) {
                    do {
                        line = readLineOrFail(reader);
                    } while (!line.startsWith("Values:"));
                    Plot oldPlot = plots.get(p);
                    skipLines(reader, oldPlot.nVars * oldPlot.nPoints);
                }

                do {
                    line = readLineOrFail(reader);
                } while (!line.startsWith("Values:"));

                // Lines of variables that are not needed are still read, so that the position
                // stays in step with the point index.
                for (int p = 0; p < nPoints; p++) {
                    line = reader.readLine();
                    if (line == null) throw new EOFException();

                    Variable v = variables.get(0);
                    if (v.needed) {
                        // The first line of each point also holds the point index in fields[0].
                        fields = regex.split(line.trim());
                        v.vectors[0].data[p] = Double.parseDouble(fields[1]);
                        if (complex) v.vectors[1].data[p] = Double.parseDouble(fields[2]);
                    }

                    int numVariables = variables.size();
                    if (complex) {
                        for (int i = 1; i < numVariables; i++) {
                            line = reader.readLine();
                            if (line == null) throw new EOFException();

                            v = variables.get(i);
                            if (v.needed) {
                                fields = regex.split(line.trim());
                                v.vectors[0].data[p] = Double.parseDouble(fields[0]);
                                v.vectors[1].data[p] = Double.parseDouble(fields[1]);
                            }
                        }
                    } else {
                        for (int i = 1; i < numVariables; i++) {
                            line = reader.readLine();
                            if (line == null) throw new EOFException();

                            v = variables.get(i);
                            if (v.needed)
                                v.vectors[0].data[p] = Double.parseDouble(line);
                        }
                    }
                }
            } catch (Exception x) {
                // In case the allocated vectors are unusable after truncated file,
                // de-allocate them.
                if (nPoints == 1) {
                    // Needed vectors may be partly filled after a failure, so they are dropped,
                    // which lets a later call try loading them again.
                    for (Variable v: variables) {
                        if (v.needed) {
                            v.needed = false;
                            v.vectors[0] = null;
                            v.vectors[1] = null;
                        }
                    }
                } else {
                    // The loop runs backwards so that remove(q) does not shift the entries still
                    // to be visited.
                    for (int q = pendingKeys.size() - 1; q >= 0; q--) {
                        int key = pendingKeys.get(q);
                        Variable v = variables.get(getIndex(key));
                        if (v.needed) {
                            pendingKeys.remove(q);
                            v.needed = false;
                            v.vectors[0] = null;
                            v.vectors[1] = null;
                        }
                    }
                }
                LogPanel.warn("Results", LibraryFiles.getCurrentDirPath() + '/' + fileName + ": Variables read failed");
            } finally {
                if (reader != null) try {
                    reader.close();
                } catch (IOException x) {
                }
            }

            // Only variables that are still marked needed, which means they loaded completely, get
            // their stats and derived vectors.
            for (Variable v: variables) {
                if (v.needed) {
                    v.computeMagnitudePhase();
                }
            }
        }

        /**
         * Turns end of input into an EOFException, so callers can stop their loops by catching it.
         */
        String readLineOrFail (BufferedReader reader) throws IOException {
            String line = reader.readLine();
            if (line == null) throw new EOFException();
            return line;
        }

        void resolveSources(boolean waitForCompletion) {
            // Expects keys already reduced by resolveSources(false), so each variable gets one
            // spectrum thread.
            if (waitForCompletion) {
                // Start the spectra, then wait for them
                for (int key: keys) getVariable(key).computeSpectrum(variables.get(0));
                for (int key: keys) getVariable(key).awaitCompletion();
            } else {
                // Reduce the keys to one spectrum key per variable
                ArrayList<Integer> reducedKeys = new ArrayList<Integer>(100);
                // Keys [enc(2,0), enc(2,2), enc(3,0)] become [enc(2,4), enc(3,4)], and variable
                // 2's spectrum is taken from slot 0, because that key came first.
                for (int key: keys) {
                    int v = encodeKey(getIndex(key), 4);
                    if (!reducedKeys.contains(v)) {
                        // The spectrum array is reallocated whenever fftSize has changed since it
                        // was last used.
                        if (getVariable(key).vectors[4] == null)
                            getVariable(key).vectors[4] = new Waveform(fftSize / 2);
                        else if (getVariable(key).vectors[4].data.length != fftSize / 2)
                            getVariable(key).vectors[4].data = new double[fftSize / 2];
                        // Remember which vector the spectrum is computed from
                        if (getKind(key) != 4) {
                            getVariable(key).vectors[4].sourceIndex = getKind(key);
                        }
                        reducedKeys.add(v);
                    }
                }
                // From here on, keys refer to spectra; remapKeys maps them back.
                keys = reducedKeys;
            }
        }

        // Map list to the final vector
        void remapKeys () {
            // Maps each spectrum key back to its source slot, so enc(2,4) with sourceIndex 2
            // becomes enc(2,2), and frees the spectrum. A missing spectrum maps to slot 0.
            ArrayList<Integer> reducedKeys = new ArrayList<Integer>(100);
            for (int key: keys) {
                // Map pos to the final vector being operated on
                int k1 = encodeKey(getIndex(key), getKind(key) == 4 ?
                    (getVector(key) != null ? getVector(key).sourceIndex : 0) :
                    getKind(key));

                reducedKeys.add(k1);

                // Drop the spectrum
                getVariable(key).vectors[4] = null;
            }
            keys = reducedKeys;
        }

        /**
         * The time variable's spectrum slot holds the frequency axis, so it gets a fixed name; any
         * other key gets its name plus a suffix, such as V(OUT).M for a magnitude.
         */
        String getName(int key) {
            return (getVariable(key).kind == 2 && getKind(key) == 4) ?
                "SPECTRUM" :
                getVariable(key).name + getSuffix(key, 0);
        }

        /**
         * watchdog stops the recursion through sourceIndex after three levels, which matters if a
         * source points back to slot 4 or 7.
         */
        String getSuffix(int key, int watchdog) {

            if (watchdog > 2) {
                LogPanel.error("Results", "Watchdog: suffix");
                return "";
            } else switch (getKind(key)) {
                case 0:
                    // Key 0, the first variable's real part, never gets ".R".
                    return complex && key != 0 ? ".R" : "";
                case 1:
                    return ".I";
                case 2:
                    return ".M";
                case 3:
                    return ".P";
                case 4:
                    return getSuffix(encodeKey(getIndex(key), getVector(key).sourceIndex), watchdog + 1);
                case 7:
                    // An operator entry shows its source's suffix followed by its operator symbol,
                    // such as ".M +" for Add on a magnitude.
                    return getSuffix(encodeKey(getIndex(key), getVector(key).sourceIndex), watchdog + 1) +
                        ' ' + opNames[getVector(key).opIndex].charAt(0);
                default:
                    return "";
            }
        }

        String getUnit(int key, int watchdog) {
            if (watchdog > 2) {
                LogPanel.error("Results", "Watchdog: unit");
                return "";
            } else if (getKind(key) == 3) {
                return units[units.length - 1];    // Phase, special unit
            } else if (key == encodeKey(0, 4)) {
                // Only key 4, the spectrum of variable 0, is the frequency axis. For a time
                // variable, index 2 + 1 gives "Hz".
                return units[getVariable(key).kind + 1];   // Spectrum axis: unit following the variable's unit
            } else if (getKind(key) == 7) {
                return getUnit(encodeKey(getIndex(key), getVector(key).sourceIndex), watchdog + 1);
            } else if (getKind(key) == 4) {
                return getUnit(encodeKey(getIndex(key), getVector(key).sourceIndex), watchdog + 1);
            } else {
                // Real, imaginary and magnitude slots all take the variable's own unit.
                return units[getVariable(key).kind];
            }
        }

        /**
         * Returns how many lines were actually read, which is fewer than maxSkip at end of input.
         * A read error also just ends the count.
         */
        int skipLines (BufferedReader reader, int maxSkip) {
            int i = 0;
            try {
                for (i = 0; i < maxSkip; i++) {
                    if (reader.readLine() == null) break;
                }
            } catch (Exception x) {
            }
            return i;
        }

        /**
         * Returns null for a slot that has not been loaded or derived.
         */
        Waveform getVector(int key) {
            return variables.get(getIndex(key)).vectors[getKind(key)];
        }

        Variable getVariable(int key) {
            return variables.get(getIndex(key));
        }


    }

    /**
     * kind must be in 0..7, or it would spill into the index bits. encodeKey(5, 2) = 42, which
     * getIndex and getKind split back into 5 and 2.
     */
    static int encodeKey(int index, int kind) {
        return (index << 3) | kind;
    }

    static int getKind(int key) {
        return key & 7;
    }

    static int getIndex(int key) {
        return key >> 3;
    }


    public native void initFFT (int n, int window);
    public native void runFFT (double[] data, double[] result);

    // Returns true on success
    boolean load(String name) {

        // Appends to plots without clearing it. fileName is set first because readHeader's
        // warnings and readValues both use it.
        BufferedReader reader = null;
        fileName = name;
        boolean dataAreOK = true;
        try {
            reader = new BufferedReader(new FileReader(LibraryFiles.getSavedStatePath(fileName)));
            // Each pass reads one plot's header. The loop ends at the first header that fails,
            // including the clean end of file.
            for (int p = 0; ;p++) {
                Plot plot = new Plot();
                boolean didReadDataSet = plot.readHeader(reader, p);
                // A failed read still counts as success when at least one plot was read and the
                // failing header had no title, meaning the file simply ended.
                if (didReadDataSet)
                    plots.add(plot);
                else
                    dataAreOK = !plots.isEmpty() && plot.title.length() == 0;
                if (!didReadDataSet) break;
            }
        } catch (Exception x) {
            LogPanel.warn("Results", LibraryFiles.getCurrentDirPath() + '/' + fileName + ": Read failed");
            dataAreOK = false;
        } finally {
            if (reader != null) try {
                reader.close();
            } catch (IOException x) { }
        }

        // False also for an empty file, or for a plot refused after its title, such as a binary
        // one; earlier plots stay in the list.
        return dataAreOK;
    }

}
