/*
 * Shows the simulator's text output and error files for one circuit directory in a scrollable
 * dialog. The factory stores the directory, and onCreateDialog reads Spice.out and Spice.err
 * through readSpiceFile. The error pane turns green with a fixed message when the error text is
 * empty or cannot be read. Read failures are logged and show up as empty text.
 */
package eu.draveto.wespice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import eu.draveto.wespicedemo.R;

import java.io.FileReader;
import java.io.IOException;

//***************************************************************************
// Display contents of Spice.out and Spice.err

public class SpiceOutputDialog extends DialogFragment {

	String circuitDir;
	
	static void showSpiceOutput(Activity activity, String circuitDir) {
		SpiceOutputDialog dlg = new SpiceOutputDialog();
		dlg.circuitDir = circuitDir;
		dlg.show(activity.getFragmentManager(), "spiceout");
	}

	String readSpiceFile(String ending) {
		// Reads up to Prefs.textFileSize characters in one call, so a longer file is shown cut
		// off.
		char[] text = new char[Prefs.textFileSize];
		String textFile = LibraryFiles.joinProjectPath(circuitDir, "Spice" + ending);
		FileReader in = null;
		try {
			in = new FileReader(textFile);
			int c = in.read(text, 0, Prefs.textFileSize);
			// read returns -1 for an empty file; clamping it to 0 gives an empty string instead of
			// an exception from the String constructor.
			if (c < 0) c = 0;
			return new String(text, 0, c);
		} catch (IOException e) {
			// report error
			LogPanel.warn("SpiceOut", "Unable to load " + LibraryFiles.shortPath(textFile));
			return "";
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) { }
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A recreated fragment has no directory, so it closes itself.
		if (circuitDir == null) { setShowsDialog(false); dismiss(); return null; }
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_spiceout, null);
		TextView textOut = view.findViewById(R.id.spiceout_out);
		textOut.setText(readSpiceFile(".out"));
		textOut.setMovementMethod(new ScrollingMovementMethod());
		TextView textErr = view.findViewById(R.id.spiceout_err);
		// Error output that holds only whitespace counts as no errors.
		String err = readSpiceFile(".err").trim();
		if (err.length()==0) {
			// ARGB colours: opaque green for success and opaque orange for errors.
			textErr.setTextColor(0xFF00E000);
			err = "No errors";
		} else {
			textErr.setTextColor(0xFFFF8000);
		}
		textErr.setText(err);
		textErr.setMovementMethod(new ScrollingMovementMethod());
		
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setTitle("SPICE output for " + circuitDir)
		.setView(view)
		.setPositiveButton("Done", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {  }
		}).create();
		Window window = dialog.getWindow();
		if (window != null)
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		return dialog;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Window window = getDialog().getWindow();
		if (window != null)
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
