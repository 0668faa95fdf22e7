/*
 * Runs the editing screen: an action bar with a circuit button and tab spinner, a TabHost with the
 * same seven tabs, and one fragment tagged "tab" in frame_full. The first onResume sets up library
 * folders, possibly via an asynchronous copy that onPathReady completes, then restores tabIndex
 * and shows its fragment. Tab picks from either navigator pass through selectTab and
 * swapTabFragment; circuit, project and back navigation remove the tab fragment, change the folder
 * in LibraryFiles, relabel the circuit button and swap in a new fragment. The Refreshable,
 * BusyChecker and KeyHandler fields, when set, let the content join refreshes, back handling and
 * key presses.
 */
package eu.draveto.wespice;

import android.Manifest;
import android.app.ActionBar;
import android.app.ActionBar.OnMenuVisibilityListener;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnAttachStateChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.print.PrintHelper;

import eu.draveto.wespicedemo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

/**
 * Hosts the tabbed editor. Each tab index maps to its own fragment (Symbol and Models fall back
 * to the schematic EditorFragment), and tab state is persisted as "tabIndex" in the "WeSpice"
 * root JSON when the activity is destroyed.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends Activity implements OnItemSelectedListener, OnTabChangeListener, CircuitDialog.CircuitListener, ConfirmDialog.ConfirmListener, LibraryFiles.PathCallback {
	
    /**
     * Called from updateViews so the current content can redraw after preference or folder
     * changes.
     */
    interface Refreshable {
		void refresh();
	}

	/**
	 * While it reports busy, handleBackPress swallows the back press.
	 */
	interface BusyChecker {
		boolean isBusy();
	}
	
    /**
     * Gets only the first press of a key (repeat count 0); returning true consumes it.
     */
    interface KeyHandler {
		boolean handleKey(int keyCode );
	}

	/**
	 * Order matters: the position is the tabIndex, the spinner position and the TabHost tab, and
	 * the title is passed to Help as the "tab" extra.
	 */
	static final String tabTitles[] = new String[] {
    		"Schematic", "Analysis", "Results", "Symbol", "Models", "Text Edit", "File Mgr"
    };
	/**
	 * Same order as tabTitles, used when the screen is not large.
	 */
	static final String tabShortTitles[] = new String[] {
		"Sch", "Ana", "Res", "Sym", "Mdl", "Txt", "File"
};
    
    TabHost		tabHost;
    TabWidget	tabWidget;
    Button		circuitButton;
    Spinner		tabSpinner;
    View		contentView;
    
    MenuItem	roundItem;
    CpuLoad		cpuLoad;
    /**
     * Kept because roundItem is null until the menu is prepared; onPrepareOptionsMenu reapplies
     * it.
     */
    boolean roundVisible;

	/**
	 * Current tab; CircuitDialog may set it before calling onCircuitSelected, and onDestroy
	 * persists it.
	 */
	int		tabIndex;
    /**
     * Cleared in onStop; onPathReady skips fragment changes while it is false.
     */
    boolean started;
    boolean resumed;
    /**
     * Makes the folder setup in onResume run only once per activity instance.
     */
    boolean firstResume = true;
    /**
     * Set while the legacy folder copy runs, so onPathReady knows to finish startup.
     */
    boolean pendingLibMove = false;
    String pendingPath = null;

    Refreshable refresher;
	BusyChecker busyChecker;
	KeyHandler	keyHandler;

/**
 * Callback for path operations; after a library move it repeats the startup of onResume, then
 * rebuilds the tab fragment when the activity is started.
 */
