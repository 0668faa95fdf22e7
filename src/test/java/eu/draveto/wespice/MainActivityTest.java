package eu.draveto.wespice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsToMainScreenWithLibraries() throws Exception {
		MainActivity activity = Host.start();
		Host.run(2000);
		assertNotNull(activity.getActionBar());
		assertEquals(MainActivity.tabTitles.length, activity.tabWidget.getTabCount());
		assertTrue(activity.getFragmentManager().findFragmentByTag("tab") instanceof EditorFragment);
		assertTrue(new File(LibraryFiles.wespiceDir + "/samples/start/Schematic.sys").isFile());
		assertTrue(new File(LibraryFiles.wespiceDir + "/syslib/R/Symbol.sys").isFile());
	}

	@Test
	public void eachTabCreatesItsOwnFragment() throws Exception {
		MainActivity activity = Host.start();
		Host.run(1000);
		Class<?>[] expected = { EditorFragment.class, AnalysisFragment.class, ResultsFragment.class,
				EditorFragment.class, EditorFragment.class, TextEditorFragment.class, FileManagerFragment.class };
		for (int tab = expected.length - 1; tab >= 0; tab--) {
			activity.tabHost.setCurrentTab(tab);
			Host.run(200);
			assertEquals(expected[tab], activity.getFragmentManager().findFragmentByTag("tab").getClass());
		}
	}
}
