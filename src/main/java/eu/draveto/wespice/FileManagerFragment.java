/*
 * Shows a tree of library directories and their circuit subdirectories, a checkable list of the
 * entries under the selected tree node with date and size details, and symbol and schematic peeks
 * for a selected circuit. selectItem is the hub: after reloadLibraries re-lists the directories,
 * it sets the selection indices, derives currentPath and entries, and rebuilds the list adapter
 * and peeks. A contextual action mode on the list captures checked entries into clipboardPaths for
 * cut, copy, paste, delete, share, open and edit, and ending that mode clears the clipboard.
 * Creation, import and delete go through dialogs whose integer request codes return to
 * onFilenameEntered or onConfirmChoice, so each code passed to showFilename or showConfirm must
 * match a case in the matching switch.
 */
package eu.draveto.wespice;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.format.Time;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import eu.draveto.wespicedemo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

/**
 * Implements the dialog and LibraryFiles callback interfaces so results come back here. In
 * selectedLibrary and selectedCircuit, -1 means no selection; a negative binarySearch result lands
 * in the same state.
 */
public class FileManagerFragment extends Fragment implements ConfirmDialog.ConfirmListener,
                FilenameDialog.FilenameListener, LibraryFiles.PathCallback, LibraryFiles.IntentCallback {
        /**
         * Set only by selectItem: "/" plus the library name when no circuit is selected, otherwise
         * the joined library and circuit path. It is the destination for paste and imports and the
         * source for the peeks.
         */
        String currentPath;  // current circuit or project
        /**
         * Set in onIntentReceived from the untrimmed zip root, then passed to unzipTo by whichever
         * dialog callback runs later.
         */
        int zipLevels;  // count dirs to drop while importing zip
        /**
         * Position i in fileList maps to entries[i]. With only a library selected, this is the
         * same array object as that library's circuitNames row, not a copy.
         */
        String[] entries;  // files current shown
        /**
         * Parallel to entries, built in the same selectItem pass, so the two lengths always match
         * for FileListAdapter.
         */
        String[] entryDetails;
        String[] libraryNames;
        /**
         * circuitNames[i] holds the subdirectories of libraryNames[i]. TreeAdapter reads both
         * arrays directly, so reloadLibraries always rebuilds them together.
         */
        String[][] circuitNames;
        /**
         * Computed when check states change and read by onPrepareActionMode. Both are true only
         * while exactly one entry is checked.
         */
        boolean canOpen, canEdit;
        /**
         * Kept so a dialog callback that runs later can reopen the picked uri.
         */
        Intent importIntent;  // for importing
        ExpandableListView treeView;
        ListView fileList;
        FileListAdapter listAdapter;
        TreeAdapter treeAdapter;
        SymbolPeek symbolPeekView;
        SchematicPeek schematicPeekView;
        TextView freeSpaceLabel;
        /**
         * Stored so onOptionsItemSelected can retitle and hide submenu items before they are
         * shown.
         */
        Menu optionsMenu;
        /**
         * Non-null only between onCreateActionMode and onDestroyActionMode. Paste, delete and the
         * first-tap check in the item click listener all depend on this.
         */
        ActionMode actionMode;
        int selectedLibrary;  // index in libraryNames
        int selectedCircuit;  // index in circuitNames
        /**
         * Null until captureSelection fills it, and reset to null when the action mode is
         * destroyed, so a paste must happen in the same action mode as its cut or copy.
         */
        String[] clipboardPaths;  // list of full pathnames
        /**
         * cutPending makes a paste rename instead of copy, and delete also sets it.
         * clipboardFromCircuit is true when the captured entries are files inside a circuit, and
         * false when they are circuits of a library.
         */
        boolean cutPending, clipboardFromCircuit;

        // these system and output files open in tabs (not edit as text)
        static boolean isSystemOrOutputFile(String name) {
                // Drives canOpen. Each name accepted here has a matching branch in the Open
                // action: a dialog, an image viewer or a tab index.
                return name.endsWith(".out") || name.endsWith(".err") || name.equals("Schematic.sys") ||
                                name.equals("Symbol.sys") || name.equals("Models.sys") || name.equals("Analysis.sys") ||
                                name.equals("Spice.sim") || name.endsWith(".raw") || name.endsWith(".png");
        }

        /**
         * Called back when an async copy finishes, possibly once per copied entry. The isRemoving
         * check avoids touching views of a fragment being torn down. Hiding the round indicator
         * here undoes the setRoundVisible(true) done before the copy.
         */
        @Override public void onPathReady(String path) {  // called back from LibraryFiles.copyFileAsync
                if( isRemoving())
                        return;
                reloadLibraries();
                selectItem(selectedLibrary, selectedCircuit);
                LibraryFiles.activity.setRoundVisible(false);
        }

        /**
         * Handles the picked document. A plain file asks for a target name with request 4. A zip
         * is classified by the layout of its root and then raises confirm 3, 4 or 5, or filename
         * request 5 or 6.
         */
        @Override public void onIntentReceived(Intent intent) {  // called back from pickFile
        Cursor cursor;
        String importName;
        Uri uri = intent.getData();
                if( uri == null)
                        return;  // cancel
                importIntent = intent;

                // The picked document is only a uri, so its display name is read from the content
                // resolver. A null cursor or one with no rows counts as an invalid import.
                cursor = LibraryFiles.activity.getContentResolver().query(intent.getData(), null, null, null, null);
                if( cursor != null && cursor.moveToFirst()) {  // onActivityResult gives us the uri, we must map to a file name
                        importName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        cursor.close();
                } else {
                        Toast.makeText(LibraryFiles.activity, "Invalid import", Toast.LENGTH_LONG).show();
                        if (cursor != null)
                                cursor.close();
                        return;
                }

                // A single file is written into currentPath, so it needs a selected circuit, not
                // just a library.
                if( !importName.endsWith(".zip")) {
                        if (selectedCircuit >= 0)
                                FilenameDialog.showFilename(LibraryFiles.activity, this, 4, "Import file to " + currentPath + "  as", importName);
                        else
                                Toast.makeText(LibraryFiles.activity, "Please select a circuit for importing " + importName, Toast.LENGTH_LONG).show();
                        return;
                }

                // zipLevels keeps the slash count of the full root; the loop below trims only the
                // local zipname and the counter i.
                String zipname = LibraryFiles.findZipRoot(importIntent.getData()), msg;
                zipLevels = LibraryFiles.countSlashes(zipname);
                // An empty root only shows a toast and imports nothing.
                if( zipname.length() == 0) {
                        Toast.makeText(LibraryFiles.activity, "No files found in zip", Toast.LENGTH_LONG).show();
                        return;
                }

                int i = zipLevels;
                // Each pass drops the text up to and including the first '/' and decrements i. For
                // example, i = 4 takes two passes and reaches the two-level checks with i = 2.
                while( i > 2) {  // zip contains library/circuit/...
                        zipname = zipname.substring(zipname.indexOf('/')+1);
                        --i;
                }
                // At two levels, a leading '*' means several libraries (confirm 3). Otherwise the
                // first segment is a library name. If the rest starts with '*', one library is
                // imported under a name the user can change (filename 5). If not, the check falls
                // through to one level.
                if( i == 2) {
                        if( zipname.startsWith("*")) {  // /X/*... means multiple libraries
                                msg = "Unzip multiple libraries ?";
                                ConfirmDialog.showConfirm(LibraryFiles.activity, this, 3, msg);
                                return;
                        }
                        int to = zipname.indexOf('/');
                        importName = zipname.substring(0, to);
                        zipname = zipname.substring(to+1);
                        if( zipname.startsWith("*")) {  // /X/Y/*... means 1 library
                                FilenameDialog.showFilename(LibraryFiles.activity, this, 5, "Unzip library as", importName);
                                return;
                        }
                        --i;
                }
                // At one level, a leading '*' means circuits for the selected library (confirm 4).
                // Otherwise the first segment is taken as a circuit name. A '*' after it means a
                // single circuit (filename 6), which still needs a selected library as its parent.
                if( i == 1) {
                        if( zipname.startsWith("*")) {  // /X/*... means just circuits
                                if( selectedLibrary >= 0) {
                                        msg = "Unzip circuits to /" + libraryNames[selectedLibrary] + " ?";
                                        ConfirmDialog.showConfirm(LibraryFiles.activity, this, 4, msg);
                                } else
                                        Toast.makeText(LibraryFiles.activity, "Please select a library for importing circuits",
                                                        Toast.LENGTH_LONG).show();
                                return;
                        }
                        // /X/1/... other files in root of zip are considered circuit files
                        int to = zipname.indexOf('/');
                        importName = zipname.substring(0,to);
                        if( zipname.substring(to+1).startsWith("*")) {  // /X/1/*... means 1 circuit
                                if( selectedLibrary >= 0)
                                        FilenameDialog.showFilename(LibraryFiles.activity, this, 6, "Unzip circuit to /" +
                                                libraryNames[selectedLibrary] + "  as", importName);
                                else
                                        Toast.makeText(LibraryFiles.activity, "Please select a library for importing circuit",
                                                        Toast.LENGTH_LONG).show();
                                return;
                        }
                }
                // Any layout not matched above is unzipped as plain files into the selected
                // circuit (confirm 5).
                if( selectedCircuit >= 0) {
                        msg = "Unzip files to " + currentPath + " ?";
                        ConfirmDialog.showConfirm(LibraryFiles.activity, this, 5, msg);
                } else
                        Toast.makeText(LibraryFiles.activity, "Please select a circuit for importing files",
                                        Toast.LENGTH_LONG).show();
        }

        /**
         * Request codes: 1 pastes one clipboard entry under a new name, 2 creates a library, 3
         * creates a circuit, 4 imports one file, 5 unzips a library and 6 unzips a circuit.
         */
        @Override public void onFilenameEntered(int request, String result) {  // result is filename or dir name
        InputStream in=null;
        FileOutputStream out=null;

                switch(request) {
                case 1:  // move or copy circuit/file to circuit/file, must do paste
                {
                        // Only clipboardPaths[0] is used because the paste branch asks for a name
                        // only when one entry was captured.
                        final File from = new File(clipboardPaths[0]), to = new File(LibraryFiles.joinProjectPath(currentPath, result));
                        // Pasting onto the identical path is reported and the mode ends without
                        // touching the file.
                        if( from.getPath().equals(to.getPath())) {
                                Toast.makeText(LibraryFiles.activity, "Paste not done.", Toast.LENGTH_SHORT).show();
                                actionMode.finish();
                                return;
                        }
                        // A cut is a synchronous rename. A copy runs asynchronously behind the
                        // round indicator, and onPathReady re-lists and reselects once it
                        // completes.
                        if( cutPending)
                                from.renameTo(to);
                        else {  // copy
                                LibraryFiles.activity.setRoundVisible(true);
                                LibraryFiles.copyFileAsync(from, to, this);
                        }
                        // Blocks the calling thread for 200 ms before the directories are
                        // re-listed.
                        SystemClock.sleep(200);
                        reloadLibraries();
                        // Pasting files keeps the current circuit selected. Pasting a circuit
                        // selects the new circuit by name; binarySearch expects sorted names, and
                        // a negative result leaves just the library selected.
                        selectItem(selectedLibrary, clipboardFromCircuit ? selectedCircuit : Arrays.binarySearch(circuitNames[selectedLibrary], result));
                        actionMode.finish();
                }
                        break;
                case 2:  // library dir
                        // Library directories sit directly under the root, hence the leading "/".
                        // A negative search result makes selectItem clear the list.
                        File f = LibraryFiles.getFile("/" + result);
                        f.mkdir();
                        reloadLibraries();
                        selectItem(Arrays.binarySearch(libraryNames, result), -1);
                        break;
                case 3:  // circuit dir
                        // Relies on a selected library. The New submenu shows this action only
                        // when one is selected.
                        f = LibraryFiles.getFile(LibraryFiles.joinPath(libraryNames[selectedLibrary], result));
                        f.mkdir();
                        reloadLibraries();
                        selectItem(selectedLibrary, Arrays.binarySearch(circuitNames[selectedLibrary], result));
                        break;
                case 4:  // import file
                        // Streams the picked content into the circuit in 64 KB chunks. read
                        // returns -1 at end of stream, which stops the loop.
                        byte[] buf = new byte[64*1024];
                        int n;
                        // universalPath is the form used in log and toast text, and fullPath is
                        // the filesystem path the stream is written to.
                        String universalPath = currentPath + "/" + result;
                        String fullPath = LibraryFiles.joinProjectPath(currentPath, result);
                        try {
                                in = LibraryFiles.activity.getContentResolver().openInputStream(importIntent.getData());
                                out = new FileOutputStream(fullPath);

                                while( (n=in.read(buf, 0, buf.length)) > 0)
                                        out.write(buf, 0, n);
                                LogPanel.info("FileManager", "Imported " + universalPath);
                        } catch (IOException e) {
                                Toast.makeText(LibraryFiles.activity, "Unable to import " + universalPath, Toast.LENGTH_LONG).show();
                                LogPanel.warn("FileManager", "Unable to import " + universalPath);
                        } finally {
                                // Both streams are closed whether or not the copy succeeded. Close
                                // errors are ignored.
                                try {
                                        if( in != null)
                                                in.close();
                                        if( out != null)
                                                out.close();
                                } catch (IOException e) { }
                        }
                        // Re-lists even after a failed import, so any partly written file shows up
                        // in the list.
                        reloadLibraries();
                        selectItem(selectedLibrary, selectedCircuit);
                        break;
                case 5:  // import library
                        // Unzips into a new top-level directory named by the user, using the
                        // zipLevels counted when the zip was classified.
                        LibraryFiles.unzipTo("/" + result, importIntent.getData(), zipLevels, 1);
                        LogPanel.info("FileManager", "Imported library /" + result);
                        reloadLibraries();
                        selectItem(Arrays.binarySearch(libraryNames, result), -1);
                        break;
                case 6:  // import circuit
                        // The circuit goes under the selected library, which onIntentReceived
                        // checked before showing this dialog.
                        LibraryFiles.unzipTo("/" + libraryNames[selectedLibrary] + "/" + result, importIntent.getData(), zipLevels, 0);
                        LogPanel.info("FileManager", "Imported circuit /" + libraryNames[selectedLibrary] + "/" + result);
                        reloadLibraries();
                        selectItem(selectedLibrary, Arrays.binarySearch(circuitNames[selectedLibrary], result));
                        break;
                }
        }

        @Override
        public void onConfirmChoice(int request, int choice) {
                // Codes: 1 deletes the captured entries, 2 deletes the selected library or
                // circuit, and 3 to 5 are the zip imports chosen in onIntentReceived. The choice
                // argument is not read.
                switch (request ) {
                case 1:  // delete confirm
                        deleteSelection();
                        break;
                case 2:  // delete project
                        // currentPath names the library or circuit that was selected when the
                        // delete action was chosen.
                        LibraryFiles.deleteRecursive(LibraryFiles.getFile(currentPath));
                        reloadLibraries();
                        // After a library is deleted nothing stays selected. After a circuit is
                        // deleted, its library stays expanded and selected.
                        if( selectedCircuit < 0)
                                selectItem(-1,-1);
                        else {
                                treeView.expandGroup(selectedLibrary);
                                selectItem(selectedLibrary, -1);
                        }
                        // If the activity's current circuit directory no longer exists, the
                        // activity is pointed at /samples/start.
                        if( !LibraryFiles.getCurrentDir().isDirectory())
                                LibraryFiles.activity.onCircuitSelected(12, "/samples/start");
                        break;
                case 3:  // import multiple libraries
                        // Several libraries are unzipped at the root, each becoming its own
                        // top-level directory.
                        LibraryFiles.unzipTo("/", importIntent.getData(), zipLevels, 2);
                        LogPanel.info("FileManager", "Imported libraries");
                        reloadLibraries();
                        selectItem(selectedLibrary, -1);
                        break;
                case 4:  // import library circuits
                        LibraryFiles.unzipTo("/" + libraryNames[selectedLibrary], importIntent.getData(), zipLevels, 1);
                        LogPanel.info("FileManager", "Imported circuits in /" + libraryNames[selectedLibrary]);
                        reloadLibraries();
                        selectItem(selectedLibrary, -1);
                        break;
                case 5:  // import files
                        LibraryFiles.unzipTo(currentPath, importIntent.getData(), zipLevels, 0);
                        LogPanel.info("FileManager", "Imported files in " + currentPath);
                        reloadLibraries();
                        selectItem(selectedLibrary, selectedCircuit);
                        break;
                }
        }

        /**
         * Re-lists the libraries and their circuits. The adapter is created on the first call from
         * onCreateView, once treeView exists; later calls only notify it. This does not rebuild
         * the file list, so callers follow it with selectItem.
         */
        void reloadLibraries() {
                libraryNames = LibraryFiles.listDirectories();
                circuitNames = new String[libraryNames.length][];
                for( int i=0; i < libraryNames.length; ++i)
                        circuitNames[i] = LibraryFiles.listSubdirs(LibraryFiles.joinPath(libraryNames[i], ""));
                if( treeAdapter == null) {
                        treeAdapter = new TreeAdapter();
                        treeView.setAdapter(treeAdapter);
                } else
                        treeAdapter.notifyDataSetChanged();
                updateFreeSpace();
        }

        // delete clipboard
        void deleteSelection() {
                // Deletes every captured path recursively. Files inside a circuit need only the
                // file list refreshed, which selectItem does. Deleted circuits change the tree, so
                // it is reloaded first. Finishing the mode then clears the clipboard.
                for( String path : clipboardPaths)
                        LibraryFiles.deleteRecursive(new File(path));
                if( clipboardFromCircuit)
                        selectItem(selectedLibrary, selectedCircuit);
                else {
                        reloadLibraries();
                        selectItem(selectedLibrary, -1);
                }
                actionMode.finish();
        }

        void updateFreeSpace() {
        File path = Environment.getExternalStorageDirectory();
                // Integer division by 1024*1024 truncates. For example, 5,000,000,000 free bytes
                // display as 4768 M.
                freeSpaceLabel.setText("Free: " + path.getFreeSpace()/(1024*1024) + " M / " + (path.getTotalSpace()/(1024*1024)) + " M");
        }

        // check files in circuit if selected, or whole library, update peeks also
        void selectItem(int library, int circuit) {
                // Stores the selection before notifying the tree, so getGroupView and getChildView
                // draw the new highlight. The options menu is invalidated so it is prepared again.
                selectedLibrary = library;
                selectedCircuit = circuit;
                treeAdapter.notifyDataSetChanged();
                LibraryFiles.activity.invalidateOptionsMenu();
                // A circuit's group is expanded first so its child has a flat list position to
                // scroll to.
                if( selectedCircuit >= 0) {
                        treeView.expandGroup(library);
                        treeView.smoothScrollToPosition(treeView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(selectedLibrary, selectedCircuit)));
                } else
                        treeView.smoothScrollToPosition(treeView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(selectedLibrary)));

                // With no library selected, the list and both peeks are cleared and currentPath
                // keeps its old value.
                if( selectedLibrary < 0) {
                        fileList.setAdapter(null);
                        symbolPeekView.loadSymbol(null, 0);
                        schematicPeekView.loadSchematic(null);
                        return;
                }

                currentPath = selectedCircuit < 0 ? ("/" + libraryNames[selectedLibrary]) :
                                LibraryFiles.joinPath(libraryNames[selectedLibrary], circuitNames[selectedLibrary][selectedCircuit]);
                // A selected library lists its circuits; a selected circuit lists its files.
                entries = selectedCircuit < 0 ? circuitNames[selectedLibrary] : LibraryFiles.listFiles(currentPath, null);

                entryDetails = new String[entries.length];
                // Builds one subtitle per entry. Large screens get seconds and wider padding.
                // Directories show how many entries they contain, and files show their size.
                for( int i=0; i < entries.length; ++i) {
                File f = new File(LibraryFiles.joinProjectPath(currentPath, entries[i]));
                Time t = new Time();
                t.set(f.lastModified());
                String datime = t.format(Prefs.largeScreen ? "%Y-%b-%d %H:%M:%S" : "%y-%b-%d %H:%M");
                        if( f.isDirectory()) {
                                // Counts every entry in the directory, so two entries give "   2
                                // files" on small screens via %4d.
                                int count = f.list().length;
                                switch( count) {
                                case 0:
                                        entryDetails[i] = String.format(Locale.US, Prefs.largeScreen ? "%s        empty" : "%s      empty", datime);
                                        break;
                                case 1:
                                        entryDetails[i] = String.format(Locale.US, Prefs.largeScreen ? "%s      1 file" : "%s    1 file", datime);
                                        break;
                                default:
                                        entryDetails[i] = String.format(Locale.US, Prefs.largeScreen ? "%s   %4d files" : "%s %4d files", datime, count);
                                }
                        } else {  // file
                                // On small screens the size is shown in thousands of bytes,
                                // rounded up: 1001 bytes gives (1001+999)/1000 = 2 k, and 0 bytes
                                // gives 0 k.
                                entryDetails[i] = Prefs.largeScreen ? String.format(Locale.US, "%s   %10d bytes", datime, f.length()) :
                                                String.format(Locale.US, "%s %6d k", datime, (f.length()+999)/1000);
                        }
            }

                // A new adapter is built for each selection because entries may now be a different
                // array.
                listAdapter = new FileListAdapter(LibraryFiles.activity, R.layout.list_2_multichoice, R.id.list_2m_title, entries);
                fileList.setAdapter(listAdapter);
                // Peeks only show a circuit. A library selection blanks them.
                if( selectedCircuit < 0) {
                        symbolPeekView.loadSymbol(null, 0);
                        schematicPeekView.loadSchematic(null);
                } else {
                        symbolPeekView.loadSymbol(currentPath, 0);
                        schematicPeekView.loadSchematic(currentPath);
                }
        }

        // paste sources from global clipboardPaths to currentPath (no renaming)
        void pasteClipboard() {
                // Pastes every captured entry under its own name into currentPath. The indicator
                // is shown once for copies, which finish in onPathReady; renames take effect at
                // once. The list is re-listed immediately either way.
                if( !cutPending)
                        LibraryFiles.activity.setRoundVisible(true);
                for( String path : clipboardPaths) {
                        File from = new File(path);
                        File to = new File(LibraryFiles.joinProjectPath(currentPath, from.getName()));
                        if( cutPending)
                                from.renameTo(to);
                        else  // copy
                                LibraryFiles.copyFileAsync(from, to, this);
                }
                reloadLibraries();
                selectItem(selectedLibrary, selectedCircuit);
                actionMode.finish();
        }

        // =========================================  begin options menu

        @Override public void onCreate(Bundle savedInstanceState) {
                // setHasOptionsMenu is needed for onCreateOptionsMenu and onOptionsItemSelected to
                // be called.
                super.onCreate(savedInstanceState);
                LogPanel.debug("FileManager", "Start");
                setHasOptionsMenu(true);
        }

        @Override  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
                inflater.inflate(R.menu.menu_filemgr, menu);
                optionsMenu = menu;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // Wires the tree, the file list and its action mode, and the peeks, then selects
                // the activity's current library and circuit.
                View view = inflater.inflate(R.layout.layout_filemgr, container, false);

                treeView = view.findViewById(R.id.filemgr_tree);
                // Returning false keeps the tree's default child click handling.
                treeView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                                selectItem(groupPosition, childPosition);
                                return false;
                        }
                });
                treeView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                                // Returning false lets the tree still expand or collapse the group
                                // after it is selected.
                                selectItem(groupPosition,-1);
                                return false;
                        }
                });

                fileList = view.findViewById(R.id.filemgr_sel);
                // Outside the action mode, a single tap checks the item instead of needing a long
                // press. In a modal multi-choice list, checking an item is what starts the action
                // mode.
                fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                if( actionMode == null)
                                        fileList.setItemChecked(position, true);  // single-tap selects
                        }
                });
                // Every action in the contextual mode works on the entries checked in fileList,
                // through captureSelection.
                fileList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                        @Override
                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                                // Invalidating the mode makes onPrepareActionMode run again with
                                // the current canOpen and canEdit.
                                mode.invalidate();  // call update
                                if ( item.getItemId() == R.id.file_item_open) {
                                        // Open is visible only with one checked entry, so
                                        // clipboardPaths[0] is that entry. Only its last path
                                        // segment is examined.
                                        captureSelection();
                                        int tab = -1;
                                        String name = clipboardPaths[0];
                                        name = name.substring(name.lastIndexOf('/')+1);
                                        // Spice output opens a dialog for the whole circuit, and
                                        // images open in a viewer. Both end the mode without
                                        // switching tabs.
                                        if( name.endsWith(".out") || name.endsWith(".err")) {
                                                SpiceOutputDialog.showSpiceOutput(LibraryFiles.activity, currentPath);
                                                mode.finish();
                                                return true;
                                        } else if( name.endsWith(".png")) {
                                                LibraryFiles.viewImage(currentPath + "/" + name);
                                                mode.finish();
                                                return true;
                                        } else if( name.equals("Schematic.sys"))
                                                tab = 0;
                                        else if( name.equals("Symbol.sys"))
                                                tab = 3;
                                        else if( name.equals("Models.sys"))
                                                tab = 4;
                                        else if( name.equals("Analysis.sys"))
                                                tab = 1;
                                        else if( name.equals("Spice.sim"))
                                                tab = 1;
                                        else if( name.endsWith(".raw")) {
                                                tab = 2;
                                                // The activity gets the .raw file name through
                                                // pendingPath, in addition to the tab index.
                                                LibraryFiles.activity.pendingPath = name;
                                        }
                                        // An unknown name leaves the mode open with its selection.
                                        if( tab < 0) {
                                                Toast.makeText(LibraryFiles.activity, "Don't know how to open " + name, Toast.LENGTH_SHORT).show();
                                                return true;
                                        }
                                        // The tab index is set before onCircuitSelected, which
                                        // opens currentPath in the activity.
                                        LibraryFiles.activity.tabIndex = tab;
                                        LibraryFiles.activity.onCircuitSelected(12, currentPath);
                                        mode.finish();
                                        return true;
                                } else if ( item.getItemId() == R.id.file_item_edit) {
                                        captureSelection();
                                        String name = clipboardPaths[0];
                                        name = name.substring(name.lastIndexOf('/')+1);
                                        // .wip files are refused. Any other file is opened in tab
                                        // 5 with pendingPath naming the file.
                                        if (name.endsWith(".wip")) {
                                                Toast.makeText(LibraryFiles.activity, "You should not edit " + name + " directly.",
                                                                Toast.LENGTH_SHORT).show();
                                                return true;
                                        } else {
                                                LibraryFiles.activity.pendingPath = name;
                                                LibraryFiles.activity.tabIndex = 5;
                                                LibraryFiles.activity.onCircuitSelected(12, currentPath);
                                                mode.finish();
                                                return true;
                                        }
                                } else if ( item.getItemId() == R.id.file_item_cut) {
                                        // Cut and copy keep the mode open. captureSelection then
                                        // locks the list and unlocks the tree, so the user can
                                        // choose a destination while the clipboard lives.
                                        cutPending = true;
                                        captureSelection();
                                        return true;
                                } else if ( item.getItemId() == R.id.file_item_copy) {
                                        cutPending = false;
                                        captureSelection();
                                        return true;
                                } else if ( item.getItemId() == R.id.file_item_paste) {
                                        // Paste without an earlier cut or copy in this mode.
                                        if( clipboardPaths == null) {
                                                Toast.makeText(LibraryFiles.activity, "Nothing to paste.", Toast.LENGTH_SHORT).show();
                                                mode.finish();
                                                return true;
                                        }
                                        // != binds looser than >=, so this compares
                                        // clipboardFromCircuit with whether a circuit is selected.
                                        // Files must go into a circuit, and circuits into a
                                        // library.
                                        if( clipboardFromCircuit != selectedCircuit >= 0) {
                                                Toast.makeText(LibraryFiles.activity, "Wrong destination.", Toast.LENGTH_SHORT).show();
                                                mode.finish();
                                                return true;
                                        }
                                        // if cut or copy make sure destination differs from source
                                        if( clipboardPaths[0].replaceFirst("/[^/]*$", "").equals(  // strip last /
                                                LibraryFiles.joinProjectPath(currentPath, "dummy").replaceFirst("/[^/]*$", ""))
                                         && clipboardPaths.length > 1) {
                                                Toast.makeText(LibraryFiles.activity, "Multiple paste in place not allowed.", Toast.LENGTH_SHORT)
                                                        .show();
                                                mode.finish();
                                                return true;
                                        }
                                        // Several entries are pasted under their own names. A
                                        // single entry gets a name dialog (request 1), prefilled
                                        // with its current name.
                                        if( clipboardPaths.length > 1)
                                                pasteClipboard();
                                        else
                                                FilenameDialog.showFilename(LibraryFiles.activity, FileManagerFragment.this, 1,
                                                                (clipboardFromCircuit ? "File name" : "Circuit name"),
                                                                clipboardPaths[0].substring(clipboardPaths[0].lastIndexOf('/')+1));
                                               return true;
                                 } else if ( item.getItemId() == R.id.file_item_del) {
                                         // Delete captures like a cut, so the title shows the
                                         // count with "Cut". Confirm request 1 then runs
                                         // deleteSelection.
                                         cutPending = true;
                                         captureSelection();
                                         if( clipboardPaths.length > 1) {
                                                 ConfirmDialog.showConfirm(LibraryFiles.activity, FileManagerFragment.this, 1,
                                                                 "Delete selected items ?");
                                         } else
                                                 ConfirmDialog.showConfirm(LibraryFiles.activity, FileManagerFragment.this, 1,
                                                                 "Delete " + LibraryFiles.shortPath(clipboardPaths[0]) + " ?");
                                         return true;
                                } else if ( item.getItemId() == R.id.file_item_share) {
                                        // Paths are shortened in place before sharing. Circuit
                                        // files are shared directly, while circuits of a library
                                        // are zipped under a name built from that library.
                                        captureSelection();
                                        for( int i=0; i < clipboardPaths.length; ++i)
                                                clipboardPaths[i] = LibraryFiles.shortPath(clipboardPaths[i]);
                                        if( selectedCircuit >= 0)
                                                LibraryFiles.shareFiles(clipboardPaths);
                                        else  // project dir
                                                LibraryFiles.zipAndShare(clipboardPaths, "WeSpice_" + libraryNames[selectedLibrary] + "_circuits.zip");
                                        mode.finish();
                                        return true;
                                }
                                 // Returning false leaves unhandled items to the default handling.
                                 return false;
                        }
                        void captureSelection() {
                        // Walks entries in order and keeps the checked positions. The array is
                        // sized by the checked count, so k ends equal to that count.
                        SparseBooleanArray positions = fileList.getCheckedItemPositions();
                        int k = 0;
                                clipboardPaths = new String[fileList.getCheckedItemCount()];
                                for(int i=0;  i < entries.length; ++i)
                                        if( positions.get(i))
                                                clipboardPaths[k++] = LibraryFiles.joinProjectPath(currentPath, entries[i]);
                                treeView.setEnabled(true);
                                fileList.setEnabled(false);
                                // Records the level the entries came from, which the paste branch
                                // uses to reject the wrong destination.
                                clipboardFromCircuit = selectedCircuit >= 0;
                                updateTitle();
                        }
                        void updateTitle() {
                                // Once entries are captured, the title shows the captured count
                                // and mode. Before that it shows the live checked count.
                                if( clipboardPaths != null) {
                                        if( cutPending)
                                                actionMode.setTitle(clipboardPaths.length + " Cut");
                                        else
                                                actionMode.setTitle(clipboardPaths.length + " Copied");
                                } else
                                        actionMode.setTitle(fileList.getCheckedItemCount() + " Selected");
                        }
                        @Override
                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                                // With nothing captured, the tree is locked so the selection
                                // cannot change under the checked entries. With a clipboard, the
                                // list is locked instead.
                                MenuInflater inflater = mode.getMenuInflater();
                                inflater.inflate(R.menu.menu_filemgr_cab, menu);
                                if( clipboardPaths == null)
                                        treeView.setEnabled(false);
                                else
                                        fileList.setEnabled(false);
                                actionMode = mode;
                                updateTitle();
                                return true;
                        }
                        @Override
                        public void onDestroyActionMode(ActionMode mode) {
                                // Unlocks both views and drops the clipboard, so nothing captured
                                // outlives the mode.
                                treeView.setEnabled(true);
                                fileList.setEnabled(true);
                                clipboardPaths = null;
                                actionMode = null;
                        }
                        @Override
                        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                                // Redraws rows so each CheckBox mirrors the list's checked state.
                                listAdapter.notifyDataSetChanged();
                                updateTitle();
                                // check when to enable Load/Edit
                                if( fileList.getCheckedItemCount() == 1) {
                                // The sparse array can hold false entries for unchecked rows, so
                                // indexOfValue(true) finds the checked one and keyAt maps it back
                                // to the list position.
                                SparseBooleanArray positions = fileList.getCheckedItemPositions();
                                int i = positions.keyAt(positions.indexOfValue(true));
                                        if( i >= 0) {
                                                String name = entries[i];
                                                // Edit is offered only for files inside a circuit,
                                                // never for circuits of a library.
                                                canOpen = isSystemOrOutputFile(name);
                                                canEdit = selectedCircuit >= 0 && isEditable(name);
                                        }
                                } else {
                                        canEdit = false;
                                        canOpen = false;
                                }
                                mode.invalidate();
                        }
                        @Override
                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                                // Applies the flags computed in onItemCheckedStateChanged each
                                // time the mode is invalidated.
                                menu.findItem(R.id.file_item_open).setVisible(canOpen);
                                menu.findItem(R.id.file_item_edit).setVisible(canEdit);
                                Prefs.updateMenuActions(menu);
                               return true;
                        }
                });

                freeSpaceLabel = view.findViewById(R.id.filemgr_free);

                symbolPeekView = view.findViewById(R.id.filemgr_sympeek);
                // Tapping a peek opens the selected circuit at the same tab the Open action uses
                // for Symbol.sys (3) or Schematic.sys (0). Taps are ignored when only a library is
                // selected.
                symbolPeekView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                                if( selectedCircuit < 0)
                                        return;
                                LibraryFiles.activity.tabIndex = 3;
                                LibraryFiles.activity.onCircuitSelected(15, currentPath);
                        }
                });

                schematicPeekView = view.findViewById(R.id.filemgr_schpeek);
                schematicPeekView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                                if( selectedCircuit < 0)
                                        return;
                                LibraryFiles.activity.tabIndex = 0;
                                LibraryFiles.activity.onCircuitSelected(15, currentPath);
                        }
                });

                reloadLibraries();
                // Starts from the activity's current library and subdirectory. If the library is
                // not found, i is negative and selectItem clears the list.
                int i = Arrays.binarySearch(libraryNames, LibraryFiles.getCurrentName());
                if( i >= 0)
                        selectItem(i, Arrays.binarySearch(circuitNames[i], LibraryFiles.getCurrentSubdir()));
                else
                        selectItem(i, -1);

                LogPanel.debug("FileManager", "View");
                return view;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                // Import starts the picker, and the result comes back in onIntentReceived.
                if (item.getItemId() == R.id.file_item_import)
                        LibraryFiles.pickFile(this);
                else if (item.getItemId() == R.id.file_item_new) {
                        // Prepares the New submenu: the circuit entry appears only with a selected
                        // library and names it in its title.
                        MenuItem newcirc = optionsMenu.findItem(R.id.file_item_newcirc);
                        if( selectedLibrary < 0)
                                newcirc.setVisible(false);
                        else {
                                newcirc.setTitle("Circuit in /" + libraryNames[selectedLibrary]);
                                newcirc.setVisible(true);
                        }
                }
                else if (item.getItemId() == R.id.file_item_newproj) {
                        FilenameDialog.showFilename(LibraryFiles.activity, this, 2, "Library name", null);
                } else if (item.getItemId() == R.id.file_item_newcirc) {
                        FilenameDialog.showFilename(LibraryFiles.activity, this, 3, "Circuit name", null);
                } else if (item.getItemId() == R.id.file_item_rm) {
                        // Confirm request 2 deletes currentPath, whether it is a library or a
                        // circuit.
                        String msg = "Delete " + (selectedCircuit >= 0 ? "circuit" : "library") + "  " + currentPath +  " ?";
                        ConfirmDialog.showConfirm(LibraryFiles.activity, this, 2, msg);
                } else if (item.getItemId() == R.id.file_item_zip) {
                // Prepares the Zip submenu from the current selection. The library item needs a
                // selected library, and the circuit item needs a selected circuit.
                MenuItem zipLibraryItem = optionsMenu.findItem(R.id.file_item_zipproj);
                MenuItem zipCircuitItem = optionsMenu.findItem(R.id.file_item_zipcirc);
                                if( selectedLibrary < 0) {  // no selection
                                        zipLibraryItem.setVisible(false);
                                        zipCircuitItem.setVisible(false);
                                        return true;
                                }
                                zipLibraryItem.setTitle("Library " + LibraryFiles.joinPath(libraryNames[selectedLibrary], "*"));
                                zipLibraryItem.setVisible(true);
                                if( selectedCircuit < 0)  // no circuit selected
                                        zipCircuitItem.setVisible(false);
                                else {
                                        zipCircuitItem.setTitle("Circuit " + currentPath);
                                        zipCircuitItem.setVisible(true);
                                }
                } else if (item.getItemId() == R.id.file_item_zipall) {
                        // Each library name gets a leading "/" to form its path from the root
                        // before zipping.
                        String[] names = LibraryFiles.listDirectories();
                        for( int i=0; i < names.length; ++i)
                                names[i] = "/" + names[i];
                        LibraryFiles.zipAndShare(names, "WeSpice.zip");
                } else if (item.getItemId() == R.id.file_item_zipproj) {
                        // Reachable only after the Zip submenu made this item visible, which
                        // requires a selected library.
                        LibraryFiles.zipAndShareSingle("/" + libraryNames[selectedLibrary], "WeSpice_" + libraryNames[selectedLibrary] + ".zip");
                } else if (item.getItemId() == R.id.file_item_zipcirc) {
                        LibraryFiles.zipAndShareSingle(currentPath, "WeSpice_" + libraryNames[selectedLibrary] + "_" +
                                        circuitNames[selectedLibrary][selectedCircuit] + ".zip");
                } else
                        return super.onOptionsItemSelected(item);
                return true;
        }

        @Override
        public void onPrepareOptionsMenu (Menu menu) {
                super.onPrepareOptionsMenu(menu);
                // Hides the share item in this fragment's options menu.
                menu.findItem(R.id.item_share).setVisible(false);
                Prefs.updateMenuActions(menu);
        }

        @Override public void onStop() {
                // Ending the mode here runs onDestroyActionMode, which unlocks the views and
                // clears the clipboard before the fragment goes away.
                super.onStop();
                if (actionMode != null)
                        actionMode.finish();  // leaving fragment, run CAB callback
        }

        static boolean isEditable(String name) {
                // .wip and .png files are excluded from text editing.
                return !name.endsWith(".wip") && !name.endsWith(".png");
        }

        /**
         * Rows show entries[i] as the title and entryDetails[i] as the subtitle. The CheckBox is
         * set from the list's own checked state, so redraws never lose a selection.
         */
        class FileListAdapter extends ArrayAdapter<String> {
                public FileListAdapter(Context ctx, int resource, int textId, String[] objs) {
                        super(ctx, resource, textId, objs);
                }

                @Override
                public View getView(int i, View old, ViewGroup parent) {
                        View view = super.getView(i, old, parent);
                        ((TextView)view.findViewById(R.id.list_2m_sub)).setText(entryDetails[i]);
                        ((CheckBox)view.findViewById(R.id.list_2m_check)).setChecked(((ListView)parent).isItemChecked(i));
                        return view;
                }
        }

        // circuitNames are refereced directly by getChildView etc

        class TreeAdapter extends BaseExpandableListAdapter {
                /**
                 * Masking with 0x7fffffff clears the top alpha bit. An alpha of 0xFF becomes 0x7F
                 * (127 of 255), about half opaque.
                 */
                int plainColor = getResources().getColor(android.R.color.transparent),
                                highlightColor = getResources().getColor(android.R.color.holo_blue_dark) & 0x7fffffff;  // half transparent

                @Override
                public Object getChild(int groupPosition, int childPosition) {
                        return circuitNames[groupPosition][childPosition];
                }

                @Override
                public long getChildId(int groupPosition, int childPosition) {
                        // Ids are plain positions, which shift after a reload; hasStableIds
                        // returns false accordingly.
                        return childPosition;
                }

                @Override
                public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                TextView child;
                View view;
                        // Recycled rows are reused, and their text and background are fully reset
                        // below.
                        if( convertView != null)
                                view = convertView;
                        else
                                view = LibraryFiles.activity.getLayoutInflater().inflate(R.layout.explist_child, null);
                        child = view.findViewById(R.id.explist_child);
                        // Leading spaces indent circuits under their library name.
                        child.setText("     " + circuitNames[groupPosition][childPosition]);  // indent
                        // Only the exact library and circuit pair is highlighted. Every other row
                        // is reset to transparent because recycled rows may carry an old
                        // highlight.
                        if( selectedLibrary == groupPosition && selectedCircuit == childPosition)
                                child.setBackgroundColor(highlightColor);
                        else
                                child.setBackgroundColor(plainColor);
                        return child;
                }

                @Override
                public int getChildrenCount(int groupPosition) {
                        return circuitNames[groupPosition].length;
                }

                @Override
                public Object getGroup(int groupPosition) {
                        return libraryNames[groupPosition];
                }

                @Override
                public int getGroupCount() {
                        return libraryNames.length;
                }

                @Override
                public long getGroupId(int groupPosition) {
                        return groupPosition;
                }

                @Override
                public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                TextView group;
                View view;
                        if( convertView != null)
                                view = convertView;
                        else
                                view = LibraryFiles.activity.getLayoutInflater().inflate(R.layout.explist_group, null);
                        group = view.findViewById(R.id.explist_group);
                        group.setText(libraryNames[groupPosition]);
                        // A library row is highlighted only when the library itself, and not one
                        // of its circuits, is selected.
                        if( selectedLibrary == groupPosition && selectedCircuit < 0)
                                group.setBackgroundColor(highlightColor);
                        else
                                group.setBackgroundColor(plainColor);
                        return group;
                }

                @Override
                public boolean hasStableIds() {
                        // Ids are positions that change when directories are added or removed, so
                        // they are not stable.
                        return false;
                }

                @Override
                public boolean isChildSelectable(int groupPosition, int childPosition) {
                        // Circuits must be selectable for the child click listener to fire.
                        return true;
                }
        }
}