@Override
public void onPathReady(String path) {
		if (pendingLibMove) {
			pendingLibMove = false;
			// Any failure counted during the copy keeps the app off the external folder.
			LibraryFiles.useExternalDir = (LibraryFiles.failCount == 0);
		    if (!LibraryFiles.init()) {
				Toast.makeText(this, "Failed to access WeSpice folders.", Toast.LENGTH_LONG).show();
				finish();
			}
		    new LogPanel(this);
			// On the failed path only the log panel, which onDestroy releases, is made.
			if (isFinishing()) return;
			if (LibraryFiles.useExternalDir) {
				LogPanel.info("Libs", "Moved to " + LibraryFiles.fixStoragePath(path));
				LibraryFiles.removeLibraries();
			} else {
				LogPanel.info("Libs", "Move failed");
			}
			JSONObject jObj = LibraryFiles.getRootJson("WeSpice");
			tabIndex = jObj.optInt("tabIndex", 0);
			circuitButton.setText(LibraryFiles.getCurrentDirPath());
	        // The done sound is posted to the main looper one second later.
	        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					LibraryFiles.playSound(LibraryFiles.doneSound);
				}
			}, 1000);
		}
		// Fragment transactions are skipped while stopped, since committing after the state is
		// saved throws IllegalStateException.
		if (!started) return;
		removeTabFragments();
		swapTabFragment();
		updateViews();
	}

    /**
     * Order of consumers: open log panel, busy content, then folder history; false means nothing
     * took the press, so onBackPressed asks to exit.
     */
    boolean handleBackPress() {
    	if (LogPanel.collapse()) return true;
		if (busyChecker != null && busyChecker.isBusy()) return true;
		if (tryGoBack()) return true;
		return false;
    }
    
    void setHomeUpEnabled(Boolean enabled) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(enabled);
	}

    /**
     * Request codes: 1 exit, which ignores the button and finishes; 2 library update, where
     * positive copies and negative records the version to skip; 3 rating, whose answers set
     * appStarts against the threshold of 20 checked in onResume.
     */
    @Override
    public void onConfirmChoice(int requestCode, int which) {
    	switch (requestCode) {
    	case 1:
    		finish();
    		break;
    	case 2:
    		if (which == DialogInterface.BUTTON_POSITIVE) LibraryFiles.copyLibraries(this);
    		else if (which == DialogInterface.BUTTON_NEGATIVE) LibraryFiles.skipLibVersion = LibraryFiles.libVersion;
    		break;
    	case 3:
    		if (which == DialogInterface.BUTTON_NEUTRAL) LibraryFiles.appStarts = 1;
    		else if (which == DialogInterface.BUTTON_NEGATIVE) LibraryFiles.appStarts = -10;
    		else if (which == DialogInterface.BUTTON_POSITIVE) {
    			String packageName = getPackageName();
    			// The store link form depends on LibraryFiles.checked; the intent starts only if
    			// some activity resolves it, so a missing store app causes no
    			// ActivityNotFoundException.
    			Uri uri = Uri.parse((LibraryFiles.checked ? "amzn://apps/android?p=" : "market://details?id=") + packageName);
    			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    			PackageManager pm = getPackageManager();
    			List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
    			if (infos.size() > 0) startActivity(intent);
    			LibraryFiles.appStarts = -10;
    		}
    		break;
    	}
	}

    /**
     * createTabFragment may reset tabIndex, so the navigators are synced afterwards; the listener
     * calls they trigger reach selectTab with the same index and return without looping.
     */
    void swapTabFragment() {
    	LogPanel.debug("Tabs", "Swap");
    	// The round item is hidden on every swap; it stays hidden until setRoundVisible(true) is
    	// called.
    	setRoundVisible(false);
		Fragment curFragment = createTabFragment();
		if (curFragment != null) {
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
			fragTransaction.replace(R.id.frame_full, curFragment, "tab");
			fragTransaction.commit();
		}
		tabSpinner.setSelection(tabIndex);
		tabHost.setCurrentTab(tabIndex);
		LogPanel.collapse();
    }
    void updateViews() {
        // Prefs.tabNavi chooses which of the two navigators is visible.
        tabSpinner.setVisibility(Prefs.tabNavi ? View.GONE : View.VISIBLE );
        tabWidget.setVisibility(Prefs.tabNavi ? View.VISIBLE : View.GONE );
        if (refresher != null) refresher.refresh();
        contentView.invalidate();
        invalidateOptionsMenu();
    }
	/**
	 * Called before any folder change so the old fragment is gone before LibraryFiles moves;
	 * onCreate also uses it to drop fragments the framework restored.
	 */
	void removeTabFragments() {
		LogPanel.debug("Tabs", "Remove all");
		FragmentManager fragmentManager = getFragmentManager();
		while (true) {
			Fragment curFragment = fragmentManager.findFragmentByTag("tab");
			if (curFragment == null) break;
			FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
			fragTransaction.remove(curFragment);
			fragTransaction.commit();
			// Executing at once is needed: otherwise findFragmentByTag would keep returning the
			// same fragment and the loop would not end.
			fragmentManager.executePendingTransactions();
		}
	}

	boolean tryGoBack() {
		if (LibraryFiles.isHistoryEmpty()) return false;
		removeTabFragments();
		boolean tookBack = LibraryFiles.goBack();
		// Up stays enabled only while history remains.
		setHomeUpEnabled(!LibraryFiles.isHistoryEmpty());
		circuitButton.setText(LibraryFiles.getCurrentDirPath());
		swapTabFragment();
		return tookBack;
	}

	void switchProject(String project) {
		removeTabFragments();
		// A true result means history grew, so Up becomes available.
		if (LibraryFiles.enterDirectory(project)) setHomeUpEnabled(true);
		circuitButton.setText(LibraryFiles.getCurrentDirPath());
		swapTabFragment();
	}

	void selectTab(int index) {
		// Re-selecting the current tab does nothing; a real change clears folder history and
		// disables Up.
		if (index != tabIndex) {
			tabIndex = index;
			LibraryFiles.clearHistory();
			setHomeUpEnabled(false);
			swapTabFragment();
		}
	}
	void setRoundVisible(boolean visible) {
		if (roundItem != null) roundItem.setVisible(visible);
		roundVisible = visible;
	}
	/**
	 * Symbol (3) and Models (4) have no fragment class; they are logged and forced back to 0, the
	 * schematic tab.
	 */
	Fragment createTabFragment() {
		switch (tabIndex) {
		case 1: return new AnalysisFragment();
		case 2: return new ResultsFragment();
		case 5: return new TextEditorFragment();
		case 6: return new FileManagerFragment();
		}
    	if (tabIndex != 0) {
    		Log.e("Tabs", "index=" + tabIndex);
    		tabIndex = 0;
    	}
    	return new EditorFragment();
	}
    @Override
    public void onCircuitSelected(int requestCode, String circuit) {
		removeTabFragments();
		LibraryFiles.enterDir(circuit);
		LibraryFiles.clearHistory();
		setHomeUpEnabled(false);
		circuitButton.setText(LibraryFiles.getCurrentDirPath());
		swapTabFragment();
	}
    Runnable snapshotTask = new Runnable() {
		@Override
		public void run() {
			// Prefs.whiteSnap decides whether the dark view is inverted to a light image.
			Bitmap snapImage = captureSnapshot(Prefs.whiteSnap);
			if (snapImage == null) return;
			String path = LibraryFiles.getSavedStatePath("Snapshot.png");
			boolean ok = true;
	 		FileOutputStream out = null;
			try {
				out = new FileOutputStream(path);
				// PNG is lossless, so the quality value 100 is ignored; a false result is turned
				// into IOException to share the failure path.
				if (snapImage.compress(Bitmap.CompressFormat.PNG, 100, out)) {
				} else throw new IOException();
		   } catch (IOException e) {
			   LogPanel.warn("Snapshot", "Failed to create image");
			   ok = false;
		   } finally {
			   // The stream is closed whether or not writing succeeded; a close failure is
			   // ignored.
			   if (out != null) try {
				   out.close();
			   } catch (IOException e) {}
		   }
	 		if (ok) {
	 			LogPanel.info("Snapshot", LibraryFiles.shortPath(path) + ": Saved");
	 			LibraryFiles.shareFile(LibraryFiles.shortPath(path));
	 		}
		}
	};

	Runnable printTask = new Runnable() {
		@Override
		public void run() {
			// Prints are always inverted to a light background.
			Bitmap snapImage = captureSnapshot(true);
			if (snapImage == null) return;
			int imgW = snapImage.getWidth();
			int imgH = snapImage.getHeight();
			// A canvas 6/5 the image size with the image at one tenth offset leaves equal white
			// margins: 1000x600 becomes 1200x720, drawn at (100,60), so 100 px bands at left and
			// right and 60 px at top and bottom.
			int prtW = imgW * 6 / 5;
			int prtH = imgH * 6 / 5;
			Bitmap printImage = Bitmap.createBitmap(prtW, prtH, Bitmap.Config.ARGB_8888);
			printImage.setDensity(Bitmap.DENSITY_NONE);
			Canvas bmpCanvas = new Canvas();
			bmpCanvas.setBitmap(printImage);
			bmpCanvas.drawColor(Color.WHITE); 
			bmpCanvas.drawBitmap(snapImage, imgW / 10, imgH / 10, null);
			PrintHelper printHelper = new PrintHelper(MainActivity.this);
			printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
			LogPanel.info("Snapshot", "Prepared for print");
			printHelper.printBitmap("WeSpice snapshot", printImage);
		}
	};

	/**
	 * Captures the whole root view from its drawing cache, copied into a mutable bitmap because
	 * the cache is released when disabled; returns null on failure.
	 */
	Bitmap captureSnapshot(boolean invert) {
		View root = contentView.getRootView();
		root.setDrawingCacheEnabled(true);
		Bitmap bitmap = root.getDrawingCache();
		if (bitmap == null) {
			LogPanel.warn("Snapshot", "Failed to capture image");
			return null;
		}
		Bitmap snapImage = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		root.setDrawingCacheEnabled(false);
		if (snapImage == null) {
			LogPanel.warn("Snapshot", "Failed to capture image");
			return null;
		}
		if (invert) {
			// Invert the brightness of each pixel while roughly keeping its hue
			int w = snapImage.getWidth(), h = snapImage.getHeight();
			int pixels[] = new int[w * h]; 
			snapImage.getPixels(pixels, 0, w, 0, 0, w, h);	
			// j steps by the row width, so i + j indexes row j / w, column i.
			for (int j = 0; j < pixels.length; j+=w)
				for (int i = 0; i < w; i++) {
					int p = pixels[i + j];
					int r = p >> 16 & 0xFF, g = p >> 8 & 0xFF, b = p & 0xFF;
					// Division happens before doubling. White (255,255,255): d = -255, giving
					// black; black gives d = 255, white; red (255,0,0): d = 85, giving
					// (340,85,85).
					int d = (255 - (r + g + b) / 3 * 2);
					r += d; g += d; b += d;
					// The overshoot above 255 is subtracted twice: red's 340 gives m = 170, so
					// (170,-85,-85), clamped to (170,0,0), a darker red.
					int m = Math.max(0, Math.max(r, Math.max(g, b)) - 0xFF) << 1;
					r -= m; g -= m; b -= m;
					if (r < 0) r = 0;
					if (g < 0) g = 0;
					if (b < 0) b = 0;
					// Alpha is forced to opaque.
					pixels[i + j] = (0xFF << 24) + ((r & 0xFF) << 16) + ((g & 0xFF) << 8) + (b & 0xFF);
				}
			snapImage.setPixels(pixels, 0, w, 0, 0, w, h);
		}
		return snapImage;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled: 1 delivers an import, 2 an export.
		if (resultCode != RESULT_OK) return;
		switch (requestCode) {
		case 1:
			LibraryFiles.deliverImport(data);
			break;
		case 2:
			LibraryFiles.exportFile(data);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		if (handleBackPress()) return;
		// Code 1 makes onConfirmChoice finish the activity.
		ConfirmDialog.showConfirm(this, this, 1, "Exit WeSpice ?");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // LibraryFiles keeps the activity and assets in static fields for its later calls.
	    LibraryFiles.activity = this;
	    LibraryFiles.assets = getAssets();
		removeTabFragments();
	    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU).
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
    	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
    		    ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 1);
    	    }
		Prefs.applyDisplayMetrics(this);
	    // Small screens are locked to landscape and full screen.
	    if (!Prefs.largeScreen) {
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    }
       
	    setContentView(R.layout.layout_main);
	    contentView = findViewById(R.id.main_layout);
	    ActionBar actionBar = getActionBar();
	    actionBar.setTitle(R.string.app_name);
	    actionBar.setDisplayShowTitleEnabled(Prefs.largeScreen);
	    actionBar.setHomeButtonEnabled(true);
	    actionBar.setCustomView(R.layout.button_circuit);
	    actionBar.setDisplayShowCustomEnabled(true);
	    actionBar.addOnMenuVisibilityListener(new OnMenuVisibilityListener() {
			@Override
			public void onMenuVisibilityChanged(boolean isVisible) {
		        if (cpuLoad != null) cpuLoad.setMonitoring(isVisible && Prefs.showCpu);
			}
	    });
	    View customView = actionBar.getCustomView();
	    circuitButton = customView.findViewById(R.id.button_circuit);
	    String labels[] = Prefs.largeScreen ? tabTitles : tabShortTitles;
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_1_spinner, labels);
	    adapter.setDropDownViewResource(R.layout.list_1_spinner);
	    tabSpinner = customView.findViewById(R.id.tool_circuit);
	    tabSpinner.setAdapter(adapter);
	    tabSpinner.setOnItemSelectedListener(this);

        tabHost = findViewById(R.id.tabhost);
        tabHost.setup();
        
        for (String name : Prefs.largeScreen ? tabTitles : tabShortTitles)
        	tabHost.addTab(tabHost.newTabSpec(name).setIndicator(name).setContent(android.R.id.tabcontent));
        
        tabWidget = tabHost.getTabWidget();
        if (!Prefs.largeScreen) {
    		tabWidget.setDividerPadding( (int)(4 * Prefs.density) );
            // 7 equals the length of the tab title arrays; each indicator is shortened to 32 dp.
            for (int i = 0; i < 7; i++) {
                View indicator = tabWidget.getChildTabViewAt(i);
                ViewGroup.LayoutParams newParams = indicator.getLayoutParams();
                newParams.height = (int)(32 * Prefs.density);
                indicator.setLayoutParams(newParams);
                indicator.requestLayout();
            }
        }
        
        tabHost.setOnTabChangedListener(this);
        tabHost.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
                // TabHost registers itself for touch-mode changes when attached; removing it here
                // stops it from reacting to them.
                tabHost.getViewTreeObserver().removeOnTouchModeChangeListener(tabHost);
	        }
			@Override
			public void onViewDetachedFromWindow(View v) {
	        }
        });
        updateViews();
		}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		resumed = false;
		started = false;
		if (cpuLoad != null) cpuLoad.setMonitoring(false);
        // useExternalDir is saved as "privateData", which the first onResume reads back with a
        // default of true.
        SharedPreferences options = getPreferences(Context.MODE_PRIVATE);
    	Editor editor = options.edit();
    	editor.putBoolean("privateData", LibraryFiles.useExternalDir);
    	editor.commit();
    	JSONObject jObj = new JSONObject();
    	LibraryFiles.putInt(jObj, "tabIndex", tabIndex);
    	LibraryFiles.putRootJson("WeSpice", jObj);
    	// Fragments go before LibraryFiles.shutdown and LogPanel.release so none outlives them.
    	removeTabFragments();
    	LibraryFiles.shutdown();
		LogPanel.release();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyHandler != null && event.getRepeatCount() == 0)
			if (keyHandler.handleKey(keyCode)) return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Home acts like back but returns false instead of asking to exit when nothing is
		// consumed.
		if (id == android.R.id.home) return handleBackPress();
		else if (id == R.id.item_share) {
			return LogPanel.shareLog();
		} else if (id == R.id.item_snap) {
			// Snapshot and print capture are posted 200 ms after the menu selection.
			contentView.postDelayed(snapshotTask, 200);
			return true;
		} else if (id == R.id.item_psnap) {
			contentView.postDelayed(printTask, 200);
			return true;
		} else if (id == R.id.item_cllog) {
			LogPanel.clearEntries();
			return true;
		} else if (id == R.id.item_settings) {
			Intent intent = new Intent(this, Prefs.class);
			startActivity(intent);
			return true;
		} else if (id == R.id.item_help) {
			Intent intent = new Intent(this, Help.class);
			intent.putExtra("tab", tabTitles[tabIndex]);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Menu items and the CPU view are looked up on every prepare; the stored round visibility
        // is reapplied.
        roundItem = menu.findItem(R.id.item_round);
        roundItem.setVisible(roundVisible);
		MenuItem cpuItem = menu.findItem(R.id.item_cpu);
		View cpuView = cpuItem.getActionView();
        cpuLoad = cpuView.findViewById(R.id.button_cpu);
        cpuLoad.setMonitoring(Prefs.showCpu);
       	// Print appears only where the system supports printing.
       	menu.findItem(R.id.item_psnap).setVisible(PrintHelper.systemSupportsPrint());
        Prefs.updateMenuActions(menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		// The flag is consumed so views refresh once after preferences change.
		if (Prefs.prefsChanged) {
			Prefs.prefsChanged = false;
			updateViews();
		}
		if (firstResume) {
			firstResume = false;
			LibraryFiles.useExternalDir = getPreferences(Context.MODE_PRIVATE).getBoolean("privateData", true);
			// Libraries only in the legacy folder are moved first; onPathReady finishes the start.
			File legacy = new File(Environment.getExternalStorageDirectory(), "WeSpice"), own = new File(getExternalFilesDir(null), "WeSpice");
			// The legacy folder is moved only when external storage is used, it exists and the
			// app's own folder does not.
			if (LibraryFiles.useExternalDir && legacy.isDirectory() && !own.isDirectory()) {
				pendingLibMove = true;
				LibraryFiles.copyFileAsync(legacy, own, this);
				return;
			}
		    if (!LibraryFiles.init()) {
				Toast.makeText(this, "Failed to access WeSpice folders.", Toast.LENGTH_LONG).show();
				finish();
			}
		    new LogPanel(this);
			// On the failed path only the log panel, which onDestroy releases, is made.
			if (isFinishing()) return;
			JSONObject jObj = LibraryFiles.getRootJson("WeSpice");
			tabIndex = jObj.optInt("tabIndex", 0);
			swapTabFragment();
			updateViews();
			circuitButton.setText(LibraryFiles.getCurrentDirPath());
			if (LibraryFiles.libUpdateNeeded) {
				// An empty stored version means no libraries exist yet, so they are created
				// without asking.
				if (LibraryFiles.storedLibVersion.length() > 0) {
					ConfirmDialog.showConfirm(this, this, 2, "Update system libraries ?",
					 "Newer built-in libraries (/syslib and /samples) are available.\n"
						+ "\nCurrent version: " + LibraryFiles.storedLibVersion + "\nNew version: "
						+ LibraryFiles.libVersion + "\n\nPlease save your changes to these libraries "
						+ "(copy to another library) before proceeding.\n\nThis may take a minute.\n\n"
						+ "The update is also possible from the settings menu.",
					 "Skip this version", "Remind me later");
				} else {
					LibraryFiles.copyLibraries(this);
					InfoDialog.showInfo(this, "Creating system libraries",
					 "The built-in system libraries are created in the WeSpice folder structure.\n"
					 +	"New version: " + LibraryFiles.libVersion + "\n\nThis may take a minute.");
				}
			} else if (LibraryFiles.appStarts > 20)
				ConfirmDialog.showConfirm(this, this, 3, "Rate this app",
				"You seem to like this app.\nIt would be great if you took a moment to rate it.", 
				 "Don't ask again", "Remind me later");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		started = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		started = false;
	}

	public void onClickCircuit(View view) {
		// 12 is the request code.
		CircuitDialog.showPicker(this, this, 12, Gravity.TOP | Gravity.LEFT, "Select circuit", LibraryFiles.getCurrentDirPath());
	}     
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The spinner position is the tab index.
		selectTab(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onTabChanged(String tabId) {
		// tabId is ignored; the current tab's position is the tab index.
		selectTab(tabHost.getCurrentTab());
	}
}
