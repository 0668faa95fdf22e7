/*
 * Edits one text file from the saved-state directory in an EditText and keeps unsaved edits in a
 * sibling ".wip" file across fragment stops. onCreateView takes the file name from the activity's
 * pendingPath, or else from the saved JSON state, and loads the ".wip" copy when one exists,
 * marking the editor dirty. Typing sets dirty through afterTextChanged, and setDirty redraws the
 * options menu. onStop writes the ".wip" copy while dirty and records the file name; Save writes
 * the main file and deletes the copy. Switching files goes through openFile, which sets
 * pendingPath for onCreateView to consume.
 */
package eu.draveto.wespice;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import eu.draveto.wespicedemo.R;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;


import org.json.JSONObject;

//
// A basic user-editable text editor
//
public class TextEditorFragment extends Fragment implements
        TextWatcher, ConfirmDialog.ConfirmListener, FilenameDialog.FilenameListener
{
    EditText editor;
    TextView fileLabel;
    Button fileButton;
    String fileName;
    /**
     * True while the editor holds edits not written to the main file; it decides whether onStop
     * writes a ".wip" copy and whether Reload and Save are shown.
     */
    boolean dirty = false;
    /**
     * Set by a submitted search and cleared when the SearchView closes; it shows or hides the
     * prev/next menu group.
     */
    boolean searching = false;
    /**
     * Remembered query that the prev/next items search again by passing null to findText.
     */
    String lastSearch;
    /**
     * Set by the file popup before onConfirmChoice runs, which reads it once the save question is
     * answered or skipped.
     */
    String selectedName;

    /**
     * Removes fileName plus ext from the saved-state directory, and does nothing while no file is
     * open.
     */
    void deleteFile(String ext)
    {
        if (fileName == null) return;
        String pathName = LibraryFiles.getSavedStatePath(fileName + ext);
        (new File(pathName)).delete();
    }

    /**
     * Case-insensitive search that starts next to the current selection and wraps once at either
     * end. Example: in "abcab" with the cursor at 0, next searches from 1 and finds "ab" at 3;
     * next again moves 4 past length-1, so it wraps to 0 and finds 0.
     */
    void findText(String text, boolean isNext)
    {
        // A null text repeats lastSearch, and any other text replaces it.
        if (text == null) text = lastSearch; else lastSearch = text;
        if (text == null) return;
        if (text.length() == 0) return;

        Editable txt = editor.getText();
        if (txt.length() == 0) return;

        int selLow = Selection.getSelectionStart(txt);
        int findx = -1;

        // Case insensitive search
        String find = upperChars(text);
        // Both sides are upper-cased char by char, which ignores the locale and keeps the length,
        // so indexes from the upper-cased copy apply to the original text (a "ß" stays one char).
        String all = upperChars(txt.toString());

        if (isNext)
        {
            // Moving one past the selection start skips the match already selected; a start of -1
            // (no selection) becomes 0.
            if (++selLow >= all.length() - 1) selLow = 0;
            findx = all.indexOf(find, selLow);
        }
        else
        {
            // Example: with "ab" selected at 3 in "abcab", previous searches back from 2 and finds
            // 0; a start at 0 or 1 wraps to the last index.
            if (--selLow <= 0) selLow = all.length() - 1;
            findx = all.lastIndexOf(find, selLow);
        }

        // Without a match the selection and scroll position stay as they are.
        if (findx < 0) return;

        int endx = findx + find.length();
        editor.setSelection(findx, endx);
        // Scrolls to the middle of the match so all of it tends to be in view.
        editor.bringPointIntoView((findx + endx) / 2);
        editor.requestFocus();
    }

    /** Upper-cases each char on its own, so the result is as long as s. */
    static String upperChars(String s)
    {
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) c[i] = Character.toUpperCase(c[i]);
        return new String(c);
    }

    @Override
    public void onFilenameEntered(int id, String filename)
    {
        fileName = filename;
        // Clearing first means a new file that does not yet exist is created empty on disk before
        // it is opened. The clearing is no edit, so no ".wip" replaces an existing file's content.
        editor.setText(null);
        setDirty(false);
        // Writes the empty text only when no such file exists, so an existing file keeps its
        // content.
        if (!fileExists("")) saveFile("");
        // openFile does not load anything itself; it hands the name to the activity through
        // pendingPath.
        openFile(fileName);
    }

    /**
     * Answer to the save question, or a direct call with BUTTON_NEGATIVE when nothing is dirty.
     * Neutral abandons the switch; positive saves the current file and drops its ".wip" first;
     * negative switches without saving.
     */
    @Override
    public void onConfirmChoice(int id, int which)
    {
        if (which == DialogInterface.BUTTON_NEUTRAL) {}
        else
        {
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                saveFile("");
                deleteFile(".wip");
                setDirty(false);
            }
            // The "< new >" entry asks for a name instead, and the answer arrives in
            // onFilenameEntered.
            if (selectedName.equals("< new >"))
                FilenameDialog.showFilename(LibraryFiles.activity, this, 1, "Text file name", null);
            else
                openFile(selectedName);
        }
    }

    boolean fileExists(String ext)
    {
        if (fileName == null) return false;
        String pathName = LibraryFiles.getSavedStatePath(fileName + ext);
        File savedFile = new File(pathName);
        // True only for a regular file, so a directory of that name counts as missing.
        return savedFile.isFile();
    }

    /**
     * Replaces the editor text with one read call of at most Prefs.textFileSize chars; characters
     * beyond that limit are not loaded.
     */
    void loadFile(String ext)
    {
        if (fileName == null) return;
        int maxChars = Prefs.textFileSize;
        char buff[] = new char[maxChars];
        int gotChars = 0;

        String pathName = LibraryFiles.getSavedStatePath(fileName + ext);
        FileReader inStream = null;
        try
        {
            inStream = new FileReader(pathName);
            gotChars = inStream.read(buff, 0, maxChars);
            // Reading an empty file returns -1, which is clamped so the editor is set to an empty
            // string.
            if (gotChars < 0) gotChars = 0;
            editor.setText(new String(buff, 0, gotChars));
        }
        catch (IOException ex)
        {
            Toast.makeText(LibraryFiles.activity, LibraryFiles.shortPath(pathName)+": Read failed", Toast.LENGTH_LONG).show();
            LogPanel.warn("TextEditor", LibraryFiles.shortPath(pathName)+": Read failed");
            // On a failed read the editor is left with no file and no edits, so onStop writes no
            // ".wip".
            editor.setText(null);
            fileName = null;
            setDirty(false);
        }
        finally
        {
            try {if (inStream != null) inStream.close();}
            catch (IOException ex1) {}
        }
    }

    void openFile(String filename)
    {
        MainActivity activity = LibraryFiles.activity;
        activity.pendingPath = filename;
        // onCreateView reads pendingPath and clears it, so the name is used once.
        activity.swapTabFragment();
    }

    /**
     * With ext "" this writes the main file and logs "Saved"; with ".wip" it writes the working
     * copy silently. Either way the whole editor text replaces the file's content.
     */
    void saveFile(String ext)
    {
        if (fileName == null) return;
        String pathName = LibraryFiles.getSavedStatePath(fileName + ext);
        FileWriter outStream = null;
        try
        {
            String text = editor.getText().toString();
            outStream = new FileWriter(pathName);
            outStream.write(text, 0, text.length());
            if (ext.length() == 0)
                LogPanel.info("TextEditor", LibraryFiles.shortPath(pathName) + ": Saved");
        }
        catch (IOException ex)
        {
            Toast.makeText(LibraryFiles.activity, LibraryFiles.shortPath(pathName)+": Save failed", Toast.LENGTH_LONG).show();
            LogPanel.warn("TextEditor", LibraryFiles.shortPath(pathName)+": Save failed");
        }
        finally
        {
            try {if (outStream != null) outStream.close();}
            catch (IOException ex1) {}
        }
    }

    void setDirty(boolean dirty)
    {
        // The menu is rebuilt only when the flag changes, which refreshes the Reload and Save
        // items and the "(*)" mark.
        if (this.dirty == dirty) return;
        this.dirty = dirty;
        LibraryFiles.activity.invalidateOptionsMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogPanel.debug("TextEditor","Start");
        // Without this call onCreateOptionsMenu and onPrepareOptionsMenu are not invoked for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_textedit, menu);

        View fileItem = menu.findItem(R.id.text_item_file).getActionView();
        SearchView searchItem = (SearchView) menu.findItem(R.id.text_item_search).getActionView();

        searchItem.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                findText(query, true);
                // Returning false leaves the submit to the SearchView's own handling after the
                // first match is shown.
                searching = true;
                LibraryFiles.activity.invalidateOptionsMenu();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query)
            {
                return false;
            }
        });

        searchItem.setOnCloseListener(new SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose()
            {
                // Closing only hides the prev/next group; lastSearch stays for a later search.
                searching = false;
                LibraryFiles.activity.invalidateOptionsMenu();
                return false;
            }
        });

        fileLabel = fileItem.findViewById(R.id.text_file);
        fileButton = fileItem.findViewById(R.id.button_file);
        fileButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                PopupMenu fileMenu = new PopupMenu(LibraryFiles.activity, view);
                Menu menu = fileMenu.getMenu();
                menu.add("< new >");
                // Working copies are left out, so the list offers only real files, after "< new
                // >".
                for (String name : LibraryFiles.listCurrentDir(null)) if (!name.endsWith(".wip")) menu.add(name);

                fileMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        selectedName = (String) item.getTitle();
                        // Picking the open file again changes nothing.
                        if (selectedName.equals(fileName)) return true;

                        // Dialog id 1 routes the answer back to onConfirmChoice, which reads
                        // selectedName.
                        if (dirty)
                            ConfirmDialog.showConfirm(LibraryFiles.activity,
                                TextEditorFragment.this, 1,
                                "Save file: " + fileName + " ?", null, "No", "Cancel");
                        else
                            onConfirmChoice(1, DialogInterface.BUTTON_NEGATIVE);
                        return true;
                    }
                });
                fileMenu.show();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.layout_textedit, container, false);
        editor = view.findViewById(R.id.texted_edit);
        MainActivity activity = LibraryFiles.activity;

        // A pending name from openFile takes precedence over the name stored by the last onStop.
        fileName = activity.pendingPath;
        activity.pendingPath = null;
        if (fileName == null)
            fileName = LibraryFiles.getSavedJson("TextEditor").optString("fileName", null);

        // An existing ".wip" means unsaved edits from an earlier stop, so that copy is loaded and
        // the editor starts dirty. The text watcher is attached only in onStart, so this load does
        // not set dirty itself.
        setDirty(fileExists(".wip"));
        loadFile(dirty ? ".wip" : "");
        LogPanel.debug("TextEditor","View");
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // onStop has already written the ".wip" copy; with autoSave the main file is written and
        // that copy removed.
        if (dirty && Prefs.autoSave)
        {
            saveFile("");
            deleteFile(".wip");
        }
        LogPanel.debug("TextEditor","End");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.text_item_reload)
        {
            deleteFile(".wip");
            // Reload discards the ".wip" and the edits, so onStop writes no new ".wip", and
            // reopens the file on screen.
            setDirty(false);
            openFile(fileName);
            return true;
        }

        if (item.getItemId() == R.id.text_item_save)
        {
            // Writes the main file and drops the working copy, so the next onCreateView loads the
            // saved file.
            saveFile("");
            deleteFile(".wip");
            setDirty(false);
            return true;
        }

        if (item.getItemId() == R.id.text_item_top)
        {
            // Scrolls only; the cursor and selection do not move.
            editor.bringPointIntoView(0);
            return true;
        }

        if (item.getItemId() == R.id.text_item_bot)
        {
            editor.bringPointIntoView(editor.getText().length());
            return true;
        }

        if (item.getItemId() == R.id.text_item_prev)
        {
            findText(null, false);
            return true;
        }

        if (item.getItemId() == R.id.text_item_next)
        {
            findText(null, true);
            return true;
        }

        if (item.getItemId() == R.id.item_share)
        {
            // Without an open file there is nothing to share.
            if (fileName == null) return true;
            LibraryFiles.shareFile(
                LibraryFiles.getCurrentDirPath() + "/" + fileName);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.text_item_reload).setVisible(dirty);
        menu.findItem(R.id.text_item_save).setVisible(dirty);
        menu.setGroupVisible(R.id.text_group_next, searching);
        // "(*)" marks unsaved edits next to the file button.
        fileLabel.setText(dirty ? "File (*) " : "File ");
        fileButton.setText(fileName == null ? "  < none >  " : fileName);

        Prefs.updateMenuActions(menu);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Attached here and removed in onStop, so setText calls made while the fragment is stopped
        // do not mark the editor dirty.
        editor.addTextChangedListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        editor.removeTextChangedListener(this);
        // Only the ".wip" copy is written here; the main file changes only through Save, autoSave
        // or the popup's save answer.
        if (dirty) saveFile(".wip");

        // The open file name is stored so a later onCreateView without a pending name reopens it.
        JSONObject state = new JSONObject();
        LibraryFiles.putString(state, "fileName", fileName);
        LibraryFiles.putSavedJson("TextEditor", state);
        LogPanel.debug("TextEditor","Saved wip");
    }

    @Override
    public void afterTextChanged(Editable text)
    {
        // Any change made while attached, typed or set in code, marks the editor dirty.
        setDirty(true);
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {}
}
