/*
 * Shows a picker with a project list beside a list of that project's circuits, plus symbol and
 * schematic previews of the current choice. showPicker fills the fields before the fragment is
 * shown, and onCreateDialog reads them to preselect both lists. Clicks on either list rebuild the
 * title through currentSelectionLabel, which also rewrites selectedPath from the checked rows. The
 * Select button and both previews hand the path to the listener through commitSelection; a preview
 * click also sets MainActivity's tab first.
 */
package eu.draveto.wespice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import eu.draveto.wespicedemo.R;

import java.util.Arrays;

@SuppressWarnings("deprecation")
public class CircuitDialog extends DialogFragment implements DialogInterface.OnClickListener {	
	interface CircuitListener {
		void onCircuitSelected(int requestCode, String circuit);
	}

	CircuitListener listener;
	int 			requestCode;
	int 			gravity;
	String 			title;
	String 			selectedPath;
	SymbolPeek 		symbolPeek;
	SchematicPeek 	schematicPeek;
	ListView 		projectList;
	ListView 		circuitList;
	String 			projects[];
	String 			circuits[];
	
	ArrayAdapter<String> projectAdapter;
	ArrayAdapter<String> circuitAdapter;
	
	static void showPicker(Activity parent, CircuitListener listener, int requestCode, int gravity, String title, String selectedPath) {
		CircuitDialog dialog = new CircuitDialog();
		dialog.listener = listener;
		dialog.requestCode = requestCode;
		// Only large screens keep the requested placement; elsewhere FILL lets the dialog take the
		// whole window.
		dialog.gravity = Prefs.largeScreen ? gravity : Gravity.FILL;
		dialog.title = title;
		if (selectedPath == null) selectedPath = "";
		dialog.selectedPath = selectedPath;
		dialog.show(parent.getFragmentManager(), "circuit");
	}
	
	/**
	 * Besides building the title, this rewrites selectedPath from the checked rows, with an empty
	 * circuit part when no circuit row is checked (-1); callers that load previews depend on this
	 * running first.
	 */
	String currentSelectionLabel() {
		int pos = projectList.getCheckedItemPosition();
		String project = pos < 0 ? "" : projects[pos];
		pos = circuitList.getCheckedItemPosition();
		selectedPath = LibraryFiles.joinPath(project, pos < 0 ? "" : circuits[pos]);
		return title + ": " + selectedPath;
	}
	
	void commitSelection(int tabIndex) {
		if (selectedPath == null || selectedPath.endsWith("/")) return;
		// The tab goes into MainActivity before the listener call, because onCircuitSelected there
		// swaps in the fragment for tabIndex; -1 from the Select button keeps the tab and skips
		// dismiss, since an AlertDialog button closes the dialog itself.
		if (tabIndex >= 0) ((MainActivity) getActivity()).tabIndex = tabIndex;
		listener.onCircuitSelected(requestCode, selectedPath);
		if (tabIndex >= 0) dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The fields are set only by showPicker and are not kept in a Bundle, so a fragment the
		// framework recreates has no listener and removes itself without showing a dialog.
		if (listener == null) { setShowsDialog(false); dismiss(); return null; }
		View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_circuit, null);
		
		projects = LibraryFiles.listDirectories();
		projectAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_1_spinner, projects);
		projectList = layout.findViewById(R.id.circuit_proj);
		projectList.setAdapter(projectAdapter);
		// Binary search assumes the listing is sorted; a miss (negative) leaves no project
		// checked.
		int pos = Arrays.binarySearch(projects, LibraryFiles.firstPathSegment(selectedPath));
		if (pos >= 0) {
			projectList.setItemChecked(pos, true);
			projectList.smoothScrollToPosition(pos);
		}
		circuits = LibraryFiles.listSubdirs(selectedPath);
		circuitAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_1_spinner, circuits);
		circuitList = layout.findViewById(R.id.circuit_circ);
		circuitList.setAdapter(circuitAdapter);
		pos = Arrays.binarySearch(circuits, LibraryFiles.getSubPath(selectedPath));
		if (pos >= 0) {
			circuitList.setItemChecked(pos, true);
			circuitList.smoothScrollToPosition(pos);
		}

	 	symbolPeek = layout.findViewById(R.id.circuit_sympeek);
	 	symbolPeek.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Index into MainActivity.tabTitles: 3 is Symbol, and the schematic preview below
				// uses 0, Schematic.
				commitSelection(3);
			}
		});
	 	symbolPeek.loadSymbol(selectedPath, 0);

	 	schematicPeek = layout.findViewById(R.id.circuit_schpeek);
	 	schematicPeek.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commitSelection(0);
			}
		});
	 	schematicPeek.loadSchematic(selectedPath);

		projectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	        	// A new list drops the circuit check, so the title shows the project path alone
	        	// and both previews are cleared until a circuit is picked.
	        	circuits = LibraryFiles.listSubdirs(LibraryFiles.joinPath(projects[pos], ""));
	     		circuitAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_1_spinner, circuits);
	     		circuitList.setAdapter(circuitAdapter);
	     		getDialog().setTitle(currentSelectionLabel());
	     		symbolPeek.loadSymbol(null, 0);
	     		schematicPeek.loadSchematic(null);
	        }
	    });
		circuitList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	     		// The label call comes first because it updates selectedPath, which the previews
	     		// then load.
	     		getDialog().setTitle(currentSelectionLabel());
	     		symbolPeek.loadSymbol(selectedPath, 0);
	     		schematicPeek.loadSchematic(selectedPath);
	        }
	    });
	
		// The title call also resets selectedPath from the checked rows; if the saved circuit was
		// not found, the path shrinks to its project part.
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		    .setTitle(currentSelectionLabel())
		    .setView(layout)
		    .setPositiveButton("Select", this)
		    .setNegativeButton("Cancel", this).create();
		Window window = dialog.getWindow();
		if (window != null) window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
	    Window window = getDialog().getWindow();
	    // Gravity is set here, once the dialog's window exists.
	    if (window != null) window.setGravity(gravity);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		// Only the positive button commits; Cancel just closes.
		case DialogInterface.BUTTON_POSITIVE:
			commitSelection(-1);
		}
	}
}
