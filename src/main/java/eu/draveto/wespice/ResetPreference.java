/*
 * Adds a confirmation dialog that, when accepted, erases every stored setting and reloads Prefs.
 */
package eu.draveto.wespice;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import eu.draveto.wespicedemo.R;

public class ResetPreference extends DialogPreference {

	public ResetPreference(Context context, AttributeSet attrs) {

		super(context, attrs);
		setDialogIcon(android.R.drawable.ic_dialog_alert);
		setDialogLayoutResource(R.layout.dialog_alert);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		
		if (positiveResult) {
			SharedPreferences.Editor editor = getEditor();
			// commit is synchronous, so loadSettings reads the emptied store and falls back to the
			// defaults written in its code, not the XML defaults.
			editor.clear();
			editor.commit();
			Prefs.prefsChanged = true;
			Prefs.loadSettings(getContext());
		}
	}
}
