/*
 * Shows a form that edits an array of parameter values in place, then tells a listener when the
 * user confirms. The static factory stores the caller's arrays on a new fragment. onCreateDialog
 * builds one table row for each non-empty name: a text field, or a three-way corner radio group,
 * depending on type. Pressing Done runs collectValues, which writes each row back into the same
 * values array and then calls onApply with type. Both loops skip empty names in the same way,
 * which is how rows stay matched to array entries.
 */
package eu.draveto.wespice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import eu.draveto.wespice.DeviceDef.Corner;
import eu.draveto.wespicedemo.R;

//***************************************************************************
// Dialog for entering parameter values

public class ParamDialog extends DialogFragment implements DialogInterface.OnClickListener {

	/**
	 * Receives the dialog's type as tag after values has been updated, so the caller reads the new
	 * strings from the array it passed in.
	 */
	interface ParamListener {
		void onApply(int tag);
	}

	ParamListener listener;
	String title;
	int type;          // below 100: text values, otherwise corner selection
	/**
	 * These arrays are indexed alike: a null or empty name skips that index in both loops, and
	 * hints may be null.
	 */
	String[] names, hints, values;
	TableLayout table;

	static void showParamDialog(Activity activity, ParamListener l, int t, String pt, String[] n, String[] h, String[] v) {
		ParamDialog dlg = new ParamDialog();
		dlg.listener = l;
		dlg.type = t;
		dlg.title = pt;
		dlg.names = n;
		dlg.hints = h;
		dlg.values = v;
		dlg.show(activity.getFragmentManager(), "param");
	}

	void collectValues() {
		// j counts only the rows actually added, so it lags behind i once a name is skipped; with
		// names {"R", "", "C"}, i=2 reads row 1.
		int j=0;  // index of row
		for (int i=0; i<names.length; i++) {
			if (names[i] != null && names[i].length()!=0) {
				TableRow row = (TableRow)table.getChildAt(j++);
				if (type < 100) {
					EditText value = row.findViewById(R.id.param_value);
					values[i] = value.getText().toString();
				} else {
					RadioGroup corners = row.findViewById(R.id.param_corners);
					// Turns the checked button back into its position in the group and maps that
					// position through cornerValues; this relies on one button being checked, as
					// set when the row was built.
					int k = corners.indexOfChild(corners.findViewById(corners.getCheckedRadioButtonId()));
					values[i] = DeviceDef.cornerValues[k];
				}
			}
		}
		// Runs only after every row has been copied, so the listener sees the complete set.
		listener.onApply(type);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A fragment recreated by the system has none of the fields set by showParamDialog, so it
		// closes itself instead of building an empty form.
		if (listener == null) { setShowsDialog(false); dismiss(); return null; }
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_param, null);
		table = view.findViewById(R.id.param_table);
		for (int i=0; i<names.length; i++)
			if (names[i] != null && names[i].length()!=0) {
				TableRow row = (TableRow)inflater.inflate(R.layout.dialog_param_row, null);
				TextView paramName = row.findViewById(R.id.param_text);
				paramName.setText(names[i]);
				// hints is optional, but when present it must be indexed like names.
				if (hints != null) {
					TextView paramSub = row.findViewById(R.id.param_sub);
					paramSub.setText(hints[i]);
				}
				if (type < 100) {
					EditText paramValue = row.findViewById(R.id.param_value);
					paramValue.setText(values[i]);
					paramValue.setFilters(Prefs.singleLineFilter);
					// Text mode hides the typ, min and max widgets of the shared row layout.
					row.findViewById(R.id.param_typ).setVisibility(View.GONE);
					row.findViewById(R.id.param_min).setVisibility(View.GONE);
					row.findViewById(R.id.param_max).setVisibility(View.GONE);
				} else {
					row.findViewById(R.id.param_value).setVisibility(View.GONE);
					RadioGroup corners = row.findViewById(R.id.param_corners);
					// In corner mode each name must be a Corner constant name, or valueOf throws;
					// its labels fill the group's first three buttons.
					String[] c = Corner.valueOf(names[i]).cornerLabels();
					for (int j=0; j<3; j++) {
						RadioButton radio = (RadioButton)corners.getChildAt(j);
						radio.setText(c[j]);
					}
					// Preselects the button that matches the current value, so collectValues finds
					// a checked one.
					int k = Corner.cornerIndex(values[i]);
					RadioButton radio = (RadioButton)corners.getChildAt(k);
					radio.setChecked(true);
				}
				table.addView(row);
			}
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setTitle(title)
		.setView(view)
		.setPositiveButton("Done", this)
		.setNegativeButton("Cancel", this)
		.create();
		Window window = dialog.getWindow();
		if (window != null)
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		return dialog;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// On screens that are not large, the dialog is stretched across the full width.
		if (!Prefs.largeScreen) {
			Window window = getDialog().getWindow();
			if (window != null)
				window.setGravity(Gravity.FILL_HORIZONTAL);
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancel writes nothing and does not notify the listener.
		if (which == DialogInterface.BUTTON_POSITIVE)
			collectValues();
	}
}
