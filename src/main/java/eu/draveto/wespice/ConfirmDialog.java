/*
 * Shows a confirmation box whose title, message and optional negative and neutral labels come from
 * the text arguments, and passes the clicked button back to a ConfirmListener with the request id.
 * The positive button, a labelled negative button and the neutral button all report through
 * onClick; the default Cancel button reports nothing.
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
import android.widget.TextView;

import eu.draveto.wespicedemo.R;

//
// A messagebox with an OK/Cancel choice.
// The calling Activity should impliment ConfirmListener as a way
// to receive the user's choice.
public class ConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener
{
	interface ConfirmListener
	{
		void onConfirmChoice(int requestId, int buttonId);
	}

	ConfirmListener listener;
	int requestId;
	String message, title, negativeLabel, neutralLabel;

	/**
	 * text must hold at least the title; further entries are taken in the order message, negative
	 * label, neutral label, and any beyond the fourth are ignored.
	 */
	static void showConfirm(Activity parent, ConfirmListener listener, int requestId, String... text)
	{
		ConfirmDialog dialog = new ConfirmDialog();
		dialog.listener = listener;
		dialog.requestId = requestId;
		dialog.title = text[0];
		if (text.length > 1) dialog.message = text[1];
		if (text.length > 2) dialog.negativeLabel = text[2];
		if (text.length > 3) dialog.neutralLabel = text[3];
		
		dialog.show(parent.getFragmentManager(), "confirm");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// A recreated fragment has none of the fields set by showConfirm, so a null listener makes
		// it close without showing.
		if (listener == null) { setShowsDialog(false); dismiss(); return null; }

		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_alert, null);
		((TextView) v.findViewById(android.R.id.message)).setText(message);

		// the positive button is labelled with the first word of the title
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setTitle(title)
			.setView(v)
			.setPositiveButton(title.split(" ")[0], this);
		
		// Without a negative label, Cancel gets an empty handler, so cancelling closes the box
		// without calling the listener.
		if (negativeLabel != null)
			builder.setNegativeButton(negativeLabel, this);
		else
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int button) {} });
		
		if (neutralLabel != null)
			builder.setNeutralButton(neutralLabel, this);
		
		AlertDialog dlg = builder.create();
		
		Window wnd = dlg.getWindow();
		if (wnd != null)
			wnd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		return dlg;
	}

	@Override
	public void onClick(DialogInterface dlg, int button) // clicks from dialog
	{
		// buttonId is the DialogInterface constant of the clicked button, such as BUTTON_POSITIVE
		// or BUTTON_NEUTRAL.
		listener.onConfirmChoice(requestId,  button);
	}
}
