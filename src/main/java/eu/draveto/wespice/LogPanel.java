/*
 * Shows a scrolling log list in the main activity, loaded from and saved to WeSpice.log under the
 * spice path. Static debug, error, info and warn calls route to the single current panel and drop
 * their messages when none exists. Each entry is one line starting with its level character, then
 * time, module and text, with the oldest entries dropped past 200. Tapping an entry toggles
 * between a fixed-height strip and an expanded view with a column header and home-as-up. The
 * constructor must have run before release, shareLog, collapse or clearEntries, which use current
 * without a null check.
 */
package eu.draveto.wespice;

import android.app.ActionBar;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eu.draveto.wespicedemo.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

class LogPanel implements AdapterView.OnItemClickListener {
	/**
	 * The most recently constructed panel; the level methods copy it to a local before the null
	 * check.
	 */
	static LogPanel current;
	MainActivity activity;
	LogAdapter adapter;
	ListView listView;
	TextView header;
	boolean expanded = false;
	/**
	 * Home-as-up state from before expanding, restored on collapse.
	 */
	boolean savedHomeUp;

	LogPanel(MainActivity a) {
		current = this;
		activity = a;
		adapter = new LogAdapter(activity, R.layout.loglist_item, R.id.loglist_item);
		loadLog();
		listView = activity.findViewById(R.id.log_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// Posted so the list scrolls to the last loaded line after it has been attached.
		listView.post(scrollToEnd);
		header = activity.findViewById(R.id.log_header);
		// Column spacing lines up with the format built in append.
		header.setText("Lev Time                  Module         Text");
		header.setVisibility(View.GONE);
	}

	static void release() {
		current.saveLog();
		current = null;
	}

	/**
	 * Saves first so the shared file includes current entries; returns false and does nothing when
	 * collapsed.
	 */
	static boolean shareLog() {
		if (!current.expanded) return false;
		current.saveLog();
		LibraryFiles.shareFile("/WeSpice.log");
		return true;
	}

	/**
	 * Returns whether the panel was expanded and has now been collapsed.
	 */
	static boolean collapse() {
		if (!current.expanded) return false;
		current.toggleLayout();
		return true;
	}

	Runnable scrollToEnd = new Runnable() {
		@Override
		public void run() {
			if (adapter.getCount() > 0) listView.setSelection(adapter.getCount() - 1);
		}
	};

	/**
	 * A missing or unreadable file leaves the lines read so far; the 200-entry cap is not applied
	 * here.
	 */
	void loadLog() {
		String fn = LibraryFiles.resolveSpicePath("/WeSpice.log");
		BufferedReader bs = null;
		try {
			bs = new BufferedReader(new FileReader(fn));
			String line;
			while ((line = bs.readLine()) != null) adapter.add(line);
			bs.close();
		} catch (IOException ignored) {
		} finally {
			if (bs != null) {
				try {
					bs.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * Format: level uppercased, abbreviated month and day, time with milliseconds, module padded
	 * or cut to 12 characters, text cut to 80. Adapter changes are posted to the list's UI thread,
	 * and each add trims the oldest entries down to 200.
	 */
	void append(char lev, String src, String text) {
		if (adapter == null) return;
		long time = System.currentTimeMillis();
		String line = String.format(Locale.US, "%C   %tb-%<td %<tT.%<tL   %-12.12s   %.80s",
				lev, time, src, text);
		listView.post(new Runnable() {
			@Override
			public void run() {
				adapter.add(line);
				while (adapter.getCount() > 200) adapter.remove(adapter.getItem(0));
				listView.post(scrollToEnd);
			}
		});
	}

	/**
	 * Overwrites the file with the current entries; write errors are ignored.
	 */
	void saveLog() {
		String fn = LibraryFiles.resolveSpicePath("/WeSpice.log");
		BufferedWriter bs = null;
		try {
			bs = new BufferedWriter(new FileWriter(fn));
			for (int i = 0; i < adapter.getCount(); i++) {
				String t = adapter.getItem(i);
				bs.write(t, 0, t.length());
				bs.newLine();
			}
		} catch (IOException ignored) {
		} finally {
			if (bs != null) {
				try {
					bs.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	void toggleLayout() {
		expanded = !expanded;
		header.setVisibility(expanded ? View.VISIBLE : View.GONE);
		ViewGroup.LayoutParams lp = listView.getLayoutParams();
		// Expanded lets the list wrap its content; collapsed returns to the configured
		// Prefs.logListHeight.
		lp.height = expanded ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) Prefs.logListHeight;
		listView.setLayoutParams(lp);
		listView.requestLayout();
		listView.post(scrollToEnd);
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) {
			if (expanded) {
				savedHomeUp = (actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
				actionBar.setDisplayHomeAsUpEnabled(true);
			} else {
				actionBar.setDisplayHomeAsUpEnabled(savedHomeUp);
			}
		}
	}

	/**
	 * Only the list is cleared; the file keeps its lines until the next save.
	 */
	static void clearEntries() {
		current.adapter.clear();
	}

	static void debug(String src, String text) {
		LogPanel panel = current;
		// Debug lines are kept only when Prefs.debugInfo is on.
		if (panel == null || !Prefs.debugInfo) return;
		panel.append('D', src, text);
	}

	static void error(String src, String text) {
		LogPanel panel = current;
		if (panel != null) panel.append('E', src, text);
	}

	static void info(String src, String text) {
		LogPanel panel = current;
		if (panel != null) panel.append('I', src, text);
	}

	static void warn(String src, String text) {
		LogPanel panel = current;
		if (panel != null) panel.append('W', src, text);
	}

	// AdapterView.OnItemClickListener

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		toggleLayout();
	}

	/**
	 * Colors each line by its first character, the level; any level other than D, E or W,
	 * including I, gets the last color.
	 */
	class LogAdapter extends ArrayAdapter<String> {
		public LogAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) super.getView(position, convertView, parent);
			char lev = adapter.getItem(position).charAt(0);
			view.setTextColor(lev == 'D' ? 0xFF8080FF :
					lev == 'E' ? 0xFFFF8080 : lev == 'W' ? 0xFFFF8000 : 0xFF909090);
			return view;
		}
	}
}
