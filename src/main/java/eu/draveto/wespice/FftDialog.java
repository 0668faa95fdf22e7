/*
 * Edits the FFT fields of a ResultsData in place: window start, window size, window type, FFT size
 * and the no-DC flag. onCreateDialog copies the current values into two text fields, two spinners
 * and a check box. Done runs applyFft, which writes them back to the same object and then passes
 * the FftListener only the request id, so the listener reads the new values from its own
 * ResultsData. Cancel leaves the object untouched.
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
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import eu.draveto.wespicedemo.R;

//
// Edits the FFT parameters of a ResultsData.
// The caller should implement FftListener as a way
// to be told when the settings were changed.
public class FftDialog extends DialogFragment implements DialogInterface.OnClickListener
{
	interface FftListener
	{
		void onFftSet(int requestId);
	}

	FftListener listener;
	
	int requestId;
	/**
	 * The caller's own object, so the writes in applyFft are what the caller sees.
	 */
	ResultsData settings;
	
	LayoutInflater inflater;
	EditText winStartEdit, winSizeEdit;
	Spinner windowTypeSpinner, fftSizeSpinner;
	CheckBox noDcCheck;
	
	static void showFftDialog(Activity parent, FftListener listener, int requestId, ResultsData settings) {
		FftDialog dialog = new FftDialog();
		dialog.listener = listener;
		dialog.requestId = requestId;
		dialog.settings = settings;
		dialog.show(parent.getFragmentManager(), "fft");
	}
	
	/**
	 * A parse failure leaves settings unchanged and the listener uncalled, and says so in a toast.
	 */
	void applyFft()
	{
		try {
			// The start is parsed into a local first, so a bad start or window size throws before
			// any field of settings is written.
			double winStart = Double.valueOf(winStartEdit.getText().toString());
			settings.winSize = Double.valueOf(winSizeEdit.getText().toString());
			settings.tStart = winStart;
			// window is stored as the spinner position, an index into ResultsData.windowNames.
			settings.window = windowTypeSpinner.getSelectedItemPosition();
			// The size spinner holds strings, so the selected one is parsed back to an int.
			settings.fftSize = Integer.valueOf((String) fftSizeSpinner.getSelectedItem());
			settings.noDc = noDcCheck.isChecked();
		} catch (Exception e) {
			Toast.makeText(getActivity(), "Invalid number", Toast.LENGTH_SHORT).show();
			return;
		}
		listener.onFftSet(requestId);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// A recreated fragment has no listener or settings, so it closes before reading settings.
		if (listener == null) { setShowsDialog(false); dismiss(); return null; }

		inflater = getActivity().getLayoutInflater();
		View contents = inflater.inflate(R.layout.dialog_fft, null);
		
		winStartEdit = contents.findViewById(R.id.fft_winstart);
		winStartEdit.setText(Double.toString(settings.tStart));
		winStartEdit.setFilters(Prefs.singleLineFilter);

		winSizeEdit = contents.findViewById(R.id.fft_winsiz);
		winSizeEdit.setText(Double.toString(settings.winSize));
		winSizeEdit.setFilters(Prefs.singleLineFilter);
		
		ArrayAdapter<String> windowAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_1_spinner, ResultsData.windowNames);
		windowAdapter.setDropDownViewResource(R.layout.list_1_spinner);
		windowTypeSpinner = contents.findViewById(R.id.fft_wintype);
		windowTypeSpinner.setAdapter(windowAdapter);
		windowTypeSpinner.setSelection(settings.window);
		
		ArrayAdapter<String> sizeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_1_spinner, ResultsData.fftSizes);
		sizeAdapter.setDropDownViewResource(R.layout.list_1_spinner);
		fftSizeSpinner = contents.findViewById(R.id.fft_size);
		fftSizeSpinner.setAdapter(sizeAdapter);
		// If the current size matches no entry of ResultsData.fftSizes, the spinner falls back to
		// its third entry, index 2.
		int index = 2;
		for (String s : ResultsData.fftSizes)
			if (s.equals(Integer.toString(settings.fftSize)))
				{ index = sizeAdapter.getPosition(s); break; }
		fftSizeSpinner.setSelection(index);
		
		noDcCheck = contents.findViewById(R.id.fft_no_dc);
		noDcCheck.setChecked(settings.noDc);
		
		AlertDialog dlg = new AlertDialog.Builder(getActivity())
								.setTitle("FFT parameters")
								.setView(contents)
								.setPositiveButton("Done", this)
								.setNegativeButton("Cancel", this).create();
		
		Window wnd = dlg.getWindow();
		if (wnd != null)
			wnd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);



		return dlg;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Runs after super.onStart, when the dialog and its window exist; only small screens get
		// the full-width gravity.
		if (!Prefs.largeScreen) { // cover the whole width of the screen
			Window w = getDialog().getWindow(); 
			if (w != null) w.setGravity(Gravity.FILL_HORIZONTAL);
		}
	}

	@Override
	public void onClick(DialogInterface dlg, int button) // clicks from dialog
	{
		if (button == DialogInterface.BUTTON_POSITIVE)
			applyFft();
	}
}
