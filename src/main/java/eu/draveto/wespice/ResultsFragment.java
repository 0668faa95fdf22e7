/*
 * Shows simulation result files: a background task parses a raw file into ResultsData, restores
 * per-plot settings saved in Results.sys, and passes the chosen plot to updateView. updateView
 * draws a multi-point plot as a graph and shows a single-point plot as values on the schematic or
 * as a text list. Each plot keeps two key lists: pickers and the plot spinner write pendingKeys,
 * and a RecalcTask reads the values off the UI thread, then copies pendingKeys into keys and
 * rebuilds the view. A key encodes a variable index with a vector kind (0 plain, 1 to 3 for .I, .M
 * and .P names, 4 spectrum, 7 arithmetic), and the per-row popup menu changes the scale, split,
 * spectrum and arithmetic settings of the vectors those keys select. path and pathStack track the
 * subcircuit level the schematic has been entered by double tap, and saveState writes all per-plot
 * settings back on stop or reload.
 */
package eu.draveto.wespice;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import eu.draveto.wespicedemo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultsFragment extends Fragment
        implements SchematicPickDialog.PickListener, ListPickDialog.ListPickListener,
        FftDialog.FftListener, ZoomableView.TouchListener,
        MainActivity.Refreshable, MainActivity.BusyChecker,
        MainActivity.KeyHandler
{
    // Maps a display name's suffix to its vector kind; 7 marks an arithmetic result.
    static int kindOf(String name)
    {
        // This is checked first, so an operator suffix wins: "V(out).M +" gives 7 while "V(out).M"
        // gives 2, and a name with no known suffix, such as "TIME", gives 0.
        if(name.matches(".+ .")) return 7;
        if(name.endsWith(".I")) return 1;
        if(name.endsWith(".M")) return 2;
        if(name.endsWith(".P")) return 3;
        return 0;
    }

    static int arithmeticIndex(String name)
    {
        // The operator is the name's last character, the one after the space that kindOf looks
        // for. It is compared with the first character of each opNames entry: if the third entry
        // began with it the result would be 2, and a character that matches no entry gives 0.
        char opt = name.charAt(name.length() - 1);
        int c = 0;
        for(String s : ResultsData.opNames) {
            if(s.charAt(0) == opt) return c;
            ++c;
        }
        return 0;
    }

    /**
     * The loaded result file, or null when nothing is loaded; plot is the one of its plots
     * currently shown and selected in plotSpinner.
     */
    ResultsData results;
    ResultsData.Plot plot;
    /**
     * Schematic used for a single-point plot. It is replaced on each step into or out of a
     * subcircuit and set to null when none of its items matches a result.
     */
    Circuit circuit;

    /**
     * path is the hierarchy prefix, such as "X1.X2.", put inside V(...) and I(...) when names are
     * matched. pathStack holds the circuit names of the levels above, one per dot-ended segment.
     */
    String fileName, path = "";
    Stack<String> pathStack = new Stack<>();
    /**
     * True when a single-point plot is shown as the text list rather than on the schematic; it is
     * saved per plot as asList.
     */
    boolean asList;

    ResultsView graph;
    SchematicView schematic;

    TextView fileText, listText, titleText, dateText;
    Button xVarButton, valueButton, fileButton;
    View graphGroup, varGroup;

    ArrayAdapter<String> varAdapter, plotAdapter;
    ListView varList;
    Spinner plotSpinner;

    /**
     * Rebuilds every view from results and plot. When there is no data or no keys it clears all
     * state, so later code can treat results == null as "nothing loaded". restoreVars makes the
     * saved per-variable settings apply only once, on the first view after a load.
     */
    void updateView()
    {
        // Rows are added again below from plot.keys, so the list mirrors keys from index 1 on.
        varAdapter.clear();
        if(results == null || plot.keys.isEmpty()) {
            // results is reset to null here, and that is what the menu and the pickers test to
            // tell that no data is available.
            results = null; plot.keys.clear();
            xVarButton.setText(null); varAdapter.clear();
            graph.setData(null);
            if(getActivity() != null) getActivity().invalidateOptionsMenu();
            return;
        }
        if(plot.restoreVars) {
            plot.restoreVars = false;
            // LoadResultsTask only turns saved names into keys. The per-vector flags and
            // arithmetic slots are applied here, on the UI thread, once keys holds those keys.
            JSONObject allPlots = LibraryFiles.readJson(LibraryFiles.getSavedStatePath("Results.sys"));
            JSONObject plotLoad = allPlots.optJSONObject(plot.plotName);
            if(plotLoad != null) {
                JSONArray vars = plotLoad.optJSONArray("vars");
                if(vars != null)
                    for(int i = 0; i < vars.length(); ++i) {
                        JSONObject o = vars.optJSONObject(i);
                        if(o == null) continue;
                        // Saved names carry the display suffix, e.g. "V(out).M +". baseName gives
                        // "V(out)" to match the variable, while kindOf on the full name gives the
                        // vector kind.
                        String name = o.optString("name", "");
                        String baseName = baseName(name);
                        for(int c = 0; c < plot.nVars; ++c) {
                            if(!baseName.equals(plot.variables.get(c).name)) continue;
                            int rawKey = ResultsData.encodeKey(c, kindOf(name));
                            int key = rawKey;
                            // In spectrum mode each row is keyed with kind 4. A new waveform of
                            // fftSize / 2 points (256 for the default 512) receives the spectrum,
                            // and sourceIndex records which vector it is computed from.
                            if(plot.asSpectrum) {
                                key = ResultsData.encodeKey(c, 4);
                                plot.getVariable(key).vectors[4] = results.new Waveform(results.fftSize / 2);
                                plot.getVector(key).sourceIndex = kindOf(name);
                            }
                            // An entry whose key is not among the loaded keys is skipped. The
                            // break ends the search for this entry, since a name matches only one
                            // variable.
                            if(!plot.keys.contains(key)) break;
                            // Dropping the last two characters, the space and the operator, leaves
                            // e.g. "V(out).M", and its kind becomes the source of the arithmetic
                            // vector kept in slot 7 of the variable.
                            if(kindOf(name) == 7) {
                                plot.getVariable(rawKey).vectors[7] = results.new Waveform(plot.nPoints);
                                plot.getVector(rawKey).opIndex = arithmeticIndex(name);
                                plot.getVector(rawKey).sourceIndex = kindOf(name.substring(0, name.length() - 2));
                            }
                            plot.getVector(key).setLogScale(o.optBoolean("log", false));
                            plot.getVector(key).dB = o.optBoolean("dB", false);
                            plot.getVector(key).split = o.optBoolean("split", false);
                            break;
                        }
                    }
            }
        }
        // A single point, as from an operating-point run, can't be graphed, so its values go to
        // the schematic or to the list instead.
        if(plot.nPoints == 1) {
            varGroup.setVisibility(View.GONE);
            graphGroup.setVisibility(View.GONE);
            valueButton.setVisibility(View.VISIBLE);
            setListMode(asList);
        } else {
            // Spectrum mode is kept only while the x variable has kind 2. For any other x it is
            // switched off, and remapKeys is called in both of these cases.
            if(plot.getVariable(plot.keys.get(0)).kind == 2) {
                if(plot.asSpectrum) plot.resolveSources(false);
                else plot.remapKeys();
            } else if(plot.asSpectrum) { plot.asSpectrum = false; plot.remapKeys(); }
            // The last row is reset to no operation. The Arithmetic menu is offered only on rows
            // that have a following row, so no operation may stay on the last row after rows are
            // removed or replaced.
            setArithmetic(plot.keys.size() - 1, 0);
            // Operations run before resolveSources(true), which matches the chain built by
            // setArithmetic, where a spectrum vector can take its source from slot 7.
            plot.applyOperations();
            if(plot.asSpectrum) plot.resolveSources(true);
            xVarButton.setText(plot.getName(plot.keys.get(0)));
            for(int c = 1; c < plot.keys.size(); ++c)
                varAdapter.add(plot.getName(plot.keys.get(c)));
            // Showing a graph leaves any subcircuit view, so the hierarchy path and the Up state
            // are reset.
            path = ""; pathStack.clear();
            setHomeUpEnabled(false);
            schematic.setVisibility(View.GONE); listText.setVisibility(View.GONE);
            valueButton.setVisibility(View.GONE);
            varGroup.setVisibility(View.VISIBLE); graphGroup.setVisibility(View.VISIBLE);
            graph.setData(plot);
        }
        // getActivity() is null while the fragment is detached, for example when a task finishes
        // after the tab has been left.
        if(getActivity() != null) {
            getActivity().invalidateOptionsMenu();
            updateTitle();
        }
    }

    /**
     * Tries the schematic view when list is false, and uses it only if at least one result value can
     * be written on an item. Otherwise, or when list is true, it shows the plain text list.
     */
    void setListMode(boolean list)
    {
        // A new Circuit is loaded on each call, and countSchematicMatches writes the value labels
        // onto its items as a side effect.
        if(!list) {
            circuit = new Circuit(LibraryFiles.getCurrentDirPath(), false, false);
            if(countSchematicMatches() > 0) {
                listText.setVisibility(View.GONE);
                schematic.setVisibility(View.VISIBLE); schematic.setSchematic(this, circuit);
                asList = false;
                getActivity().invalidateOptionsMenu();
                return;
            }
            // The unused circuit is dropped, and the text list below becomes the fallback when no
            // name matches.
            circuit = null;
        }
        path = ""; pathStack.clear();
        setHomeUpEnabled(false);
        schematic.setVisibility(View.GONE); listText.setVisibility(View.VISIBLE);
        showValueList();
        asList = true;
        getActivity().invalidateOptionsMenu();
    }

    void pickFromList(int requestId)
    {
        // With nothing loaded there is nothing to pick.
        if(results == null) return;
        ArrayList<String> names = new ArrayList<>(100);
        for(ResultsData.Variable var : plot.variables)
            names.add(var.name);
        // Request 1 replaces the x variable with a single pick, while request 2 appends and so
        // allows several picks; plot.complex tells the dialog whether the vectors are complex.
        ListPickDialog.showListPicker(getActivity(), this, requestId, names, requestId == 2, plot.complex);
    }

    @Override
    public void onFftSet(int requestId)
    {
        // This runs once the FFT dialog has stored its settings in results. updateView then checks
        // the x variable and resolves the keys for spectrum mode.
        plot.asSpectrum = true;
        updateView();
        graph.setData(plot);
    }

    @Override
    public void onListPicked(int requestId, ArrayList<String> picks)
    {
        // A null pick list is handled by opening the schematic picker with the same request id.
        if(picks == null) pickFromSchematic(requestId);
        else {
            for(int c = 0; c < picks.size(); ++c) {
                // Only picks of the first variable lose their suffix. Other picks keep theirs, so
                // onPicked can read the wanted vector kind from them.
                String pick = baseName(picks.get(c));
                if(!pick.equals(plot.variables.get(0).name)) continue;
                picks.set(c, pick);
            }
            onPicked(requestId, picks);
        }
    }

    @Override
    public void onPicked(int requestId, ArrayList<String> picks)
    {
        // Changes go to a copy. keys stays as it is, so the view keeps showing the old keys while
        // RecalcTask reads the new values.
        plot.pendingKeys = (ArrayList<Integer>)plot.keys.clone();
        for(String s : picks) {
            boolean found = false;
            String name = baseName(s);
            for(int c = 0; c < plot.nVars; ++c) {
                if(!name.equals(plot.variables.get(c).name)) continue;
                found = true;
                // Request 1 overwrites row 0, the x variable, and request 2 appends a y row.
                // Example: picking "V(out).M" when it matches variable index 3 appends
                // encodeKey(3, 2).
                if(requestId == 1)
                    plot.pendingKeys.set(0, ResultsData.encodeKey(c, kindOf(s)));
                else if(requestId == 2)
                    plot.pendingKeys.add(ResultsData.encodeKey(c, kindOf(s)));
                break;
            }
            // One unknown name aborts the whole pick: a warning is logged, no recalculation
            // starts, and keys stays unchanged.
            if(!found) {
                LogPanel.warn("Results", LibraryFiles.getCurrentDirPath() + "/" + fileName + ": " + s + " not found");
                return;
            } }
        startRecalc();
    }

    void setArithmetic(int row, int op)
    {
        // op 0 removes an operation and any other op sets or replaces one. Outside spectrum mode
        // the row's key is switched to kind 7 and the original kind is kept in the slot-7 vector's
        // sourceIndex. In spectrum mode the key stays kind 4, and sourceIndex links the spectrum
        // to slot 7 and slot 7 to the original kind.
        int key = plot.keys.get(row);
        ResultsData.Variable var = plot.getVariable(key);
        ResultsData.Waveform v = plot.getVector(key);
        if(op == 0) {
            if(isArithmetic(key)) {
                // For a spectrum row, the original source is taken back from the slot-7 vector.
                if(ResultsData.getKind(key) == 4)
                    v.sourceIndex = var.vectors[7].sourceIndex;
                else
                    plot.keys.set(row, ResultsData.encodeKey(ResultsData.getIndex(key), v.sourceIndex));
                var.vectors[7] = null;
            }
        } else if(var.vectors[7] != null)
            var.vectors[7].opIndex = op;
        else {
            // Example for a time row keyed encodeKey(3, 2) with op 2: slot 7 gets opIndex 2 and
            // sourceIndex 2, and the row's key becomes encodeKey(3, 7).
            var.vectors[7] = results.new Waveform(plot.nPoints);
            var.vectors[7].opIndex = op;
            if(ResultsData.getKind(key) == 4) {
                var.vectors[7].sourceIndex = v.sourceIndex;
                // The spectrum now reads its input from the arithmetic result.
                v.sourceIndex = 7;
            } else {
                var.vectors[7].sourceIndex = ResultsData.getKind(key);
                plot.keys.set(row, ResultsData.encodeKey(ResultsData.getIndex(key), 7));
            }
        }
    }

    /**
     * Writes single-point values as labels onto the current circuit's items and returns how many
     * labels were set. Only data[0] is read, as this view serves plots with one point.
     */
    int countSchematicMatches()
    {
        int hit = 0;
        for(ResultsData.Variable var : plot.variables) {
            boolean found = false;
            for(Circuit.SCI x : circuit.items) {
                switch(x.type) {
                    case WIRE:
                    case PIN:
                        String w = x.getText();
                        // Names are compared with the hierarchy prefix, so at path "X1." a wire
                        // with the text "out" matches the variable "V(X1.out)".
                        if(w != null && ("V(" + path + x.getText() + ")").equals(var.name)) {
                            x.label = ResultsView.formatValue(var.vectors[0].data[0]) + "V";
                            found = true;
                            ++hit;
                        }
                        break;
                    case INST:
                        // Instances match branch currents by instance name, e.g. "I(X1.R2)" at
                        // path "X1.".
                        if(("I(" + path + x.instName + ")").equals(var.name)) {
                            x.label = ResultsView.formatValue(var.vectors[0].data[0]) + "A";
                            found = true;
                            ++hit;
                        }
                        break;
                } }
            // A voltage that matches no wire or pin text falls back to its net. The value goes on
            // the first entry that has an item, and at most one net is labelled per variable.
            if(!found)
                for(Circuit.Net net : circuit.nets) {
                    if(("V(" + path + net.netName + ")").equals(var.name)) {
                        Iterator<Circuit.NetEntry> entries = net.iterator();
                        while(entries.hasNext()) {
                            Circuit.SCI item = entries.next().sci;
                            if(item == null) continue;
                            item.label = ResultsView.formatValue(var.vectors[0].data[0]) + "V";
                            ++hit;
                            break;
                        }
                        break;
                    } }
        }
        return hit;
    }

    // Strips the arithmetic and vector-kind suffixes from a display name.
    static String baseName(String name) { return name.replaceFirst("[ ].$", "").replaceFirst("[.].$", ""); }

    @Override
    public boolean handleKey(int keyCode)
    {
        // Keys go only to the graph; false is returned while no graph view exists.
        return graph != null && graph.handleKey(keyCode);
    }

    @Override
    public void refresh()
    {
        graph.invalidate();
        varAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLongPress(float x, float y) { }

    @Override
    public boolean isBusy()
    {
        // Serves back navigation: while a subcircuit is open, navigateUp moves one level up and
        // true is returned, and at the top level false is returned.
        return navigateUp();
    }

    @Override
    public void onDoubleTap(float x, float y)
    {
        // Selection is used only to find the item under the tap, and it is cleared again
        // afterwards.
        circuit.setAllSelected(false);
        circuit.toggleAt(x, y);
        Circuit.SCI sel = circuit.firstSelected();
        // Only instances whose model has corner X are entered. The current circuit's name is
        // pushed so navigateUp can reload it. Example: from path "", a double tap on X1 gives
        // "X1.", then one on X2 inside it gives "X1.X2.".
        if(sel != null && sel.type == Circuit.ItemType.INST &&
                sel.model.corner == DeviceDef.Corner.X)
        {   pathStack.push(circuit.name);
            path += sel.instName + ".";
            circuit = new Circuit(sel.cir, false, false);
            // Labels are computed again for the new level, since names now need the longer prefix.
            countSchematicMatches();
            schematic.setSchematic(this, circuit);
            setHomeUpEnabled(true);
            updateTitle();
        }
        circuit.setAllSelected(false);
    }

    @Override
    public void onDrag(float x, float y) { }

    @Override
    public void onTap(float x, float y) { }

    @Override
    public boolean isHit(float x, float y) { return false; }

    @Override
    public void onDown(float x, float y) { }

    boolean isArithmetic(int key)
    {
        // In spectrum mode every key has kind 4, so an operation shows only through the vector's
        // sourceIndex being 7.
        int kind = plot.asSpectrum ? plot.getVector(key).sourceIndex : ResultsData.getKind(key);
        return kind == 7;
    }

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        LogPanel.debug("Results", "Start");
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_results, menu);
        View view = menu.findItem(R.id.res_item_file).getActionView();
        fileText = view.findViewById(R.id.text_file);
        fileButton = view.findViewById(R.id.button_file);
        fileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v)
            {
                PopupMenu popup = new PopupMenu(getActivity(), v);
                Menu menu = popup.getMenu();
                // Lists the .raw files of the current directory. Choosing one loads it with no
                // plot name, so its first plot is shown.
                String[] names = LibraryFiles.listCurrentDir(".raw");
                for(String name : names)
                    menu.add(name);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        loadFile((String)item.getTitle(), null);
                        return true;
                } });
                popup.show();
    } });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        LogPanel.debug("Results", "View");
        View v = inflater.inflate(R.layout.layout_results, container, false);
        graphGroup = v.findViewById(R.id.results_graph_group);
        graph = v.findViewById(R.id.results_graph);
        schematic = v.findViewById(R.id.results_sch);
        schematic.setVisibility(View.GONE);
        listText = v.findViewById(R.id.results_list);
        listText.setMovementMethod(new ScrollingMovementMethod());
        listText.setVisibility(View.GONE);
        valueButton = v.findViewById(R.id.results_val_sel);
        valueButton.setVisibility(View.GONE);
        valueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                setListMode(!asList);
        } });
        titleText = v.findViewById(R.id.results_title);
        titleText.setText("< no data loaded >");
        dateText = v.findViewById(R.id.results_date);
        varGroup = v.findViewById(R.id.results_var_group);
        xVarButton = v.findViewById(R.id.results_xvar_text);
        xVarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                showVariableMenu(view, 0);
            }
        });
        // Pick requests: 1 replaces the x variable from the list, and 2 appends y variables, from
        // the schematic picker through results_var_pick or from the list through results_var_add.
        v.findViewById(R.id.results_xvar_pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                pickFromList(1);
            }
        });
        v.findViewById(R.id.results_var_pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                pickFromSchematic(2);
            }
        });
        v.findViewById(R.id.results_var_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                pickFromList(2);
            }
        });
        // Each list row shows keys[position + 1], because the x variable has its own button.
        varAdapter = new VariableAdapter(getActivity(), R.layout.layout_results_var, R.id.results_var_text);
        varList = v.findViewById(R.id.results_vars);
        varList.setAdapter(varAdapter);
        plotAdapter = new PlotSpinnerAdapter(getActivity(), R.layout.list_2_spinner,
                android.R.id.text1);
        plotAdapter.setDropDownViewResource(R.layout.list_2_spinner);
        plotSpinner = v.findViewById(R.id.results_plot);
        plotSpinner.setAdapter(plotAdapter);
        plotSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // With the same file name, loadFile only switches to the chosen plot and does not
                // parse the file again.
                loadFile(fileName, (String)parent.getSelectedItem());
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        // Cleared so that the first loadFile below is not taken for an already loaded file.
        fileName = null;
        // A file path handed over by the activity is used once. It wins over the saved file unless
        // the two are the same, in which case the saved plot is selected again; with no saved name
        // the default is Spice.raw.
        String newFile = ((MainActivity)getActivity()).pendingPath;
        ((MainActivity)getActivity()).pendingPath = null;
        JSONObject resultState = LibraryFiles.readJson(LibraryFiles.getSavedStatePath("Results.sys"));
        String load = resultState.optString("fileName", "Spice.raw");
        if(newFile == null || newFile.equals(load))
            loadFile(load, resultState.optString("plotName", null));
        else loadFile(newFile, null);
        ((MainActivity)getActivity()).busyChecker = this;
        ((MainActivity)getActivity()).refresher = this;
        ((MainActivity)getActivity()).keyHandler = this;
        refresh();
        return v;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(graph != null) graph.selectCursor(-1);
        setHomeUpEnabled(false);
        // The next tab's fragment may already have taken these over.
        if(((MainActivity)getActivity()).busyChecker != this) return;
        ((MainActivity)getActivity()).busyChecker = null;
        ((MainActivity)getActivity()).refresher = null;
        ((MainActivity)getActivity()).keyHandler = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.res_item_reload) {
            // State is saved first, so the plots of the reloaded file get their current settings
            // back.
            saveState();
            String name = fileName;
            // Clearing fileName skips the same-file shortcut in loadFile, so the file is parsed
            // again. The name is restored at once because the load runs in the background.
            fileName = null;
            loadFile(name, (String)plotSpinner.getSelectedItem());
            fileName = name;
        } else if(item.getItemId() == R.id.res_item_split
        || item.getItemId() == R.id.res_item_merge) {
            // If any vector is merged, all become split; if all are split, all become merged. With
            // no keys, allSplit stays true and the loops do nothing.
            boolean allSplit = true;
            for(int key : plot.keys)
                allSplit &= plot.getVector(key).split;
            for(int key : plot.keys)
                plot.getVector(key).split = !allSplit;
            graph.setData(plot);
            updateView();
        } else if(item.getItemId() == R.id.res_item_full) {
            // Fits the graph for multi-point plots or the schematic for single-point ones; in list
            // mode nothing happens.
            if(plot.nPoints > 1) graph.updateScale();
            else if(!asList) schematic.zoomToFit();
        } else if(item.getItemId() == R.id.res_item_info) {
            SpiceOutputDialog
                    .showSpiceOutput(getActivity(), LibraryFiles.getCurrentDirPath());
        } else if(item.getItemId() == R.id.item_share) {
            if(fileName == null) return true;
            LibraryFiles.shareFile(LibraryFiles.getCurrentDirPath() + "/" + fileName);
        } else if(item.getItemId() == R.id.res_item_remcurs) {
            graph.cursors.clear();
            graph.invalidate();
        } else return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        fileButton.setText(fileName == null ? "  < none >  " : fileName);
        // Reload appears only while data is loaded.
        menu.findItem(R.id.res_item_reload).setVisible(results != null);
        menu.findItem(R.id.res_item_full)
                .setVisible(plot != null && ((plot.keys.size() >= 2) || (plot.nPoints == 1 && !asList)));
        boolean allSplit = true;
        if(plot != null)
            for(int key : plot.keys)
                allSplit &= plot.getVector(key).split;
        // While a plot exists, exactly one of Split and Merge is shown. Merge shows when every
        // vector is split, which includes an empty key list.
        menu.findItem(R.id.res_item_split).setVisible(plot != null && !allSplit);
        menu.findItem(R.id.res_item_merge).setVisible(plot != null && allSplit);
        Prefs.updateMenuActions(menu);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Running tasks are cancelled so that their onPostExecute doesn't run after the fragment
        // stops, and then state is saved.
        if(loadTask != null) loadTask.cancel(true);
        if(recalcTask != null) recalcTask.cancel(true);
        saveState();
        LogPanel.debug("Results", "Saved");
    }

    void setHomeUpEnabled(Boolean enabled)
    {
        Activity activity = getActivity();
        if(activity != null) {
            ActionBar bar = activity.getActionBar();
            if(bar != null) bar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    void showValueList()
    {
        // Names are right-aligned to the longest one; e.g. a width of 8 gives the format "%8s
        // %14s\n".
        int width = 0;
        for(ResultsData.Variable v : plot.variables) {
            int w = v.name.length();
            if(w > width) width = w;
        }
        String s = "";
        // Complex plots list the four vectors 0 to 3 of each variable, the kinds that kindOf gives
        // for no suffix and for .I, .M and .P.
        if(plot.complex) {
            String format = "%" + width + "s  %14s %14s %14s %14s\n";
            for(ResultsData.Variable v : plot.variables)
                s += String.format(format, v.name,
                        ResultsView.formatValue(v.vectors[0].data[0]),
                        ResultsView.formatValue(v.vectors[1].data[0]),
                        ResultsView.formatValue(v.vectors[2].data[0]),
                        ResultsView.formatValue(v.vectors[3].data[0]));
        } else {
            String format = "%" + width + "s  %14s\n";
            for(ResultsData.Variable v : plot.variables)
                s += String.format(format, v.name,
                        ResultsView.formatValue(v.vectors[0].data[0]));
        }
        listText.setText(s);
    }

    void startRecalc()
    {
        // The busy indicator stays on until onPostExecute hides it.
        if(LibraryFiles.activity != null) LibraryFiles.activity.setRoundVisible(true);
        // Only one recalculation runs at a time; an older one is cancelled so its result can't
        // replace the newer keys.
        if(recalcTask != null) recalcTask.cancel(true);
        (recalcTask = new RecalcTask()).execute();
    }

    void pickFromSchematic(int requestId)
    {
        if(results == null) return;
        // The picker is given WIRE and the V corner as its filter, and it allows several picks
        // only for request 2.
        SchematicPickDialog.showPickDialog(getActivity(), this, requestId,
                Circuit.ItemType.WIRE, new DeviceDef.Corner[]{ DeviceDef.Corner.V },
                requestId == 2, plot.complex);
    }

    void saveState()
    {
        // The old state is read so that each plot's saved object is updated rather than rebuilt.
        // Only plots of the current file are written, so entries under other plot names are
        // dropped.
        JSONObject allPlots = LibraryFiles.readJson(LibraryFiles.getSavedStatePath("Results.sys"));
        JSONObject plotLoad = new JSONObject();
        if(fileName != null && results != null) {
            LibraryFiles.putString(plotLoad, "fileName", fileName);
            LibraryFiles.putString(plotLoad, "plotName", (String) plotSpinner.getSelectedItem());
            for (ResultsData.Plot p : results.plots) {
                JSONObject o = allPlots.optJSONObject(p.plotName);
                if (o == null) o = new JSONObject();
                // Single-point plots store only the display mode, and multi-point plots with no
                // keys keep their old object unchanged.
                if (p.nPoints == 1) LibraryFiles.putBool(o, "asList", asList);
                else if (!p.keys.isEmpty()) {
                    LibraryFiles.putBool(o, "multiCurve", p.multiCurve);
                    LibraryFiles.putBool(o, "asSpectrum", p.asSpectrum);
                    // FFT settings live in results and are shared by its plots, so each spectrum
                    // plot stores the same values.
                    if (p.asSpectrum) {
                        LibraryFiles.putDouble(o, "fftWinStart", results.tStart);
                        LibraryFiles.putDouble(o, "fftWinSize", results.winSize);
                        LibraryFiles.putInt(o, "fftWinType", results.window);
                        LibraryFiles.putInt(o, "fftSize", results.fftSize);
                        LibraryFiles.putBool(o, "fftNoDC", results.noDc);
                    }
                    // An unset cursor is NaN, so its key is removed rather than written; optDouble
                    // returns NaN again when the file is loaded.
                    if (p.cursor0.isNaN()) o.remove("curs0");
                    else LibraryFiles.putDouble(o, "curs0", p.cursor0);
                    if (p.cursor1.isNaN()) o.remove("curs1");
                    else LibraryFiles.putDouble(o, "curs1", p.cursor1);
                    JSONArray array = new JSONArray();
                    for (int v : p.keys) {
                        JSONObject o2 = new JSONObject();
                        // Names are stored with their display suffix so that kindOf can get the
                        // vector kind back on load.
                        LibraryFiles.putString(o2, "name", p.getName(v));
                        LibraryFiles.putBool(o2, "log", p.getVector(v).logScale);
                        LibraryFiles.putBool(o2, "dB", p.getVector(v).dB);
                        LibraryFiles.putBool(o2, "split", p.getVector(v).split);
                        array.put(o2);
                    }
                    LibraryFiles.putArray(o, "vars", array);
                }
                LibraryFiles.putObject(plotLoad, p.plotName, o);
            }
            LibraryFiles.writeJson(LibraryFiles.getSavedStatePath("Results.sys"), plotLoad);
        } else new File(LibraryFiles.getSavedStatePath("Results.sys")).delete();
    }

    boolean navigateUp()
    {
        // There is no level to go back to, so the caller handles back itself.
        if(pathStack.empty()) return false;
        // Drops the last segment: "X1.X2." gives k = 2 and path "X1.", while "X1." has no inner
        // dot, gives k = -1, and path becomes "".
        int k = path.substring(0, path.length() - 1).lastIndexOf('.');
        path = k <= 0 ? "" : path.substring(0, k + 1);
        // The parent circuit is reloaded by name and labelled again for the shorter prefix.
        circuit = new Circuit(pathStack.pop(), false, false);
        countSchematicMatches();
        schematic.setSchematic(this, circuit);
        // Up navigation stays on only while more levels remain.
        setHomeUpEnabled(!pathStack.empty());
        updateTitle();
        return true;
    }

    void loadFile(String filePath, String plotName)
    {
        if(filePath == null) return;
        // The path is checked through getSavedStatePath; when there is no such file the call does
        // nothing.
        if(!new File(LibraryFiles.getSavedStatePath(filePath)).isFile()) return;
        asList = false;
        if(filePath.equals(fileName)) {
            // For the same file, only a different plot needs work. It is switched to without
            // parsing, and startRecalc reads its values and moves its pendingKeys into keys.
            if(plotName == null) return;
            for(ResultsData.Plot p : results.plots)
                if(p != plot && plotName.equals(p.plotName)) {
                    this.plot = p;
                    startRecalc();
                    break;
                }
            return;
        }
        if(LibraryFiles.activity != null) LibraryFiles.activity.setRoundVisible(true);
        // A newer load replaces one that has not finished.
        if(loadTask != null) loadTask.cancel(true);
        (loadTask = new LoadResultsTask()).execute(filePath, plotName);
    }

    void showVariableMenu(View view, int popRow)
    {
        if(this.plot == null) return;
        // popRow 0 is the x variable, and list row n is popRow n + 1.
        final int key = this.plot.keys.get(popRow);
        final ResultsData.Waveform v = this.plot.getVector(key);
        PopupMenu popup = new PopupMenu(getActivity(), view);
        Menu m = popup.getMenu();
        // The dB option is never offered for the x variable, row 0.
        if(v.logScale) {
            // Menu ids: 11 Lin, 12 Log, 13 dB, 20 Single/Multi, 21 back to time, 22 Spectrum, 30
            // Split/Merge, and 0 up to opNames.length - 1 for operations. Log is offered only when
            // fitsScale(true) accepts the vector.
            m.add(Menu.NONE, 11, Menu.NONE, "Lin");
            if(popRow != 0)
                if(v.dB) m.add(Menu.NONE, 12, Menu.NONE, "Log");
                else m.add(Menu.NONE, 13, Menu.NONE, "dB");
        } else if(v.fitsScale(true)) {
            m.add(Menu.NONE, 12, Menu.NONE, "Log");
            if(popRow != 0)
                m.add(Menu.NONE, 13, Menu.NONE, "dB");
        }
        if(popRow == 0) {
            // Single/Multi appears when the sweep restarts or multiCurve is already on, so that it
            // can also be turned off.
            if(v.sweepRestarts || plot.multiCurve)
                m.add(Menu.NONE, 20, Menu.NONE, plot.multiCurve ? "Single" : "Multi");
            if(plot.getVariable(key).kind == 2)
                if(plot.asSpectrum) m.add(Menu.NONE, 21, Menu.NONE, "Time");
                else m.add(Menu.NONE, 22, Menu.NONE, "Spectrum");
        } else {
            m.add(Menu.NONE, 30, Menu.NONE, v.split ? "Merge" : "Split");
            // Operations need a following row, and they are offered only if the vector is already
            // arithmetic or its variable has no slot-7 vector.
            if(popRow < plot.keys.size() - 1 && (isArithmetic(key) || plot.getVariable(key).vectors[7] == null)) {
                Menu g = m.addSubMenu(Menu.NONE, 31, Menu.NONE, "Arithmetic");
                int c = 0;
                for(String s : ResultsData.opNames)
                    g.add(Menu.NONE, c++, Menu.NONE, s);
            } }
        // When no entry applies, no empty popup is shown.
        if(m.size() == 0) return;
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                switch(item.getItemId()) {
                    case 11: v.setLogScale(false); v.dB = false; break;
                    case 12: v.setLogScale(true); v.dB = false; break;
                    case 13: v.setLogScale(true); v.dB = true; break;
                    case 20: plot.multiCurve = !plot.multiCurve; break;
                    case 21: plot.asSpectrum = false; plot.remapKeys(); break;
                    case 22:
                        // Without a saved window, the FFT window size is set to the last x value,
                        // e.g. 1e-3 for a run ending at 1 ms. Spectrum mode itself is set only in
                        // onFftSet.
                        if(results.winSize == 0) {
                            double[] wave = plot.getVector(plot.keys.get(0)).data;
                            results.winSize = wave[wave.length - 1];
                        }
                        FftDialog.showFftDialog(getActivity(), ResultsFragment.this, 1, results);
                        break;
                    case 30: v.split = !v.split; break;
                    // Operation ids start at 0, so id 0 clears the operation through
                    // setArithmetic. Any other id not handled above, such as the submenu's 31,
                    // returns false.
                    default: if(item.getItemId() < ResultsData.opNames.length) setArithmetic(popRow, item.getItemId());
                        else return false;
                } updateView();
                graph.setData(plot);
                return true; }
        });
        popup.show();
    }

    void updateTitle()
    {
        // The title always comes from the first plot, whatever plot is shown, followed by the
        // subcircuit path.
        titleText.setText(results.plots.get(0).title + "   " + path);
    }

    class VariableAdapter extends ArrayAdapter<String> {
        public VariableAdapter(Context context, int resource, int textViewResourceId)
        {
            super(context, resource, textViewResourceId);
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent)
        {
            View v = super.getView(position, view, parent);
            // position + 1 skips the x variable in keys.
            ResultsData.Waveform v2 = plot.getVector(plot.keys.get(position + 1));
            int rank = v2 == null ? 0 : v2.rank;
            int x = 0;
            // When the row above holds an operation, the color comes from this vector's rank, so
            // rank 1 gives palette entry 0; otherwise, or for rank 0, it comes from the row
            // position.
            if(plot.getVector(plot.keys.get(position)) != null && isArithmetic(plot.keys.get(position)))
                x = rank;
            Button button = v.findViewById(R.id.results_var_text);
            button.setTextColor(ResultsView.paletteColor(x == 0 ? position : x - 1));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    showVariableMenu(view, position + 1);
                }
            });
            v.findViewById(R.id.results_var_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // The removed row's operation is cleared first. The row above is also reset,
                    // so its operation does not carry over to whatever row now follows it.
                    setArithmetic(position + 1, 0);
                    plot.keys.remove(position + 1);
                    setArithmetic(position, 0);
                    updateView();
                    }
            });
            return v;
        }
    }

    class PlotSpinnerAdapter extends ArrayAdapter<String> {
        public PlotSpinnerAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        void setSubtitle(int position, View v)
        {
            // position indexes results.plots, because the adapter is filled in that order.
            // Example: 3 variables and 1 point give "3 variables,  1 point  ".
            ResultsData.Plot plot = results.plots.get(position);
            String s = plot.nVars + (plot.nVars == 1 ? " variable,  " : " variables,  ");
            s += plot.nPoints + (plot.nPoints == 1 ? " point  " : " points  ");
            ((TextView)v.findViewById(android.R.id.text2)).setText(s);
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup parent)
        {
            View v = super.getDropDownView(position, view, parent);
            setSubtitle(position, v);
            return v;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            View v = super.getView(position, view, parent);
            // The closed spinner shows the subtitle only on large screens, while the drop-down
            // list always shows it.
            if(Prefs.largeScreen) setSubtitle(position, v);
            return v;
        }
    }

    class LoadResultsTask extends AsyncTask<String, Void, ResultsData> {
        /**
         * Index of the plot to show: the one named in args[1], otherwise the first plot.
         */
        int plotIndex = 0;

        @Override
        protected ResultsData doInBackground(String... args)
        {
            // Runs off the UI thread. args holds the file path and the wanted plot name, and the
            // name may be null.
            ResultsData results = new ResultsData();
            if(!results.load(args[0])) return null;
            JSONObject allPlots = LibraryFiles.readJson(LibraryFiles.getSavedStatePath("Results.sys"));
            int c = 0;
            for(ResultsData.Plot plot : results.plots) {
                String selected = args[1];
                if(selected != null && selected.equals(plot.plotName))
                    plotIndex = c;
                // Marks the plot so that updateView applies its saved per-vector settings once its
                // keys are in place.
                plot.restoreVars = true;
                JSONObject plotLoad = allPlots.optJSONObject(plot.plotName);
                if(plotLoad != null) {
                    // Only the shown plot's display mode is restored.
                    if(c == plotIndex) asList = plotLoad.optBoolean("asList", false);
                    plot.multiCurve = plotLoad.optBoolean("multiCurve", false);
                    plot.asSpectrum = plotLoad.optBoolean("asSpectrum", false);
                    if(plot.asSpectrum) {
                        results.tStart = plotLoad.optDouble("fftWinStart", 0);
                        results.winSize = plotLoad.optDouble("fftWinSize", 0);
                        results.window = plotLoad.optInt("fftWinType", 0);
                        // When these keys are missing, the defaults are a 512-point FFT with DC
                        // removed.
                        results.fftSize = plotLoad.optInt("fftSize", 512);
                        results.noDc = plotLoad.optBoolean("fftNoDC", true);
                    }
                    // optDouble without a default gives NaN when the cursor was not saved.
                    plot.cursor0 = plotLoad.optDouble("curs0");
                    plot.cursor1 = plotLoad.optDouble("curs1");
                    JSONArray vars = plotLoad.optJSONArray("vars");
                    if(vars != null)
                        for(int i = 0; i < vars.length(); ++i) {
                            JSONObject o = vars.optJSONObject(i);
                            if(o == null) continue;
                            String name = o.optString("name", "");
                            String baseName = baseName(name);
                            for(int c2 = 0; c2 < plot.nVars; ++c2)
                                if(baseName.equals(plot.variables.get(c2).name)) {
                                    // In spectrum mode every saved row maps to kind 4.
                                    plot.pendingKeys.add(ResultsData.encodeKey(c2, plot.asSpectrum ? 4 : kindOf(name)));
                                    break;
                                } else if(baseName.equals("SPECTRUM") && plot.variables.get(c2).name.equals("TIME")) {
                                plot.pendingKeys.add(ResultsData.encodeKey(c2, 4));
                                break;
                            } }
                }
                // When nothing is restored, the plot falls back to the single key 0.
                if(plot.pendingKeys.isEmpty()) plot.pendingKeys.add(0);
                ++c;
            }
            // Only the selected plot's values are read here. Other plots are read by startRecalc
            // when they are picked in the spinner.
            results.plots.get(plotIndex).readValues();
            if(results.plots.get(plotIndex).pendingKeys.isEmpty()) return null;
            return results;
        }

        @Override
        protected void onPostExecute(ResultsData res)
        {
            if(res == null) {
                if(LibraryFiles.activity != null) LibraryFiles.activity.setRoundVisible(false);
                return;
            }
            // The UI thread takes over the data from here on, and pendingKeys becomes keys before
            // updateView runs.
            results = res;
            fileName = res.fileName;
            dateText.setText(res.plots.get(0).date);
            plotAdapter.clear();
            for(ResultsData.Plot p : res.plots)
                plotAdapter.add(p.plotName);
            plot = results.plots.get(plotIndex);
            plotSpinner.setSelection(plotIndex);
            plot.keys = plot.pendingKeys;
            updateView();
            if(LibraryFiles.activity != null) LibraryFiles.activity.setRoundVisible(false);
            loadTask = null;
        }
    }

    class RecalcTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPostExecute(Void v)
        {
            // Swaps in the keys whose values readValues has just read.
            plot.keys = plot.pendingKeys;
            updateView();
            if(LibraryFiles.activity != null) LibraryFiles.activity.setRoundVisible(false);
            recalcTask = null;
        }

        @Override
        protected Void doInBackground(Void... unused)
        {
            // Reads the plot's values on a worker thread; views are changed only in onPostExecute.
            plot.readValues();
            return null;
        }
    }

    /**
     * Each field holds the latest started task, so it can be cancelled when another one starts or
     * in onStop.
     */
    LoadResultsTask loadTask;
    RecalcTask recalcTask;
}
