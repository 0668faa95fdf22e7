/*
 * Edits a schematic text item's string, orientation, size and alignment, and reports all of them
 * to a listener with the item index. The factory copies the current attributes onto a new
 * fragment, onCreateDialog preloads the widgets, and Done calls submit to read them back. The text
 * field is hidden for indexes above 10. Titles starting with "Param" restrict input through the
 * no-space filter.
 */
package eu.draveto.wespice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import eu.draveto.wespicedemo.R;

//***************************************************************************
// Dialog for entering text or attributes of text, in a schematic diagram

public class TextDialog extends DialogFragment implements DialogInterface.OnClickListener {

	/**
	 * All values are reported together, whether changed or not.
	 */
	interface TextListener {
		void onTextSet(int index, String text, boolean vertical, int size, Paint.Align align);
	}

	TextListener listener;
	String title;
	String initialText;
	EditText textEdit;
	CheckBox verticalBox;
	CheckBox largeBox;
	RadioGroup alignGroup;
	int index;
	boolean vertical;
	/**
	 * Any value above 1 shows as large; submit returns only 1 or 2.
	 */
	int size;
	Paint.Align align;

	static void showTextDialog(Activity activity, TextListener l, int i, String t, String text, boolean v, int s, Paint.Align a) {
		TextDialog dlg = new TextDialog();
		dlg.listener = l;
		dlg.index = i;
		dlg.title = t;
		dlg.initialText = text;
		dlg.vertical = v;
		dlg.size = s;
		dlg.align = a;
		dlg.show(activity.getFragmentManager(), "text");
	}

	void submit() {
		String text = textEdit.getText().toString();  // user may have edited it
		boolean v = verticalBox.isChecked();
		int s = largeBox.isChecked() ? 2 : 1;
		int checkedId = alignGroup.getCheckedRadioButtonId();
		// Anything other than center or right, including no checked button, becomes LEFT.
		Paint.Align a = (checkedId==R.id.text_center) ? Paint.Align.CENTER :
			(checkedId==R.id.text_right) ? Paint.Align.RIGHT : Paint.Align.LEFT;
		listener.onTextSet(index, text, v, s, a);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (listener == null) { setShowsDialog(false); dismiss(); return null; }
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_text, null);
		textEdit = view.findViewById(R.id.text_edit);
		textEdit.setText(initialText);
		// For indexes above 10 the text cannot be edited here, so submit returns the initial text
		// unchanged.
		if (index > 10)
			textEdit.setVisibility(View.GONE);
		// title must be non-null because of this check.
		if (title.startsWith("Param"))
			textEdit.setFilters(Prefs.noSpaceFilter);
		
		verticalBox = view.findViewById(R.id.text_vertical);
		verticalBox.setChecked(vertical);
		largeBox = view.findViewById(R.id.text_large);
		largeBox.setChecked(size > 1);
		
		alignGroup = view.findViewById(R.id.text_align);
		// align must be non-null, since a switch on a null enum throws.
		switch (align) {
		case LEFT:
			alignGroup.check(R.id.text_left);
			break;
		case CENTER:
			alignGroup.check(R.id.text_center);
			break;
		case RIGHT:
			alignGroup.check(R.id.text_right);
			break;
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
		// Only Done reports back; Cancel sends nothing to the listener.
		if (which == DialogInterface.BUTTON_POSITIVE)
			submit();
	}
}
