/*
 * Hosts the screen where SPICE analyses are enabled and given parameters, keeps those settings in
 * Analysis.sys, and drives an external simulation service. Settings are loaded in onCreateView,
 * pulled back from the views by readParams, and written by saveAnalysis on stop and before each
 * build. A build runs BuildTask off the UI thread: it merges the schematic netlist, an optional
 * include file and the lines from buildNetlist into Spice.sim, and may then start the service.
 * Commands go to SpiceService through intents that carry PendingIntents, and status codes come
 * back through onResult, where a spiceCode of 1000000 or more means a run is in progress.
 */
package eu.draveto.wespice;

import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import eu.draveto.wespicedemo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Analysis config and SPICE output view.
 *
 */
public class AnalysisFragment extends Fragment
        implements View.OnClickListener, ConfirmDialog.ConfirmListener,
        SpiceResult.ResultListener, ParamDialog.ParamListener {
    /**
     * Sweep modes offered in the parameter-column spinners; saveAnalysis does not count the first
     * entry, DEC, as an edit.
     */
    static final String[] DECOCT_MODES =  { "DEC", "OCT", "LIN" };
    /**
     * Labels of the raw output spinner; the selected position is kept in rawFormat and sent to the
     * service as the raw extra.
     */
    static final String[] RAW_FORMATS =  { "NONE", "COMPACT", "ACCURATE" };
    /**
     * Progress of the running simulation as a fraction, reset to 0 when a non-running code
     * arrives; it is static, so it outlives this fragment instance.
     */
    static float progressFraction = 0.0f;
    /**
     * Menu action view that is redrawn after each status change; it stays null until
     * onCreateOptionsMenu has run.
     */
    SpiceLoad spiceLoad;
    /**
     * The build in progress, or null; starting a new build cancels the previous one.
     */
    BuildTask runTask;
    /**
     * Both are created in onCreateView and handed to the service with each command: one reopens
     * this activity, the other broadcasts to SpiceResult.
     */
    PendingIntent resultIntent, notifyIntent;
    ProgressBar progressBar;
    TextView statusText;
    LinearLayout buttonLayout;
    TableLayout analysisTable;
    TextView fileText;
    Button fileButton;
    Button tempButton;
    /** 0=Done, 1000000+=Running, other values are error codes */
    int spiceCode = 0;
    /**
     * Directory path of the circuit last started; it is used in the status text and log lines and
     * is persisted across stops.
     */
    String circuitName = "";
    /**
     * Start time in milliseconds of the running simulation; 0 means no run is being timed, which
     * keeps the elapsed time from being logged more than once.
     */
    long startTime = 0;
    /** raw output format, index into RAW_FORMATS */
    int rawFormat = 1;
    /** capture mode sent to the service: 0=disabled, 1=assets copied, 2=otherwise */
    int captureMode = 2;
    /** errors during simulation build */
    boolean hasErrors = false;
    /**
     * Per-analysis enable flags, indexed by AnalysisType ordinal; the enum has eight values, so
     * only the first eight slots are used.
     */
    boolean[] enabled = new boolean[10];
    /**
     * Parameter strings per analysis, indexed by ordinal and then by parameter position;
     * loadAnalysis sizes each row to paramNames and fills it with empty strings, which mean unset.
     */
    String[][] paramValues = new String[10][];

    /**
     * Corner arrays are indexed by Corner ordinal and shown in the corners dialog; cornerFiles is
     * also passed to toNetlist.
     */
    String[] cornerNames = new String[DeviceDef.Corner.values().length];
    String[] cornerValues = new String[DeviceDef.Corner.values().length];
    String[] cornerFiles = new String[DeviceDef.Corner.values().length];

    /**
     * Option arrays are indexed by Option ordinal; index 0 is TEMP, which the temperature button
     * reads.
     */
    String[] optionLabels = new String[Option.values().length];
    String[] optionDescriptions = new String[Option.values().length];
    String[] optionValues = new String[Option.values().length];

    /**
     * Its lines are included when a file of this name exists under the saved-state path; they are
     * read from the current directory.
     */
    String includeFile = "Spice.cmd";

    /** netlist building task */
    class BuildTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * True when the build should start the simulation afterwards (the play item), false when
         * it only writes the input (the save item).
         */
        boolean saveOnFinish;

        /** writes schematic netlist, include file and analysis lines to Spice.sim */
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Capture mode starts at 2 when library files are enabled and at 0 otherwise; it drops
            // to 1 when a saved Schematic.sys also exists as an asset, which is then copied.
            captureMode = LibraryFiles.enabled ? 2 : 0;
            if(captureMode > 0 && (new File(LibraryFiles.getSavedStatePath("Schematic.sys"))).isFile()
                    && LibraryFiles.assetExists("Schematic.sys")) {
                LibraryFiles.copyAssetTo("Schematic.sys");
                captureMode = 1;
            }
            Circuit lSchematic = new Circuit(LibraryFiles.getCurrentDirPath(), false, false);
            // The schematic is converted using the current corner file choices.
            ArrayList<String> lNetlist = lSchematic.toNetlist(cornerFiles);
            // The include file can set captureMode again, to 1 if it has an asset to copy and to 2
            // if not, which overrides the value chosen for Schematic.sys.
            if (new File(LibraryFiles.getSavedStatePath(includeFile)).isFile()) {
                if (LibraryFiles.enabled) {
                    if (LibraryFiles.assetExists(includeFile)) {
                        LibraryFiles.copyAssetTo(includeFile);
                        captureMode = 1;
                    } else {
                        captureMode = 2;
                    }
                }
                // A blank line and a comment holding the include path separate the included lines
                // from the schematic netlist.
                lNetlist.add("");
                lNetlist.add("*  " + LibraryFiles.getCurrentDirPath() + "/" + includeFile);
                lNetlist.addAll(LibraryFiles.readNetlist(LibraryFiles.getCurrentDirPath() + "/" + includeFile, false));
            }
            lNetlist.add("");
            // buildNetlist also sets hasErrors, which onPostExecute checks after this method
            // returns.
            lNetlist.addAll(buildNetlist());
            // Spice.sim is written even when errors were found, with ? placeholders where values
            // are missing.
            LibraryFiles.writeLines(LibraryFiles.getCurrentDirPath() + "/Spice.sim", lNetlist);
            // Returns the schematic's netlistFailed flag, which onPostExecute treats as an error result.
            return lSchematic.netlistFailed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A schematic netlist failure or a missing analysis parameter each blocks the start.
            if (result || hasErrors) {
                Toast.makeText(getActivity(), "Errors - see log", Toast.LENGTH_LONG).show();
                if (Prefs.playSounds) LibraryFiles.playSound(LibraryFiles.errorSound);
            } else {
                if (saveOnFinish) {
                    // startTime and circuitName are set before the command is sent, so the
                    // finishing branch of onResult can log the duration for this circuit.
                    startTime = System.currentTimeMillis();
                    circuitName = LibraryFiles.getCurrentDirPath();
                    if(Prefs.playSounds) LibraryFiles.playSound(LibraryFiles.startSound);
                    // Here the ckt extra is the saved-state path of Spice rather than a command
                    // word such as STOP.
                    sendSpiceCommand(LibraryFiles.getSavedStatePath("Spice"));
                    // Switching to the running code at once shows the stop item and a 0% status
                    // before the service reports; onResult ignores the call if that code is
                    // already set.
                    onResult(1000000);
                    LogPanel.info("Spice", circuitName + ": Simulation started");
                    getActivity().invalidateOptionsMenu();    //onPrepareOptionsMenu
                } else {
                    LogPanel.info("Spice", LibraryFiles.getCurrentDirPath() + ": Input built OK");
                }
            }
            // Hides the busy indicator shown by startSimulation, whatever the outcome.
            LibraryFiles.activity.setRoundVisible(false);
            runTask = null;
        }
    }
    /** parameter table rows per analysis */
    TableRow[] paramRows = new TableRow[10];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogPanel.debug("Analysis", "Start");
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View lRet = inflater.inflate(R.layout.layout_analysis, container, false);
        // The status of the last simulation is restored from the root JSON written in onStop, so a
        // fragment recreated during a run still shows it as running.
        JSONObject lSpice = LibraryFiles.getRootJson("Analysis");
        spiceCode = lSpice.optInt("spiceCode", 0);
        circuitName = lSpice.optString("spiceCircuit", "");
        startTime = lSpice.optLong("startTime", 0);
        // loadAnalysis must run before the views below are filled from its arrays.
        loadAnalysis();
        Intent lIntent = new Intent(getActivity(), getActivity().getClass());
        // From API level S on, a PendingIntent needs an explicit mutability flag; older levels get
        // no flags.
        int lImmut = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
        notifyIntent = PendingIntent.getActivity(getActivity(), 0, lIntent, lImmut);
        Intent lResLis = new Intent(getActivity(), SpiceResult.class);
        resultIntent = PendingIntent.getBroadcast(getActivity(), 0, lResLis, lImmut);

        Spinner lRawSpinner = lRet.findViewById(R.id.analysis_raw);
        ArrayAdapter lRawAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_1_spinner, RAW_FORMATS);
        lRawAdapter.setDropDownViewResource(R.layout.list_1_spinner);
        lRawSpinner.setAdapter(lRawAdapter);
        // rawFormat comes from Analysis.sys and defaults to 1 (COMPACT).
        lRawSpinner.setSelection(rawFormat);
        lRawSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                rawFormat = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        tempButton = lRet.findViewById(R.id.analysis_temp);
        tempButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 1 is shared with the options dialog, so after either one onApply
                // restores defaults and refreshes this label; only the TEMP label is passed here.
                ParamDialog.showParamDialog(getActivity(), AnalysisFragment.this, 1,"Simulation temperature",
                        new String[]{optionLabels[0]}, optionDescriptions, optionValues);
            }
        });
        updateTempLabel();
        progressBar = lRet.findViewById(R.id.spice_progress);
        statusText = lRet.findViewById(R.id.spice_text);
        buttonLayout = lRet.findViewById(R.id.analysis_buttons);
        analysisTable = lRet.findViewById(R.id.analysis_table);
        // Wires one toggle per analysis. Enum order matters here, because SWEEP takes its toggle
        // from the DC row, which is assigned one step earlier.
        for (AnalysisType p : AnalysisType.values()) {
            ToggleButton lButt = null;
            if (p.buttonIndex >= 0) {
                // NOISE and NOISE2 share button index 5, so the same toggle is set up twice and
                // ends with the checked state, tag 7 and listener of NOISE2.
                lButt = (ToggleButton) buttonLayout.getChildAt(p.buttonIndex);
            } else {
                // The SWEEP toggle is column 5 of the previous analysis row, which is the DC row.
                lButt = (ToggleButton) paramRows[p.ordinal() - 1].getChildAt(5);
            }
            lButt.setChecked(enabled[p.ordinal()]);
            lButt.setTag(p.ordinal());
            lButt.setOnClickListener(this);
            if (p.rowIndex >= 0) {
                paramRows[p.ordinal()] = (TableRow) analysisTable.getChildAt(p.rowIndex);
                // The SWEEP row is shown only when DC is also enabled, since the sweep is appended
                // to the DC line.
                if (p.ordinal() == 2)
                    paramRows[p.ordinal()].setVisibility(enabled[p.ordinal()] && enabled[p.ordinal() - 1] ? View.VISIBLE : View.GONE);
                else
                    paramRows[p.ordinal()].setVisibility(enabled[p.ordinal()] ? View.VISIBLE : View.GONE);
                // A parameter column may hold a label, an edit field, a pick button, a sweep-mode
                // spinner or a toggle; the null checks skip whatever the column lacks.
                for (int r = 0; r < p.paramIndices.length; r++) {
                    View aRow = paramRows[p.ordinal()].getChildAt(p.paramIndices[r]);
                    TextView aLabel = aRow.findViewById(R.id.analysis_param_name);
                    if (aLabel != null) aLabel.setText(p.paramNames[r]);
                    EditText aEntry = aRow.findViewById(R.id.analysis_param_edit);
                    if (aEntry != null) {
                        aEntry.setText(paramValues[p.ordinal()][r]);
                        aEntry.setFilters(Prefs.singleLineFilter);
                    }
                    ImageButton aRef = aRow.findViewById(R.id.analysis_param_pick);
                    if (aRef != null) {
                        // A tag of 100 plus the ordinal lets onClick tell pick buttons apart from
                        // analysis toggles, whose tags are plain ordinals.
                        aRef.setTag(p.ordinal() + 100);
                        aRef.setOnClickListener(this);
                    }
                    Spinner aDeco = aRow.findViewById(R.id.analysis_decoctlin);
                    if (aDeco != null) {
                        ArrayAdapter aAdapt = new ArrayAdapter<String>(getActivity(), R.layout.list_1_spinner, DECOCT_MODES);
                        aAdapt.setDropDownViewResource(R.layout.list_1_spinner);
                        aDeco.setAdapter(aAdapt);
                        // A value not found in DECOCT_MODES, such as the empty default, gives -1
                        // and leaves the spinner on its first entry.
                        int lIndex = Arrays.asList(DECOCT_MODES).indexOf(paramValues[p.ordinal()][r]);
                        if (lIndex >= 0) aDeco.setSelection(lIndex);
                    }
                    ToggleButton aTog = aRow.findViewById(R.id.analysis_param_button);
                    // A toggle column is on when its stored value is non-empty; readParams stores
                    // the toggle's on-text or an empty string.
                    if (aTog != null) aTog.setChecked(paramValues[p.ordinal()][r].length() > 0);
                }
            }
        }
        LibraryFiles.closeHelper();
        LogPanel.debug("Analysis", "View");
        return lRet;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling a pending build keeps onPostExecute from running against a destroyed
        // fragment.
        if (runTask != null) runTask.cancel(true);
        LogPanel.debug("Analysis", "End");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_analysis, menu);
        // The include chooser lives in the action view of the file item; fileButton must exist
        // before onPrepareOptionsMenu sets its text.
        View lFileLlay = menu.findItem(R.id.res_item_file).getActionView();
        fileText = lFileLlay.findViewById(R.id.text_file);
        fileText.setText(R.string.item_include);
        spiceLoad = (SpiceLoad)menu.findItem(R.id.item_spice).getActionView()
                .findViewById(R.id.button_spice);
        fileButton = lFileLlay.findViewById(R.id.button_file);
        fileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu pm = new PopupMenu(getActivity(),  view);
                Menu pMen = pm.getMenu();
                // Spice.cmd is always offered first, followed by the listable files of the current
                // directory.
                pMen.add("Spice.cmd");
                for (String f : LibraryFiles.listCurrentDir(null)) {
                    if (LibraryFiles.isListable(f)) {
                        pMen.add(f);
                    }
                }
                pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // saveAnalysis persists the choice and the next build reads it;
                        // invalidating the menu makes onPrepareOptionsMenu show the new name.
                        includeFile = (String)item.getTitle();
                        getActivity().invalidateOptionsMenu();
                        return true;
                    }
                });
                pm.show();
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        fileButton.setText(includeFile);
        // Play and stop exclude each other, and which one shows depends on whether spiceCode is in
        // the running range.
        menu.findItem(R.id.ana_item_play).setVisible(spiceCode < 1000000);
        menu.findItem(R.id.ana_item_stop).setVisible(spiceCode >= 1000000);
        Prefs.updateMenuActions(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.ana_item_play) {
            // Play builds Spice.sim and then starts the service; the save item below only builds
            // the file.
            startSimulation(true);
            return true;
        } else if (item.getItemId() == R.id.ana_item_stop) {
            // Code 1 maps to STOP in onConfirmChoice; code 2 below maps to KILL.
            ConfirmDialog.showConfirm(getActivity(), this, 1, "Stop simulation ?",
                    circuitName + " will stop.\nPartial results will be available.");
            return true;
        } else if (item.getItemId() == R.id.ana_item_save) {
            startSimulation(false);
            return true;
        } else if (item.getItemId() == R.id.ana_item_corns) {
            // Code 101 makes onApply return without doing anything.
            ParamDialog.showParamDialog(getActivity(), this, 101, "Model corners", cornerNames,
                    cornerValues, cornerFiles);
            return true;
        } else if (item.getItemId() == R.id.ana_item_info) {
            SpiceOutputDialog.showSpiceOutput(getActivity(), LibraryFiles.getCurrentDirPath());
            return true;
        } else if (item.getItemId() == R.id.ana_item_opts) {
            ParamDialog.showParamDialog(getActivity(), this, 1,"Simulation options", optionLabels, optionDescriptions,
                    optionValues);
            return true;
        } else if (item.getItemId() == R.id.ana_item_kill) {
            // Kill is offered even when no run is known, with a warning text that depends on the
            // running state.
            if (spiceCode < 1000000)
                ConfirmDialog.showConfirm(getActivity(), this, 2, "Kill simulation ?",
                        "WeSpice is not aware of any running simulation.\nThis will try however to kill a runaway simulation service.");
            else
                ConfirmDialog.showConfirm(getActivity(), this, 2, "Kill simulation ?",
                        circuitName + " will be killed.\nThis is the last resort. Please try to STOP it first.");
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is registered before STAT is sent, so that codes broadcast through
        // SpiceResult reach onResult while the fragment is visible; onStop clears it.
        SpiceResult.listener = this;
        sendSpiceCommand("STAT");
    }

    @Override
    public void onResult(int code) {
        // Repeated codes are ignored, so the view and the log change only when the status changes.
        if (code == spiceCode) return;
        int oldCode = spiceCode;
        spiceCode = code;
        // The menu is rebuilt only when the code crosses into or out of the running range, which
        // swaps play and stop.
        if (oldCode >= 1000000 ^ code >= 1000000)
            getActivity().invalidateOptionsMenu();
        if (spiceCode >= 1000000) {
            // Above the 1000000 offset, the last four digits are progress in tenths of a percent:
            // 1000537 gives 537, shown as 53.7%.
            int nRaw = spiceCode - 1000000;
            int nProg = nRaw % 10000;
            progressBar.setProgress(nProg);
            statusText.setText(String.format(Locale.US, "SPICE: %s: %d.%d%%", circuitName, nProg / 10, nProg % 10));
            // progressFraction is the same progress as a 0..1 fraction: 537 gives 0.537.
            progressFraction = nRaw / 1000.0f;
        } else {
            // A finished run fills the bar completely.
            progressBar.setProgress(1000);
            progressFraction = 0.0f;
            if (startTime != 0) {
                // The duration is logged in seconds with one decimal, so 12345 ms prints 12.3s;
                // clearing startTime keeps it from being logged twice.
                long lTime = System.currentTimeMillis() - startTime;
                startTime = 0;
                if (spiceCode == 0)
                    LogPanel.info("Spice", circuitName + ": Done in " + lTime/1000 + "." + lTime/100%10 + "s - OK");
                else
                    LogPanel.info("Spice", circuitName + ": Done in " + lTime/1000 + "." + lTime/100%10 + "s - ERROR " + spiceCode);
            }
            if (spiceCode == 0)
                statusText.setText("SPICE: " + circuitName + ": Done - OK");
            else
                statusText.setText("SPICE: " + circuitName + ": Done - ERROR " + spiceCode);
        }
        // Redraws the load action view, but only once the menu has been created.
        if (spiceLoad != null) spiceLoad.invalidate();
    }

    @Override
    public void onConfirmChoice(int code, int which) {
        // Code 1 comes from the stop confirmation and code 2 from the kill confirmation; any other
        // code does nothing.
        if (code == 1) sendSpiceCommand("STOP");
        else if (code == 2) sendSpiceCommand("KILL");
    }

    /** read parameter values from the views
     * to be called before saving them */
    void readParams() {
        // View contents overwrite the stored values: each column's edit text, spinner choice or
        // toggle state goes into paramValues. Rows that were never assigned, such as OP's, are
        // skipped.
        for (AnalysisType p : AnalysisType.values()) {
            int i = p.ordinal();
            if (paramRows[i] == null) continue;
            for (int r = 0; r < p.paramIndices.length; r++) {
                View aCol = paramRows[i].getChildAt(p.paramIndices[r]);
                EditText aEntry = aCol.findViewById(R.id.analysis_param_edit);
                if (aEntry != null) paramValues[i][r] = aEntry.getText().toString();
                Spinner aDeco = aCol.findViewById(R.id.analysis_decoctlin);
                // If a column holds several controls, the one read last wins.
                if (aDeco != null) paramValues[i][r] = (String)aDeco.getSelectedItem();
                ToggleButton aTog = aCol.findViewById(R.id.analysis_param_button);
                if (aTog != null) paramValues[i][r] = aTog.isChecked() ? (String)aTog.getTextOn() : "";
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering first stops status updates from reaching a fragment that is no longer
        // visible.
        SpiceResult.listener = null;
        // readParams must run before saveAnalysis so that edits still sitting in the fields are
        // kept.
        readParams();
        JSONObject lSpice = new JSONObject();
        // These three values let onCreateView restore the running state and the timing.
        LibraryFiles.putInt(lSpice, "spiceCode", spiceCode);
        LibraryFiles.putString(lSpice, "spiceCircuit", circuitName);
        LibraryFiles.putLong(lSpice, "startTime", startTime);
        LibraryFiles.putRootJson("Analysis", lSpice);
        saveAnalysis();
        LogPanel.debug("Analysis", "Saved");
    }

    /** JSON enabled */
    static final String OBJENABLE = "enable";
    /** JSON parameters*/
    static final String OBJPARAM = "param";
    /** JSON rawFlag */
    static final String RAWFLAG = "rawFlag";
    /** JSON include files */
    static final String INCLUDEFILE = "includeFile";
    /** JSON corner files */
    static final String OBJCORNERS = "corners";
    /** JSON options */
    static final String OBJOPTNS = "options";
    /** JSON analysis settings objects */
    static final String OBJNAME = "analysis";

    /** Load analysis settings from Analysis.sys */
    void loadAnalysis() {
        // Every read has a fallback, so a missing or deleted Analysis.sys yields defaults: COMPACT
        // raw format, Spice.cmd, empty parameters, default corners and default options.
        JSONObject lSys = LibraryFiles.readJson(LibraryFiles.getSavedStatePath("Analysis.sys"));
        rawFormat = lSys.optInt(RAWFLAG, 1);
        includeFile = lSys.optString(INCLUDEFILE, "Spice.cmd");
        JSONArray lAnalysis = lSys.optJSONArray(OBJNAME);
        for (AnalysisType p : AnalysisType.values()) {
            int i = p.ordinal();
            // Rows are recreated at the length of paramNames, so a stored array of another length
            // is cut short or padded with empty strings.
            paramValues[i] = new String[p.paramNames.length];
            Arrays.fill(paramValues[i], "");
            if(lAnalysis != null) {
                // Entries are matched by position, which is the AnalysisType ordinal, so saved
                // settings depend on the order of the enum.
                JSONObject lNext = lAnalysis.optJSONObject(i);
                if(lNext != null) {
                    enabled[i] = lNext.optBoolean(OBJENABLE, false);
                    JSONArray lParams = lNext.optJSONArray(OBJPARAM);
                    if(lParams != null) {
                        for (int j = 0; j < paramValues[i].length; j++) {
                            paramValues[i][j] = lParams.optString(j, "");
                        }
                    }
                }
            }
        }
        JSONObject lCorners = lSys.optJSONObject(OBJCORNERS);
        if (lCorners == null) lCorners = new JSONObject();
        for(DeviceDef.Corner p : DeviceDef.Corner.values()) {
            // Corners of kind NONE get an empty name.
            cornerNames[p.ordinal()] = p.kind != DeviceDef.CornerKind.NONE ? p.name() : "";
            cornerValues[p.ordinal()] = p.getDescription();
            // A missing corner falls back to DEFAULT_CORNER, which saveAnalysis never writes out.
            cornerFiles[p.ordinal()] = lCorners.optString(p.name(), DeviceDef.DEFAULT_CORNER);
        }
        JSONObject lOptns = lSys.optJSONObject(OBJOPTNS);
        if (lOptns == null) lOptns = new JSONObject();
        for(Option p : Option.values()) {
            // Each label pads the name to 12 characters and then shows the default: TEMP becomes
            // TEMP, eight spaces, then (27).
            optionLabels[p.ordinal()] = String.format("%-12s(%s)", p.name(), p.defaultValue);
            optionDescriptions[p.ordinal()] = p.description;
            optionValues[p.ordinal()] = lOptns.optString(p.name(), p.defaultValue);
        }
    }

    /** Save analysis files */
    void saveAnalysis() {
        JSONObject lSys = new JSONObject();
        // edits counts the settings that differ from their defaults; if it stays 0, Analysis.sys
        // is deleted instead of written, and loading falls back to defaults.
        int edits = 0;
        LibraryFiles.putInt(lSys, RAWFLAG, rawFormat);
        if (rawFormat != 1) edits++;
        LibraryFiles.putString(lSys, INCLUDEFILE, includeFile);
        if (!includeFile.equals("Spice.cmd")) edits++;
        JSONArray lAnalysis = new JSONArray();
        for (AnalysisType p : AnalysisType.values()) {
            int i = p.ordinal();
            JSONObject lNext = new JSONObject();
            LibraryFiles.putBool(lNext, OBJENABLE, enabled[i]);
            if (enabled[i]) edits++;
            JSONArray lParams = new JSONArray();
            for (int j = 0; j < paramValues[i].length; j++) {
                lParams.put(paramValues[i][j]);
                // Empty values and DEC count as unchanged.
                if (paramValues[i][j].length() > 0 && !paramValues[i][j].equals(DECOCT_MODES[0])) edits++;
            }
            LibraryFiles.putArray(lNext, OBJPARAM, lParams);
            lAnalysis.put(lNext);
        }
        LibraryFiles.putArray(lSys, OBJNAME, lAnalysis);
        JSONObject lCorners = new JSONObject();
        for(DeviceDef.Corner p : DeviceDef.Corner.values()) {
            // Only corners whose kind is not NONE and whose file is not the default are stored.
            if (p.kind != DeviceDef.CornerKind.NONE && !cornerFiles[p.ordinal()].equals(DeviceDef.DEFAULT_CORNER)) {
                LibraryFiles.putString(lCorners, p.name(), cornerFiles[p.ordinal()]);
                edits++;
            }
        }
        LibraryFiles.putObject(lSys, OBJCORNERS, lCorners);
        JSONObject lOptns = new JSONObject();
        for(Option p : Option.values()) {
            // Options equal to their default are left out.
            if (!optionValues[p.ordinal()].equals(p.defaultValue)) {
                LibraryFiles.putString(lOptns, p.name(), optionValues[p.ordinal()]);
                edits++;
            }
        }
        LibraryFiles.putObject(lSys, OBJOPTNS, lOptns);
        if (edits > 0)
            LibraryFiles.writeJson(LibraryFiles.getSavedStatePath("Analysis.sys"), lSys);
        else (new File(LibraryFiles.getSavedStatePath("Analysis.sys"))).delete();
    }

    /** send simulation command */
    void sendSpiceCommand(String doCommand) {
        // Each command carries both PendingIntents along with the current raw format, thread
        // count, capture mode and sound setting; the ckt extra holds either a command word or the
        // netlist path.
        Intent lIntent = new Intent(getActivity(), SpiceService.class);
        lIntent.putExtra("noti", notifyIntent);
        lIntent.putExtra("result", resultIntent);
        lIntent.putExtra("ckt", doCommand);
        lIntent.putExtra("raw", rawFormat);
        lIntent.putExtra("thr", Prefs.spiceThreads);
        lIntent.putExtra("cap", captureMode);
        lIntent.putExtra("snd", Prefs.playSounds);
        getActivity().startService(lIntent);
    }

    /** analysis enum */
    enum AnalysisType {
        /**
         * Constants are in table order: OP has no parameter row, SWEEP reuses the toggle in the DC
         * row, and NOISE2 shares the NOISE toggle and holds the output node and reference that go
         * into the NOISE line.
         */
        OP(0,-1),
        DC(1,0, "1Source","2Start","3Stop","4Step"),
        /** toggle button sits in the DC row */
        SWEEP(-1,1, "1Source","2Start","3Stop","4Step"),
        AC(2,2, "1","2# P/Unit","3F Start","4F Stop"),
        TRAN(3,3, "4Step","3Stop","2(Start)","4Step","5(UIC)"),
        DISTO(4,4, "1","2# P/Unit","3F Start","4F Stop","5(F2/F1)"),
        NOISE(5,5, "1In src","2","3# P/Unit","4F Start","5F Stop"),
        NOISE2(5,6, "2Out net","3(Out ref)");

        /** index of the toggle in the button bar, or -1 for the toggle in the previous row */
        int buttonIndex;
        /** row index of analysis param table or -1 for none */
        int rowIndex;
        /** parameter labels */
        String[] paramNames;
        /** column of each parameter within the row */
        int[] paramIndices;

        AnalysisType(int bIndex, int rIndex, String ... params) {
            buttonIndex=bIndex;
            rowIndex=rIndex;
            paramIndices=new int[params.length];
            paramNames=new String[params.length];
            for (int i = 0; i < params.length; i++) {
                // Each parameter spec starts with one digit giving its column, followed by the
                // label, so 3F Start means column 3 labelled F Start; buildNetlist treats labels
                // starting with ( as optional.
                paramIndices[i] = Integer.parseInt(params[i].substring(0,1));
                paramNames[i] = params[i].substring(1);
            }
        }
    }

    /** Simulation options */
    enum Option {
        /**
         * buildNetlist writes these names verbatim as OPTIONS keys; TEMP must stay first, because
         * updateTempLabel and the temperature dialog use index 0.
         */
        TEMP("Circuit operating temperature [degC]","27"),
        SAVECURRENTS("Save all device currents [0,1]","0"),
        BYPASS("Allow bypass of unchanging elements [0,1]","0"),
        WARN("Enable safe operating area (SOA) warnings [0,1]","0"),
        MAXWARNS("Maximum number of SOA warnings per model","5"),
        RELTOL("Relative error tolerance","1E-3"),
        ABSTOL("Absolute current error tolerance [A]","1E-12"),
        VNTOL("Absolute voltage error tolerance [V]","1E-6"),
        CHGTOL("Absolute charge error tolerance [C]","1E-14"),
        GSHUNT("Conductance added from each node to ground [mho]","0"),
        RSHUNT("Resistance added from each node to ground [Ohm]","NONE"),
        GMIN("Minimum conductance added [mho]","1E-12"),
        GMINSTEPS("Number of GMIN steps","10"),
        SRCSTEPS("Number of steps for OP source stepping","10"),
        ITL1("Maximum iterations for operating point","100"),
        ITL2("Maximum iterations per DC step","50"),
        ITL4("Maximum iterations per TRAN timepoint","10"),
        METHOD("Numerical integration method [TRAP,GEAR]","TRAP"),
        RAMPTIME("Ramp V,I sources, ic of C,IND code models [s]","0");

        String description;
        String defaultValue;

        Option(String description, String defaultValue) { this.description = description; this.defaultValue = defaultValue; }
    }

    @Override
    public void onApply(int code) {
        // Code 1 is used by both the options dialog and the temperature dialog; any option left
        // empty gets its default back.
        if(code != 1) return;
        for(Option p : Option.values())
            if (optionValues[p.ordinal()].length() == 0)
                optionValues[p.ordinal()] = p.defaultValue;
        updateTempLabel();
    }

    @Override
    public void onClick(final View view) {
        // Tags below 100 are analysis ordinals from toggles, while 100 plus an ordinal marks a
        // pick button.
        int nCode = (int)view.getTag();
        if(nCode < 100) {
            enabled[nCode] = ((ToggleButton)view).isChecked();
            // OP has no row, so only its flag changes.
            if(paramRows[nCode] == null) return;
            paramRows[nCode].setVisibility(enabled[nCode] ? View.VISIBLE : View.GONE);
            // Switching DC also shows or hides the SWEEP row, which needs both flags set.
            if(nCode == 1) paramRows[nCode + 1].setVisibility(enabled[nCode] && enabled[nCode + 1] ? View.VISIBLE : View.GONE);
            // The shared NOISE toggle carries tag 7, so the NOISE flag and row are copied from
            // those of NOISE2 here.
            if(nCode == 7) {
                enabled[6] = enabled[7];
                paramRows[6].setVisibility(enabled[7] ? View.VISIBLE : View.GONE);
                return;
            }
        } else {
            // The edit field sits beside the pick button in the same parent view, and the first
            // picked item replaces its text.
            EditText nEntry = ((View) view.getParent()).findViewById(R.id.analysis_param_edit);
            Circuit.ItemType nType = null;
            DeviceDef.Corner[] nFilter = null;
            switch (nCode) {
                // Falls through on purpose: the NOISE input source picker allows only V and I,
                // while the DC and SWEEP source pickers (when nType is still null) also allow R.
                case 100 + 6:
                    nType = Circuit.ItemType.INST;
                    nFilter = new DeviceDef.Corner[]{DeviceDef.Corner.V, DeviceDef.Corner.I};
                case 100 + 2:
                case 100 + 1:
                    if(nType == null) {
                        nType = Circuit.ItemType.INST;
                        nFilter = new DeviceDef.Corner[] { DeviceDef.Corner.V, DeviceDef.Corner.I, DeviceDef.Corner.R };
                    }
                    break;
                case 100 + 7:
                    // The NOISE2 output picker picks a net instead of an instance.
                    nType = Circuit.ItemType.WIRE;
                    break;
                default:
                    return;
            }
            SchematicPickDialog.showPickDialog(getActivity(), new SchematicPickDialog.PickListener() {
                @Override
                public void onPicked(int mPick, ArrayList<String> mPicks) {
                    nEntry.setText(mPicks.get(0));
                }
            }, 1, nType, nFilter, false, false);
        }
    }
    /**
     * Shows the current TEMP value, optionValues[0], on the temperature button; it is called after
     * the view is built and after each dialog with code 1.
     */
    void updateTempLabel() {
        tempButton.setText("TEMP=" + optionValues[0]);
    }

    /** build SPICE netlist */
    ArrayList<String> buildNetlist() {
        ArrayList<String> nNetlist = new ArrayList<String>(20);
        // Reset for each build and set whenever a mandatory parameter is missing.
        hasErrors = false;
        nNetlist.add("*  Analysis");
        for (AnalysisType p : AnalysisType.values()) {
            int i = p.ordinal();
            // SWEEP is skipped unless DC is enabled, and NOISE2 never gets a line of its own,
            // since its values go into the NOISE line.
            if(i == 2 && (!enabled[i-1]) || (i == 7)) continue; //Disabled or merged
            if(enabled[i]) {
                String nLine = "." + p.name();
                if(i == 2) {
                    // SWEEP parameters extend the DC line: the last line, which belongs to DC
                    // because DC is processed just before, is taken out and added again with the
                    // sweep appended, for example .DC V1 0 5 0.1 V2 0 1 0.5.
                    nLine = nNetlist.get(nNetlist.size() - 1);
                    nNetlist.remove(nLine);
                }
                // The NOISE output comes from NOISE2: out n1 with ref n2 gives V(n1,n2), out V(n1)
                // with no ref gives V(n1), and a ref written as V(n2) adds ,n2).
                if(i == 6) {
                    String nPoint = paramValues[7][1].length() > 0 ?
                        (paramValues[7][1].startsWith("V(") ? "," + paramValues[7][1].substring(2) : "," + paramValues[7][1]+")")
                        : ")";
                    if(paramValues[7][0].length() > 0)
                        nLine += paramValues[7][0].startsWith("V(") ?  " " + paramValues[7][0].substring(0,paramValues[7][0].length()-1) + nPoint
                                    : " V(" + paramValues[7][0] + nPoint;
                    else {
                        LogPanel.warn("Analysis", LibraryFiles.getCurrentDirPath() + ": NOISE parameter " + AnalysisType.NOISE2.paramNames[0] + " is mandatory");
                        hasErrors = true;
                        // A missing output node still writes V(? so the line keeps its shape.
                        nLine += " V(?" + nPoint;
                    }
                }
                // Parameters are written in order, and an empty optional one ends the line so
                // later values are dropped; the exception is TRAN, which still appends UIC at
                // index 4 when it is set without Start.
                for(int r = 0; r < p.paramIndices.length; r++) {
                    if (paramValues[i][r].length() > 0)
                        nLine += " " + paramValues[i][r];
                    else if(p.paramNames[r].charAt(0) == '(') {
                        if(i == 4 && paramValues[i][4].length() > 0)
                            nLine += " " + paramValues[i][4]; // UIC without Start
                        break;
                    } else {
                        LogPanel.warn("Analysis", LibraryFiles.getCurrentDirPath() + ": " + p.name() + " parameter " + p.paramNames[r] + " is mandatory");
                        hasErrors = true;
                        // A missing mandatory value becomes ? in the netlist and sets hasErrors,
                        // which stops the run after the file is written.
                        nLine += " ?";
                    }
                }
                nNetlist.add(nLine);
            }
        }
        // The first OPTIONS line comes from preferences and is always written; the second lists
        // only options that are non-empty and differ from their defaults, and it is left out when
        // none do.
        String lOptions = ".OPTIONS NOMOD";
        lOptions += Prefs.spiceBypass ? " BYPASS=1" : "";
        lOptions += Prefs.spiceList ? " LIST" : "";
        lOptions += Prefs.spiceNoInit ? " NOINIT" : "";
        lOptions += Prefs.spiceAcct ? " ACCT" : "";
        nNetlist.add("");
        nNetlist.add(lOptions);
        lOptions = ".OPTIONS";
        for(Option p : Option.values())
            if(optionValues[p.ordinal()].length() > 0 && !optionValues[p.ordinal()].equals(p.defaultValue))
                lOptions += " " + p.name() + "=" + optionValues[p.ordinal()];
        if(!lOptions.equals(".OPTIONS")) nNetlist.add(lOptions);
        nNetlist.add("");
        nNetlist.add(".END");
        return nNetlist;
    }

    /** build task flow */
    void startSimulation(boolean save) {
        LogPanel.debug("Analysis", "Build");
        // The busy indicator shown here is hidden again in onPostExecute.
        LibraryFiles.activity.setRoundVisible(true);
        // Settings are read from the views and saved before the build, so the background task sees
        // current values and Analysis.sys matches the run.
        readParams();
        saveAnalysis();
        // An unfinished earlier build is cancelled so that only the latest build can start the
        // service.
        if (runTask != null) runTask.cancel(true);
        runTask = new BuildTask();
        runTask.saveOnFinish = save;
        runTask.execute();
    }
}
