/*
 * Lets the user pick signals or instances by tapping a schematic, descend into subcircuits, and
 * return the chosen names to a callback. The factory builds the heading from the pick type and
 * filter. onCreateDialog loads the circuit of the current directory into a SchematicView that
 * forwards touches here. A tap turns the item under the finger into a name such as V(path.net),
 * I(path.inst) or path.inst, adds the chosen trace suffix, and toggles it in selected. A press on
 * a subcircuit instance pushes the level onto pathStack, back pops it, and the title mirrors the
 * selection or the current path.
 */
package eu.draveto.wespice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioGroup;

import eu.draveto.wespice.DeviceDef.Corner;
import eu.draveto.wespice.Circuit.ItemType;
import eu.draveto.wespice.Circuit.SCI;
import eu.draveto.wespicedemo.R;

import java.util.ArrayList;
import java.util.Stack;

//*************************************************************************
// Displays a schematic diagram for picking signals or instances

public class SchematicPickDialog extends DialogFragment implements DialogInterface.OnClickListener, View.OnClickListener,
ZoomableView.TouchListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * tag is the targetIndex given to showPickDialog; selection is this dialog's own list.
	 */
	interface PickListener {
		void onPicked(int tag, ArrayList<String> selection);
	}

	PickListener callback;
	int targetIndex;
	ItemType pickType;     // can be WIRE or INST
	Corner[] filterTypes;  // null=no instances, empty=all instance types
	boolean multiSelect;
	boolean showTraces;
	RadioGroup traceGroup;
	SchematicView schematic;
	String heading;
	Circuit circuit;  // schematic currently shown
	SCI hovered = null;  // top-most item around touch-point
	/**
	 * Ends with a dot when non-empty, e.g. "X1.X3.", so names can be appended directly.
	 */
	String path = "";     // hierarchical path of the shown subckt
	/**
	 * Stays empty unless the trace group is shown; then it is one of .R, .I, .M or .P.
	 */
	String suffix = "";   // trace suffix
	ArrayList<String> selected = new ArrayList<String>(10);  // what was picked
	/**
	 * Each push is paired with one segment appended to path.
	 */
	Stack<String> pathStack = new Stack<String>();           // names of higher-up subckts

	static void showPickDialog(Activity activity, PickListener l, int tag, ItemType type, Corner[] filter, boolean multi, boolean traces) {
		SchematicPickDialog dlg = new SchematicPickDialog();
		dlg.callback = l;
		dlg.targetIndex = tag;
		dlg.pickType = type;
		dlg.filterTypes = filter;
		dlg.multiSelect = multi;
		dlg.showTraces = traces;
		// Plural ending used in the heading when several items may be picked.
		String s = multi ? "s" : "";

		// With multi on and filter labels A, B, C, INST gives "Select As, Bs or Cs" and WIRE gives
		// "Select signals, As, Bs or Cs"; for INST with a null filter, or any other type, heading
		// stays null.
		switch (type) {
			default:
				break;
			
			case INST:
				if (filter == null)
					break;
				if (filter.length!=0) {
					if (filter.length!=1) {
						dlg.heading = "Select " + filter[0].label() + s;
						// Covers only the middle entries, so "or" always comes before the last
						// label.
						for (int i=1; i<filter.length-1; i++)
							dlg.heading += ", " + filter[i].label() + s;
						dlg.heading += " or " + filter[filter.length-1].label() + s;
					} else {
						dlg.heading = "Select " + filter[0].label() + s;
					}
				} else {
					dlg.heading = "Select instance" + s;
				}
				break;
			
			case WIRE:
				if (filter == null)
					dlg.heading = "Select signal" + s;
				else if (filter.length!=0) {
					dlg.heading = "Select signal" + s;
					for (int i=0; i<filter.length-1; i++)
						dlg.heading += ", " + filter[i].label() + s;
					dlg.heading += " or " + filter[filter.length-1].label() + s;
				} else {
					dlg.heading = "Select signal" + s + " or instance" + s;
				}
				break;
		}
		dlg.show(activity.getFragmentManager(), "pick");
	}

	boolean goBack() {
		if (pathStack.empty())
			return false;
		// Drops the last segment: for "X1.X3." the search in "X1.X3" finds index 2, leaving "X1.";
		// with no earlier dot, path becomes empty.
		int i = path.substring(0,path.length()-1).lastIndexOf('.');
		path = (i>0) ? path.substring(0,i+1) : "";
		// Reloads the parent circuit from the name saved on the stack.
		circuit = new Circuit(pathStack.pop(), false, false);
		schematic.setSchematic(this, circuit);
		// Passing null only refreshes the title for the new level.
		toggleSelection(null);
		return true;
	}

	void toggleSelection(String name) {
		if (name != null) {
			name += suffix;  // was set by user before pick
			// Picking a name that is already selected removes it; otherwise multi-select appends
			// it, while single-select replaces the one entry.
			if (selected.contains(name))
				selected.remove(name);
			else if (multiSelect)
				selected.add(name);
			else if (selected.isEmpty())
				selected.add(name);
			else
				selected.set(0, name);
		}
		// The title shows the selection first, then the subcircuit path, and the bare heading only
		// at top level with nothing picked.
		if (!selected.isEmpty()) {
			String msg = selected.get(0);
			for (int i=1; i<selected.size(); i++)
				msg += ", " + selected.get(i);
			getDialog().setTitle(heading + ":   " + msg);
		} else if (pathStack.empty()) {
			getDialog().setTitle(heading);
		} else {
			getDialog().setTitle(heading + ":   " + path);
		}
	}
	
	@Override
	public void onTap(float xSim, float ySim) {
		// Highlights whatever lies at the touch point and reads it back as the hovered item; the
		// highlight is cleared again on every exit.
		circuit.setAllSelected(false);
		circuit.toggleAt(xSim, ySim);
		hovered = circuit.firstSelected();
		if (hovered != null) {
			switch (pickType) {
				case WIRE:   // WIRE, PIN
					// Wires and pins give voltage names built from the net, e.g. V(X1.out) inside
					// subcircuit X1.
					if (hovered.type == ItemType.WIRE || hovered.type == ItemType.PIN) {
						toggleSelection("V(" + path + hovered.net.netName + ")");
						circuit.setAllSelected(false);
						return;
					}
					// else do same as INST
				case INST:  // INST, WIRE
					// Instances can be picked only when a filter exists: an empty filter accepts
					// any model, a non-empty one only matching corners; in WIRE mode the name
					// becomes I(...).
					if (filterTypes != null && hovered.type == ItemType.INST) {
						if (filterTypes.length!=0) {
							for (Corner a : filterTypes)
								if (hovered.model.corner == a) {
									if (pickType == ItemType.WIRE)
										toggleSelection("I(" + path + hovered.instName + ")");
									else
										toggleSelection(path + hovered.instName);
									// Stops at the first match, so a corner listed twice in the
									// filter does not toggle the name back off.
									break;
								}
						} else if (pickType == ItemType.WIRE) {
							toggleSelection("I(" + path + hovered.instName + ")");
						} else {
							toggleSelection(path + hovered.instName);
						}
					}
					break;
			}
		}
		circuit.setAllSelected(false);
	}

	@Override
	public boolean isHit(float xSim, float ySim) {
		return false;  // not used
	}
	
	@Override
	public void onDown(float xSim, float ySim) {
		circuit.setAllSelected(false);
		circuit.toggleAt(xSim, ySim);
		hovered = circuit.firstSelected();
		if (hovered != null) {
			// Only instances whose model type is Corner.X are descended into, and only if the
			// subcircuit has a drawn schematic.
			if (hovered.type == ItemType.INST && hovered.model.corner == Corner.X) {  // subckt
				Circuit sub = new Circuit(hovered.cir, false, false);
				// Netlist-only subcircuits have nothing to draw, so the view stays on the current
				// level.
				if (!sub.isNetlistOnly()) {
					// Saves the parent's name for goBack before switching to the subcircuit.
					pathStack.push(circuit.name);
					path += hovered.instName + '.';
					circuit = sub;
					schematic.setSchematic(this, circuit);
					toggleSelection(null);
				}
			}
		}
		circuit.setAllSelected(false);
	}

	/**
	 * Drag, long press and release are ignored; picking happens on tap and descent on press.
	 */
	@Override
	public void onDrag(float xSim, float ySim) { }

	@Override
	public void onLongPress(float xSim, float ySim) { }

	@Override
	public void onRelease(float xSim, float ySim) { }

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The suffix applies only to names picked afterwards; entries already selected keep
		// theirs.
		if (checkedId == R.id.schpick_real)
			suffix = ".R";
		else if (checkedId == R.id.schpick_imag)
			suffix = ".I";
		else if (checkedId == R.id.schpick_mag)
			suffix = ".M";
		else if (checkedId == R.id.schpick_phase)
			suffix = ".P";
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// An empty selection is not reported, so the callback never receives an empty list.
		if (which == DialogInterface.BUTTON_POSITIVE && !selected.isEmpty())
			callback.onPicked(targetIndex, selected);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (callback == null) { setShowsDialog(false); dismiss(); return null; }
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_schpick, null);
		schematic = view.findViewById(R.id.schpick_sch);
		// Always starts at the top-level circuit of the current directory, with an empty path and
		// stack.
		circuit = new Circuit(LibraryFiles.getCurrentDirPath(), false, false);
		schematic.setSchematic(this, circuit);
		traceGroup = view.findViewById(R.id.schpick_traces);
		if (showTraces) {
			traceGroup.setOnCheckedChangeListener(this);
			// Checking magnitude fires the listener above, so suffix starts as .M.
			traceGroup.check(R.id.schpick_mag);
		} else {
			traceGroup.setVisibility(View.GONE);
		}

		// The subclass lets the back key climb out of subcircuits before the dialog closes.
		AlertDialog dialog = new PickAlertDialog(getActivity());
		dialog.setTitle(heading);
		dialog.setView(view);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Select", this);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", this);
		Window window = dialog.getWindow();
		if (window != null)
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		return dialog;
	}

	// Note: back-button handled by custom alert-dialog
	@Override
	public void onStart() {
		super.onStart();
		Window window = getDialog().getWindow();
		if (window != null)
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	@Override
	public void onClick(View v) {  // NOTE: back-button
		// A registered view steps up one level; at top level the false result is ignored and
		// nothing happens.
		goBack();
	}

	class PickAlertDialog extends AlertDialog {
	    protected PickAlertDialog(Context context) {
	        super(context);
	    }

	    @Override
	    public void onBackPressed() {
			// Closes only once already at the top level.
			if (!goBack())
				super.onBackPressed();
	    }
	}
}
