/*
 * Opens each settings page, the help screen and the app's dialogs through the calls its menus use,
 * and checks that each one comes up. opens clears the recorded dialogs, runs the action, and gives
 * it 200 ms. It then asserts the latest dialog is showing and dismisses it, so each check sees
 * only what it opened. start waits for /syslib/C, tab switches tabs and returns the "tab"
 * fragment, and menu hands a RoboMenuItem to a fragment.
 */
package eu.draveto.wespice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.SearchView;

import eu.draveto.wespicedemo.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Each screen and dialog opens through the app's own code with the resources it looks up. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/** Runs what shows a dialog, lets the main looper build it and closes it again. */
	static void opens(String name, Runnable show) throws Exception {
		// Clears recorded dialogs so getLatestDialog cannot return one from an earlier step.
		ShadowDialog.reset();
		show.run();
		Host.run(200);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(name, dialog != null && dialog.isShowing());
		// Dismissing before returning means the next check starts with no dialog on top.
		dialog.dismiss();
		Host.run(50);
	}

	static MainActivity start() throws Exception {
		MainActivity main = Host.start();
		while (!LibraryFiles.getFile("/syslib/C").isDirectory()) Host.run(100);
		return main;
	}

	static Fragment tab(MainActivity main, int index) throws Exception {
		main.tabHost.setCurrentTab(index);
		Host.run(300);
		return main.getFragmentManager().findFragmentByTag("tab");
	}

	static void menu(Fragment fragment, int id) {
		fragment.onOptionsItemSelected(new RoboMenuItem(id));
	}

	@Test
	public void settingsOpenEachPageAndItsDialogs() throws Exception {
		MainActivity main = start();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.item_settings));
		// The intent the settings item started is replayed into a Prefs activity built here.
		Prefs prefs = Robolectric.buildActivity(Prefs.class, shadowOf(main).getNextStartedActivity()).setup().get();
		List<PreferenceActivity.Header> headers = new ArrayList<>();
		prefs.onBuildHeaders(headers);
		assertEquals(6, headers.size());
		HashSet<String> keys = new HashSet<>();
		for (PreferenceActivity.Header header : headers) {
			// Each header's fragment and arguments go through onBuildStartFragmentIntent, giving a
			// Prefs activity for that page alone, whose first fragment is the PrefsPanel read
			// below.
			Prefs page = Robolectric.buildActivity(Prefs.class,
					prefs.onBuildStartFragmentIntent(header.fragment, header.fragmentArguments, 0, 0)).setup().get();
			PreferenceScreen screen = ((PrefsPanel) page.getFragmentManager().getFragments().get(0)).getPreferenceScreen();
			for (int i = 0; i < screen.getPreferenceCount(); i++) {
				Preference pref = screen.getPreference(i);
				keys.add(pref.getKey());
				// colours, lists, reset and create
				if (pref instanceof DialogPreference) opens(pref.getKey(), () -> ReflectionHelpers.callInstanceMethod(pref, "onClick"));
			}
		}
		// Every key in both colour tables must appear on one of the pages.
		for (String[] table : new String[][]{ Prefs.colorKeys, Prefs.traceColorKeys })
			for (String key : table) assertTrue(key, keys.contains(key));
	}

	@Test
	public void helpOpensTabPageAndSearches() throws Exception {
		MainActivity main = start();
		tab(main, 5);
		// With contextHelp on, Help opens the page for the current tab; tab 5 must give Text.html.
		Prefs.contextHelp = true;
		main.onOptionsItemSelected(new RoboMenuItem(R.id.item_help));
		Help help = Robolectric.buildActivity(Help.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("file:///android_asset/Help/Text.html", shadowOf(help.webView).getLastLoadedUrl());
		// The PopupMenu only supplies a real Menu for Help to inflate its options into.
		Menu menu = new PopupMenu(help, help.webView).getMenu();
		help.onCreateOptionsMenu(menu);
		((SearchView) menu.findItem(R.id.help_item_search).getActionView()).setQuery("tab", true);
		help.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.help_item_next).isVisible());
	}

	@Test
	public void dialogsOpen() throws Exception {
		MainActivity main = start();
		assertTrue("info", ShadowDialog.getLatestDialog().isShowing());   // first run creates the libraries
		opens("circuit", () -> main.onClickCircuit(null));

		EditorFragment editor = (EditorFragment) tab(main, 0);
		for (int id : new int[]{ R.id.sch_add_inst, R.id.sch_add_pin, R.id.sch_add_text, R.id.sch_item_lib })
			opens("editor " + id, () -> menu(editor, id));
		for (Circuit.SCI item : editor.circuit.items)   // instance, wire colour
			opens(item.type + " " + item.instName, () -> editor.edit(item));
		// Selecting the first item gives the colour action something to apply to.
		editor.circuit.items.get(0).selected = true;
		opens("colour", () -> menu(editor, R.id.sch_item_color));

		AnalysisFragment analysis = (AnalysisFragment) tab(main, 1);
		for (int id : new int[]{ R.id.ana_item_corns, R.id.ana_item_opts, R.id.ana_item_info, R.id.ana_item_kill })
			opens("analysis " + id, () -> menu(analysis, id));

		ResultsFragment results = (ResultsFragment) tab(main, 2);
		// An empty ResultsData is enough for the FFT dialog to open.
		opens("fft", () -> FftDialog.showFftDialog(main, results, 1, new ResultsData()));
		opens("pick", () -> SchematicPickDialog.showPickDialog(main, results, 2,
				Circuit.ItemType.WIRE, new DeviceDef.Corner[]{ DeviceDef.Corner.V }, true, true));

		// Tab 6 is the file manager, whose menu opens the name and confirm dialogs.
		Fragment files = tab(main, 6);
		opens("file name", () -> menu(files, R.id.file_item_newproj));
		opens("confirm", () -> menu(files, R.id.file_item_rm));
	}
}
