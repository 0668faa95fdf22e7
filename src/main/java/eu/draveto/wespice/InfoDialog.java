/*
 * Shows a title and a message with an icon and an OK button that only closes it; nothing is
 * reported back.
 */
package eu.draveto.wespice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import eu.draveto.wespicedemo.R;

//
// A simple message with a title and an OK button.
public class InfoDialog extends DialogFragment
{
	String title, message;

	static void showInfo(Activity parent, String title, String message)
	{
		InfoDialog dialog = new InfoDialog();
		dialog.title = title;
		dialog.message = message;
		dialog.show(parent.getFragmentManager(), "info");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The title is checked because there is no listener; a recreated fragment has a null title
		// and closes without showing.
		if (title == null) { setShowsDialog(false); dismiss(); return null; }

		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_alert, null);
		((TextView) v.findViewById(android.R.id.message)).setText(message);

		return new AlertDialog.Builder(getActivity(), R.style.AppTheme)
			.setIcon(R.drawable.action_about)
			.setTitle(title)
			.setView(v)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int button) {} })
			.create();
	}
}
