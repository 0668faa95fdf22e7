/*
 * Drives the File Mgr tab through its action-mode and options menus. The first test fills /test/fm
 * with the start sample, a raw result file and a text file. It then checks that Open and Edit
 * switch to the Analysis, Results or text editor tab for the chosen file, and that either peek
 * opens the editor on /test/fm. The second test creates a project and two circuits, copies and
 * pastes a file, shares a zipped circuit, and deletes a file and then a circuit.
 */
package eu.draveto.wespice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.widget.ExpandableListView;

import eu.draveto.wespicedemo.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * File Mgr's Open, Edit and peeks show the tab of the chosen file, with the circuit and file handed on;
 * its own menus create, copy, zip and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
	MainActivity activity;

	FileManagerFragment fileManager() throws Exception {
		// Tab 6 is File Mgr. The test library is then found by binarySearch, which needs
		// libraryNames to be sorted.
		activity.tabHost.setCurrentTab(6);
		Host.run(200);
		FileManagerFragment fm = (FileManagerFragment) tab();
		fm.selectItem(Arrays.binarySearch(fm.libraryNames, "test"), 0);
		return fm;
	}

	Fragment choose(String name, int action) throws Exception {
		FileManagerFragment fm = fileManager();
		// The entry is checked in fileList first so that the action from actionMode's menu applies
		// to it.
		fm.fileList.setItemChecked(Arrays.asList(fm.entries).indexOf(name), true);
		fm.actionMode.getMenu().performIdentifierAction(action, 0);
		Host.run(500);
		// Opening a file must not move the current directory away from /test/fm.
		assertEquals("/test/fm", LibraryFiles.getCurrentDirPath());
		return tab();
	}

	Fragment tab() {
		return activity.getFragmentManager().findFragmentByTag("tab");
	}

	@Test
	public void openEditAndPeeksShowTheirTabs() throws Exception {
		activity = Host.start();
		while (!LibraryFiles.getFile("/syslib/C").isDirectory()) Host.run(100);
		File dir = LibraryFiles.getFile("/test/fm");
		dir.mkdirs();
		LibraryFiles.copyRecursive(LibraryFiles.getFile("/samples/start"), dir);
		// A minimal ASCII raw file: a transient plot with the variables time and v(out) over two
		// points.
		Files.write(new File(dir, "out.raw").toPath(), ("Title: t\nDate: d\nPlotname: Transient Analysis\nFlags: real\n"
				+ "No. Variables: 2\nNo. Points: 2\nVariables:\n\t0\ttime\ttime\n\t1\tv(out)\tvoltage\n"
				+ "Values:\n 0\t0\n\t1\n 1\t1e-3\n\t2\n").getBytes());
		Files.write(new File(dir, "notes.txt").toPath(), "notes".getBytes());

		assertTrue(choose("Analysis.sys", R.id.file_item_open) instanceof AnalysisFragment);
		assertEquals("out.raw", ((ResultsFragment) choose("out.raw", R.id.file_item_open)).fileName);
		assertEquals("notes.txt", ((TextEditorFragment) choose("notes.txt", R.id.file_item_edit)).fileName);
		LibraryFiles.enterDir("/samples/start");
		// Although /samples/start was just entered, a peek click must open the editor on /test/fm,
		// the circuit chosen in File Mgr.
		fileManager().schematicPeekView.performClick();
		Host.run(200);
		assertTrue(tab() instanceof EditorFragment);
		assertEquals("/test/fm", LibraryFiles.getCurrentDirPath());
		LibraryFiles.enterDir("/samples/start");
		fileManager().symbolPeekView.performClick();
		Host.run(200);
		assertTrue(tab() instanceof EditorFragment);
		assertEquals("/test/fm", LibraryFiles.getCurrentDirPath());
	}

	void press(String tag, String name) throws Exception {
		Host.run(200);
		DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
		if (name != null) ((FilenameDialog) dialog).nameEdit.setText(name);
		((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(500);
	}

	void click(ExpandableListView tree, int library, int circuit) {
		tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(library, circuit)), 0);
	}

	@Test
	public void newCopyPasteZipAndDelete() throws Exception {
		activity = Host.start();
		while (!LibraryFiles.getFile("/syslib/C").isDirectory()) Host.run(100);
		activity.tabHost.setCurrentTab(6);
		Host.run(200);
		FileManagerFragment fm = (FileManagerFragment) tab();
		// Clears activities already started so that the later poll only finds the share chooser.
		shadowOf(activity).clearNextStartedActivities();
		fm.optionsMenu.performIdentifierAction(R.id.file_item_newproj, 0);
		press("filename", "lib2");
		assertEquals("/lib2", fm.currentPath);
		for (String name : new String[]{ "a", "b" }) {
			fm.optionsMenu.performIdentifierAction(R.id.file_item_newcirc, 0);
			press("filename", name);
		}
		// Each new circuit becomes current, so the path ends at the last one, b.
		assertEquals("/lib2/b", fm.currentPath);
		assertTrue(LibraryFiles.getFile("/lib2/a").isDirectory());

		Files.write(LibraryFiles.getFile("/lib2/b/notes.txt").toPath(), "notes".getBytes());
		Files.write(LibraryFiles.getFile("/lib2/b/old.txt").toPath(), "old".getBytes());
		int lib = fm.selectedLibrary;
		// Child 1 of the new library is expected to be b, and child 0 to be a.
		click(fm.treeView, lib, 1);
		fm.fileList.setItemChecked(Arrays.asList(fm.entries).indexOf("notes.txt"), true);
		fm.actionMode.getMenu().performIdentifierAction(R.id.file_item_copy, 0);
		click(fm.treeView, lib, 0);
		fm.actionMode.getMenu().performIdentifierAction(R.id.file_item_paste, 0);
		// Paste asks for a name, so the copied notes land in a as copy.txt.
		press("filename", "copy.txt");
		assertEquals("notes", new String(Files.readAllBytes(LibraryFiles.getFile("/lib2/a/copy.txt").toPath())));
		assertTrue(Arrays.asList(fm.entries).contains("copy.txt"));

		fm.optionsMenu.performIdentifierAction(R.id.file_item_zipcirc, 0);
		Intent chooser = null;
		// Polls up to 50 times, running the host for 100 ms between checks, until the chooser has
		// started.
		for (int i = 0; i < 50 && (chooser = shadowOf(activity).getNextStartedActivity()) == null; i++) Host.run(100);
		assertEquals("WeSpice: WeSpice_lib2_a.zip", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));
		try (ZipFile zip = new ZipFile(new File(activity.getCacheDir(), "WeSpice_lib2_a.zip"))) {
			// The zip must hold exactly one entry: the file under its project and circuit path,
			// with no directory entries.
			assertEquals(Arrays.asList("lib2/a/copy.txt"), zip.stream().map(ZipEntry::getName).collect(Collectors.toList()));
		}

		click(fm.treeView, lib, 1);
		fm.fileList.setItemChecked(Arrays.asList(fm.entries).indexOf("old.txt"), true);
		fm.actionMode.getMenu().performIdentifierAction(R.id.file_item_del, 0);
		press("confirm", null);
		assertFalse(LibraryFiles.getFile("/lib2/b/old.txt").exists());
		// After confirmation, only notes.txt remains listed.
		assertEquals(Arrays.asList("notes.txt"), Arrays.asList(fm.entries));
		fm.optionsMenu.performIdentifierAction(R.id.file_item_rm, 0);
		press("confirm", null);
		assertFalse(LibraryFiles.getFile("/lib2/b").exists());
		// Removing the current circuit moves the path up to its project.
		assertEquals("/lib2", fm.currentPath);
	}
}
