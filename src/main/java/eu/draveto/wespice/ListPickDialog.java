/*
 * Shows a list of names in an alert dialog for picking one or, in multi-select mode, several.
 * showListPicker sets every field before the dialog is shown, and the choice callbacks keep
 * checked up to date. Select sends the checked names to the listener, each with the chosen trace
 * suffix when complex, Schematic sends null, and Cancel sends nothing.
 */
package eu.draveto.wespice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

//*************************************************************************
// Picks result variables from a list, or passes on to picking them from the schematic

public class ListPickDialog extends DialogFragment implements DialogInterface.OnClickListener,
DialogInterface.OnMultiChoiceClickListener {

	/**
	 * Receives the picked names, each with the trace suffix appended for complex plots, or null
	 * when the user asks to pick from the schematic instead.
	 */
	interface ListPickListener {
		void onListPicked(int tag, ArrayList<String> picks);
	}

	/**
	 * TRACES and SUFFIXES match by index, so the radio button at position i adds SUFFIXES[i]; for
	 * example, Mag adds ".M".
	 */
	static final String[] TRACES = { "Real", "Imag", "Mag", "Phase" };
	static final String[] SUFFIXES = { ".R", ".I", ".M", ".P" };

	ListPickListener callback;
	int targetIndex;
	String[] names;
	boolean multiSelect;
	boolean showTraces;
	boolean[] checked;
	RadioGroup traceGroup;

	static void showListPicker(Activity activity, ListPickListener l, int tag, ArrayList<String> names, boolean multi, boolean complex) {
		ListPickDialog dlg = new ListPickDialog();
		dlg.callback = l;
		dlg.targetIndex = tag;
		dlg.names = names.toArray(new String[0]);
		dlg.checked = new boolean[dlg.names.length];
		dlg.multiSelect = multi;
		dlg.showTraces = complex;
		dlg.show(activity.getFragmentManager(), "listpick");
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// checked is the same array given to setMultiChoiceItems, so it stays in step with the
		// ticked rows.
		checked[which] = isChecked;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which >= 0) {  // single choice: only the last pick counts
			checked = new boolean[names.length];
			checked[which] = true;
		} else if (which == DialogInterface.BUTTON_NEUTRAL) {
			callback.onListPicked(targetIndex, null);
		} else if (which == DialogInterface.BUTTON_POSITIVE) {
			// The suffix comes from the checked button's position in the group; traceGroup exists
			// only when showTraces is set.
			String suffix = showTraces ? SUFFIXES[traceGroup.indexOfChild(
					traceGroup.findViewById(traceGroup.getCheckedRadioButtonId()))] : "";
			ArrayList<String> picks = new ArrayList<String>(names.length);
			for (int i = 0; i < names.length; i++)
				if (checked[i]) picks.add(names[i] + suffix);
			// If nothing is checked, Select triggers no callback.
			if (!picks.isEmpty())
				callback.onListPicked(targetIndex, picks);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Only showListPicker sets callback, so an instance made any other way dismisses itself
		// instead of showing a dialog whose result has nowhere to go.
		if (callback == null) { setShowsDialog(false); dismiss(); return null; }
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setTitle(multiSelect ? "Select signals" : "Select signal")
			.setPositiveButton("Select", this)
			.setNeutralButton("Schematic", this)
			.setNegativeButton("Cancel", this);
		if (multiSelect)
			builder.setMultiChoiceItems(names, checked, this);
		else
			builder.setSingleChoiceItems(names, -1, this);
		if (showTraces) {
			// Magnitude is checked by default, as in SchematicPickDialog.
			traceGroup = new RadioGroup(getActivity());
			traceGroup.setOrientation(LinearLayout.HORIZONTAL);
			for (String s : TRACES) {
				RadioButton b = new RadioButton(getActivity());
				b.setText(s);
				traceGroup.addView(b);
			}
			((RadioButton) traceGroup.getChildAt(2)).setChecked(true);
			builder.setView(traceGroup);
		}
		return builder.create();
	}
}
