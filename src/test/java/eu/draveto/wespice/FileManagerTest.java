package eu.draveto.wespice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import eu.draveto.wespicedemo.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** File Mgr's Open, Edit and peeks show the tab of the chosen file, with the circuit and file handed on. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
	MainActivity activity;

	FileManagerFragment fileManager() throws Exception {
		activity.tabHost.setCurrentTab(6);
		Host.run(200);
		FileManagerFragment fm = (FileManagerFragment) tab();
		fm.selectItem(Arrays.binarySearch(fm.libraryNames, "test"), 0);
		return fm;
	}

	Fragment choose(String name, int action) throws Exception {
		FileManagerFragment fm = fileManager();
		fm.fileList.setItemChecked(Arrays.asList(fm.entries).indexOf(name), true);
		fm.actionMode.getMenu().performIdentifierAction(action, 0);
		Host.run(500);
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
		Files.write(new File(dir, "out.raw").toPath(), ("Title: t\nDate: d\nPlotname: Transient Analysis\nFlags: real\n"
				+ "No. Variables: 2\nNo. Points: 2\nVariables:\n\t0\ttime\ttime\n\t1\tv(out)\tvoltage\n"
				+ "Values:\n 0\t0\n\t1\n 1\t1e-3\n\t2\n").getBytes());
		Files.write(new File(dir, "notes.txt").toPath(), "notes".getBytes());

		assertTrue(choose("Analysis.sys", R.id.file_item_open) instanceof AnalysisFragment);
		assertEquals("out.raw", ((ResultsFragment) choose("out.raw", R.id.file_item_open)).fileName);
		assertEquals("notes.txt", ((TextEditorFragment) choose("notes.txt", R.id.file_item_edit)).fileName);
		LibraryFiles.enterDir("/samples/start");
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
}
