/*
 * Lists the library directory names from LibraryFiles.listDirectories and, when Change is pressed,
 * hands the checked name and the state of the deep check box to a LibraryListener. The names array
 * is kept so that the checked list position can be mapped back to a name.
 */
package eu.draveto.wespice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import eu.draveto.wespicedemo.R;

//
// Lets the user pick a library for the selected instances.
// The caller should implement LibraryListener as a way
// to receive the user's choice.
public class EditProjectDialog extends DialogFragment implements DialogInterface.OnClickListener
{
	interface LibraryListener
	{
		void onLibraryChosen(String libname, boolean deep);
	}

	LibraryListener listener;
	ArrayAdapter<String> adapter;
	String[] libraryNames;
	
	ListView libraryList;
	CheckBox deepCheck;
	
	static void showEditProject(Activity parent, LibraryListener listener)
	{
		EditProjectDialog dialog = new EditProjectDialog();
		dialog.listener = listener;
		dialog.show(parent.getFragmentManager(), "editproj");
	}
	
	void applyLibrary()
	{
		int index = libraryList.getCheckedItemPosition();
		// getCheckedItemPosition gives INVALID_POSITION when no row is checked; the listener is
		// then not called, so Change with nothing picked just closes the dialog.
		if (index == ListView.INVALID_POSITION) return ;
		listener.onLibraryChosen(libraryNames[index],  deepCheck.isChecked());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Guards a recreated fragment, which lacks the listener set in showEditProject.
		if (listener == null) { setShowsDialog(false); dismiss(); return null; }

		final View contents = getActivity().getLayoutInflater().inflate(R.layout.dialog_editproj, null);

		deepCheck = contents.findViewById(R.id.editproj_deep);
		// libraryNames must stay in the adapter's order, since applyLibrary indexes it with the
		// list position.
		libraryNames = LibraryFiles.listDirectories();
		adapter = new ArrayAdapter<String>(getActivity(), R.layout.list_1_spinner, libraryNames);
		
		libraryList = contents.findViewById(R.id.editproj_list);
		libraryList.setAdapter(adapter);

		AlertDialog dlg = new AlertDialog.Builder(getActivity())
			.setTitle("Change library for selected instances")
			.setView(contents)
			.setPositiveButton("Change", this)
			.setNegativeButton("Cancel", this).create();
		
		Window wnd = dlg.getWindow();
		if (wnd != null)
			wnd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		return dlg;
	}
	
	@Override
	public void onClick(DialogInterface dlg, int button) // clicks from dialog
	{
		// Cancel also arrives here but is ignored.
		if (button == DialogInterface.BUTTON_POSITIVE)
			applyLibrary();
	}
}
