/*
 * Shows one page of the settings screen, picking its XML from the "resource" argument and
 * defaulting to the general page. It registers itself for shared preference changes while alive;
 * on any change it marks Prefs.prefsChanged and refreshes the summaries of three list settings. It
 * disables the two switches that Prefs.loadSettings forces, so the screen matches the stored
 * values.
 */
package eu.draveto.wespice;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import eu.draveto.wespicedemo.R;

public class PrefsPanel extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {
                                                    // listener detect settings changes
	// ---------------------------------------------------------------------------------------------
	
	void updateSummaries() {
		
        // Each page holds only some of these lists, so a missing one comes back null and is
        // skipped.
        ListPreference list = (ListPreference) findPreference("textFileSize");
        if (list != null) {
            // Shows the label of the chosen entry rather than the stored number, for example a
            // label for "5000".
            list.setSummary(list.getEntry());
        }
        list = (ListPreference) findPreference("cursorTimeout");
		if (list != null) {
			list.setSummary(list.getEntry());
		}
		list = (ListPreference) findPreference("spiceThreads");
		if (list != null) {
			list.setSummary(list.getEntry());
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Any value other than the five known names, including "general", loads the general page.
        String resource = getArguments().getString("resource");
        int id;
        if (resource.equals("editors")) {
            id = R.xml.pref_editors;
        } else if (resource.equals("spice")) {
            id = R.xml.pref_spice;
        } else if (resource.equals("colors")) {
            id = R.xml.pref_colors;
        } else if (resource.equals("traces")) {
            id = R.xml.pref_traces;
        } else if (resource.equals("reset")) {
            id = R.xml.pref_reset;
        } else {
            id = R.xml.pref_general;
        }
        addPreferencesFromResource(id);
		// Registered only after the XML is added, so that getPreferenceScreen is not null.
		getPreferenceScreen().getSharedPreferences().
						registerOnSharedPreferenceChangeListener(this);
					
		// Same conditions under which loadSettings forces these values to false.
		if (!Prefs.largeScreen) {
			Preference pref = findPreference("textInBar");
			if (pref != null) pref.setEnabled(false);
		}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Preference pref = findPreference("showCpu");
            if (pref != null) pref.setEnabled(false);
        }
		updateSummaries();
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
		// Fires for a change to any key, not only keys shown on this page.
		Prefs.prefsChanged = true;
		updateSummaries(); 
 	}	
}
