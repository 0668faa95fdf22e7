/*
 * Starts MainActivity under Robolectric and checks its screen and lifecycle. It covers the tabs
 * and first fragment, and the sample and system libraries present after start. It checks that a
 * confirm dialog does not come back on recreation, and how the confirm and text dialogs wire their
 * buttons. It also checks an early finish when the library folder cannot be made, and the fragment
 * class behind each tab. Host.start and Host.run open the activity and give it time between steps.
 */
package eu.draveto.wespice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Paint;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsToMainScreenWithLibraries() throws Exception {
		MainActivity activity = Host.start();
		Host.run(2000);
		assertNotNull(activity.getActionBar());
		assertEquals(MainActivity.tabTitles.length, activity.tabWidget.getTabCount());
		assertTrue(activity.getFragmentManager().findFragmentByTag("tab") instanceof EditorFragment);
		// The start sample and the resistor symbol must both be in the library folder once startup
		// has had its time.
		assertTrue(new File(LibraryFiles.wespiceDir + "/samples/start/Schematic.sys").isFile());
		assertTrue(new File(LibraryFiles.wespiceDir + "/syslib/R/Symbol.sys").isFile());
	}

	@Test
	public void dialogShownAtRecreationGoesAway() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Host.run(1000);
		// Back on the main screen asks for confirmation under the "confirm" tag.
		controller.get().onBackPressed();
		Host.run(200);
		assertNotNull(controller.get().getFragmentManager().findFragmentByTag("confirm"));
		// Recreation must drop the dialog instead of restoring it, and the second Back below shows
		// recreation did not block it from opening again.
		controller.recreate();
		Host.run(200);
		assertNull(controller.get().getFragmentManager().findFragmentByTag("confirm"));
		controller.get().onBackPressed();
		Host.run(200);
		assertNotNull(controller.get().getFragmentManager().findFragmentByTag("confirm"));
	}

	@Test
	public void oneWordTitleAndHiddenTextField() throws Exception {
		MainActivity activity = Host.start();
		Host.run(1000);
		// A one-word message such as "Exit" must end up as the positive button's text.
		ConfirmDialog.showConfirm(activity, activity, 1, "Exit");
		Host.run(200);
		ConfirmDialog confirm = (ConfirmDialog) activity.getFragmentManager().findFragmentByTag("confirm");
		assertEquals("Exit", ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		confirm.dismiss();
		String[] set = new String[1];
		// Pressing OK without typing must hand the initial text "kept" back through the callback.
		TextDialog.showTextDialog(activity, (index, text, vertical, size, align) -> set[0] = text, 11, "Text", "kept", false, 1, Paint.Align.LEFT);
		Host.run(200);
		TextDialog text = (TextDialog) activity.getFragmentManager().findFragmentByTag("text");
		((AlertDialog) text.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(100);
		assertEquals("kept", set[0]);
	}

	@Test
	public void failedFolderAccessFinishesBeforeTheScreenIsBuilt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		File spiceDir = new File(controller.get().getExternalFilesDir(null), "WeSpice");
		// An empty file named WeSpice sits where the library folder belongs, so the folder cannot
		// be created.
		Files.write(spiceDir.toPath(), new byte[0]);
		MainActivity activity = controller.setup().get();
		Host.run(500);
		// The activity must be finishing and must not have added the tab or info fragments.
		assertTrue(activity.isFinishing());
		assertNull(activity.getFragmentManager().findFragmentByTag("tab"));
		assertNull(activity.getFragmentManager().findFragmentByTag("info"));
		controller.pause().stop().destroy();
	}

	@Test
	public void eachTabCreatesItsOwnFragment() throws Exception {
		MainActivity activity = Host.start();
		Host.run(1000);
		Class<?>[] expected = { EditorFragment.class, AnalysisFragment.class, ResultsFragment.class,
				EditorFragment.class, EditorFragment.class, TextEditorFragment.class, FileManagerFragment.class };
		// Going from the last tab down makes every setCurrentTab call a real change; starting at 0
		// would reselect the tab already shown. Tabs 0, 3 and 4 all expect EditorFragment.
		for (int tab = expected.length - 1; tab >= 0; tab--) {
			activity.tabHost.setCurrentTab(tab);
			Host.run(200);
			assertEquals(expected[tab], activity.getFragmentManager().findFragmentByTag("tab").getClass());
		}
	}
}
