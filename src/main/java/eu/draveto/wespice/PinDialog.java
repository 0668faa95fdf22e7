/*
 * Edits a schematic pin's label, text size and alignment, and hands the result back to a listener
 * along with the pin's index. The factory copies the current attributes onto a new fragment,
 * onCreateDialog preloads the widgets from them, and Done triggers submit, which reads the widgets
 * back. A centered pin hides the side checkbox, and submit uses that hidden state to recognise it.
 */
package eu.draveto.wespice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import eu.draveto.wespicedemo.R;

//***************************************************************************
// Dialog for setting pin attributes in a schematic diagram

public class PinDialog extends DialogFragment implements DialogInterface.OnClickListener {

	/**
	 * index is passed back unchanged so the caller can tell which pin was edited.
	 */
	interface PinListener {
		void onPinSet(int index, String name, int size, Paint.Align align);
	}

	PinListener listener;
	String title;
	String initialText;
	EditText nameEdit;
	CheckBox leftBox;
	CheckBox largeBox;
	int index;
	/**
	 * Any value above 1 shows as large; submit returns only 1 or 2.
	 */
	int size;
	Paint.Align align;
	
	static void showPinDialog(Activity activity, PinListener l, int i, String t, String name, int s, Paint.Align a) {
		PinDialog dlg = new PinDialog();
		dlg.listener = l;
		dlg.index = i;
		dlg.title = t;
		dlg.initialText = name;
		dlg.size = s;
		dlg.align =a ;
		dlg.show(activity.getFragmentManager(), "schpin");
	}

	void submit() {
		String name = nameEdit.getText().toString();
		int s = largeBox.isChecked() ? 2 : 1;
		// A checked side box means RIGHT and an unchecked one means LEFT, mirroring how
		// onCreateDialog set it.
		Paint.Align a = leftBox.getVisibility() == View.GONE ? Paint.Align.CENTER :     // hidden when centered
			leftBox.isChecked() ? Paint.Align.RIGHT : Paint.Align.LEFT;
		listener.onPinSet(index, name, s, a);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A fragment recreated without its fields closes itself instead of showing an empty form.
		if (listener == null) { setShowsDialog(false); dismiss(); return null; }
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_schpin, null);
		nameEdit = view.findViewById(R.id.schpin_edit);
		nameEdit.setText(initialText);
		nameEdit.setFilters(Prefs.labelFilter);
		leftBox = view.findViewById(R.id.schpin_textleft);
		// CENTER cannot be changed here; any other alignment is shown through the checkbox, which
		// is checked for anything not LEFT.
		if (align == Paint.Align.CENTER)
			leftBox.setVisibility(View.GONE);
		else
			leftBox.setChecked(align != Paint.Align.LEFT);
		largeBox = view.findViewById(R.id.schpin_large);
		largeBox.setChecked(size > 1);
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
	public void onClick(DialogInterface dialog, int which) {
		// Only Done reports back; Cancel sends nothing to the listener.
		if (which == DialogInterface.BUTTON_POSITIVE)
			submit();
	}
}
