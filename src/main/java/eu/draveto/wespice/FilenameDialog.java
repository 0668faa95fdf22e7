/*
 * Prompts for one line of text and gives it to a FilenameListener with the request id, either
 * through the OK button or through the keyboard's editor action. Both routes go through
 * submitName, which drops empty input.
 */
package eu.draveto.wespice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import eu.draveto.wespicedemo.R;

//
// A messagebox that prompts for a filename.
// The calling Activity should impliment FilenameListener as a way
// to receive the answer.
public class FilenameDialog extends DialogFragment implements TextView.OnEditorActionListener, DialogInterface.OnClickListener
{
	interface FilenameListener
	{
		void onFilenameEntered(int requestId, String name);
	}
	
	FilenameListener listener;
	int requestId;
	String title, initialName;
	EditText nameEdit;
	
	static void showFilename(Activity parent, FilenameListener listener, int requestId, String title, String initialName)
	{
		FilenameDialog dialog = new FilenameDialog();
		dialog.listener = listener;
		dialog.requestId = requestId;
		dialog.title = title;
		dialog.initialName = initialName;
		dialog.show(parent.getFragmentManager(), "filename");
	}
	
	void submitName()
	{
		// Empty text makes no callback, so OK or the editor action on an empty field just closes
		// the prompt.
		if (nameEdit.getText().toString().length() == 0) return;
		listener.onFilenameEntered(requestId, nameEdit.getText().toString());
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// A recreated fragment lacks the listener from showFilename and closes at once.
		if (listener == null) { setShowsDialog(false); dismiss(); return null; }
		LayoutInflater inf = getActivity().getLayoutInflater();
		nameEdit = (EditText) inf.inflate(R.layout.dialog_filename, null);
		nameEdit.setText(initialName);
		nameEdit.setOnEditorActionListener(this);
		// Requests below 100 are treated as file names and get Prefs.filenameFilter; higher ones
		// get the label filter.
		if (requestId < 100) nameEdit.setFilters(Prefs.filenameFilter);
		else nameEdit.setFilters(Prefs.labelFilter);
		
		AlertDialog dlg = new AlertDialog.Builder(getActivity())
								.setTitle(title)
								.setView(nameEdit)
								.setPositiveButton("OK", this)
								.setNegativeButton("Cancel", this).create();
		
		Window wnd = dlg.getWindow();
		if (wnd != null)
			wnd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		return dlg;
	}
	
	/**
	 * Any editor action, such as the keyboard's done key, submits; dismiss is called here because
	 * only the AlertDialog buttons close the dialog by themselves, and returning true consumes the
	 * action.
	 */
	@Override
	public boolean onEditorAction(TextView textview, int actionId, KeyEvent key)
	{
		submitName();
		dismiss();
		return true;
	}
	
	@Override
	public void onClick(DialogInterface dlg, int button)
	{
		if (button == DialogInterface.BUTTON_POSITIVE)
			submitName();
	}
}
