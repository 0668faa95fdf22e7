/*
 * Drives the Text Edit tab, tab 5, of a hosted MainActivity through its file popup, filename
 * dialog and options-menu handlers. pick opens the popup behind fileButton and fires the item with
 * the given title, create goes through "< new >" and the filename dialog, and both look the
 * fragment up again by its "tab" tag after the host runs. The first test checks save, reload and
 * open-or-create against the files on disk, including that no .wip files remain; the second checks
 * find, next and previous selection on text containing ß.
 */
package eu.draveto.wespice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.SearchView;

import eu.draveto.wespicedemo.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

/** Text Edit: a file picked from the popup is edited, saved and reverted; "< new >" opens or creates a file. */
@RunWith(RobolectricTestRunner.class)
public class TextEditorTest {
	MainActivity activity;

	TextEditorFragment editor() {
		return (TextEditorFragment) activity.getFragmentManager().findFragmentByTag("tab");
	}

	TextEditorFragment pick(String title) throws Exception {
		editor().fileButton.performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Only an item whose title matches exactly is fired; with no match nothing is clicked and
		// the current file stays open.
		for (int i = 0; i < popup.getMenu().size(); i++)
			if (popup.getMenu().getItem(i).getTitle().equals(title))
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
		Host.run(300);
		return editor();
	}

	TextEditorFragment create(String name) throws Exception {
		pick("< new >");
		FilenameDialog dialog = (FilenameDialog) activity.getFragmentManager().findFragmentByTag("filename");
		// An existing name opens that file, and a new name creates it empty, as the test below
		// checks.
		dialog.nameEdit.setText(name);
		((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(300);
		return editor();
	}

	String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void saveRevertAndNewKeepTheFiles() throws Exception {
		activity = Host.start();
		Host.run(500);
		File dir = LibraryFiles.getFile("/test/te");
		dir.mkdirs();
		File notes = new File(dir, "notes.txt"), parts = new File(dir, "parts.lst");
		Files.write(notes.toPath(), "saved".getBytes());
		Files.write(parts.toPath(), "a\nb\n".getBytes());
		// enterDir is called after both files exist, so they are already in the folder when the
		// tab lists it.
		LibraryFiles.enterDir("/test/te");
		activity.tabHost.setCurrentTab(5);
		Host.run(300);

		TextEditorFragment text = pick("notes.txt");
		assertEquals("saved", text.editor.getText().toString());
		text.editor.setText("edited");
		text.onOptionsItemSelected(new RoboMenuItem(R.id.text_item_save));
		assertEquals("edited", read(notes));
		text.editor.setText("discarded");
		// Reload drops the unsaved "discarded" text and rereads the file, leaving the editor
		// clean.
		text.onOptionsItemSelected(new RoboMenuItem(R.id.text_item_reload));
		Host.run(300);
		assertEquals("edited", editor().editor.getText().toString());
		assertFalse(editor().dirty);
		assertFalse(new File(dir, "notes.txt.wip").exists());

		text = create("parts.lst");
		assertEquals("a\nb\n", text.editor.getText().toString());
		assertFalse(text.dirty);
		text = create("new.txt");
		assertEquals("new.txt", text.fileName);
		assertEquals("", read(new File(dir, "new.txt")));
		// Leaving the tab must not write the open files: parts.lst keeps its content and no .wip
		// copies remain.
		activity.tabHost.setCurrentTab(0);
		Host.run(300);
		assertEquals("a\nb\n", read(parts));
		assertFalse(new File(dir, "parts.lst.wip").exists());
		assertFalse(new File(dir, "new.txt.wip").exists());
	}

	@Test
	public void findSelectsMatchesAfterSharpS() throws Exception {
		activity = Host.start();
		Host.run(500);
		activity.tabHost.setCurrentTab(5);
		Host.run(300);
		TextEditorFragment text = editor();
		// ß upper-cases to the two letters SS, so a search that folds case on a copy of the text
		// would shift offsets after it; here the lower x starts at 7 and the upper X at 18.
		text.editor.setText("Straße x, STRASSE X");
		// A PopupMenu supplies a real Menu for the fragment to inflate its search item into.
		Menu menu = new PopupMenu(activity, text.editor).getMenu();
		text.onCreateOptionsMenu(menu, activity.getMenuInflater());
		((SearchView) menu.findItem(R.id.text_item_search).getActionView()).setQuery("x", true);
		assertEquals("x", selected(text));
		text.onOptionsItemSelected(new RoboMenuItem(R.id.text_item_next));
		assertEquals("X", selected(text));
		// Previous from the X at 18 goes back to the x at 7, the offset in the text as typed.
		text.onOptionsItemSelected(new RoboMenuItem(R.id.text_item_prev));
		assertEquals(7, text.editor.getSelectionStart());
	}

	String selected(TextEditorFragment text) {
		return text.editor.getText().subSequence(text.editor.getSelectionStart(), text.editor.getSelectionEnd()).toString();
	}
}
