/*
 * Manages the app's on-device library tree under rootPath + "WeSpice": it moves between
 * directories with a back-history, keeps JSON state for each directory (.SavedState.sys) and for
 * the whole app (.RootState.sys), and copies bundled assets out. It also reads and writes SPICE
 * netlists, imports and exports zip archives, shares files through FileProvider intents, and plays
 * short sounds. init must run after activity and assets are set, because it fills rootPath and
 * wespiceDir, and every path resolver builds on those. Directory changes go through enterDir,
 * which saves the old directory's state before loading the new one. shutdown writes both state
 * files and drops the activity references. Slow copying, zipping and deleting run in AsyncTask
 * subclasses, which report back through PathCallback or the activity's progress indicator.
 */
package eu.draveto.wespice;

import android.content.Intent;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import eu.draveto.wespicedemo.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Library files, stored state, sounds and file sharing helpers.
 */
class LibraryFiles {

    /**
     * Created by init and closed by closeHelper or shutdown; shutdown also sets it to null.
     */
    static ActivityHelper state;
    /**
     * Must be set before init, which needs it for getExternalFilesDir; intents, toasts, the cache
     * dir and the content resolver all go through it, and shutdown clears it.
     */
    static MainActivity activity;
    static boolean busy;
    static boolean checked;
    static boolean enabled = true;
    /**
     * Source of the bundled files; every asset path used here starts with "WeSpice".
     */
    static AssetManager assets;
    /**
     * Set by init and always ends with "/"; wespiceDir is rootPath + "WeSpice" with no trailing
     * slash, so relative paths passed to resolveSpicePath must begin with "/".
     */
    static String rootPath;
    static String wespiceDir;
    /**
     * Relative path of the open directory, always starting with "/", for example "/samples/start";
     * its first segment names the library folder under wespiceDir.
     */
    private static String currentDir = "/samples/start";
    /**
     * JSON for the current directory only; enterDir swaps it out, and shutdown writes it back to
     * that directory's .SavedState.sys.
     */
    private static JSONObject savedState;
    /**
     * App-wide JSON read once in init and written only in shutdown, after fullName, skipLibVer and
     * appStarts are copied into it.
     */
    private static JSONObject rootState;
    /**
     * Shared 4 KB scratch buffer used by copyAsset and loadLibVersion, including copyAsset calls
     * made by CreateLibsTask on its worker thread.
     */
    static byte[] buffer = new byte[4096];
    /**
     * Version text from the bundled assets; storedLibVersion is the copy on disk, and
     * loadLibVersion compares the two.
     */
    static String libVersion = "";
    static String storedLibVersion = "";
    /**
     * A bundled version the user chose to skip; it is persisted as "skipLibVer" and cleared once
     * the stored libraries are no longer older.
     */
    static String skipLibVersion = "";
    static boolean libUpdateNeeded;
    /**
     * Launch counter persisted in root state; init adds one on each start unless the stored value
     * is negative.
     */
    static int appStarts;
    /**
     * True selects the app-specific external files directory as rootPath; false selects the shared
     * external storage root.
     */
    static boolean useExternalDir = true;
    static SoundPool soundPool;
    static int startSound;
    static int doneSound;
    static int errorSound;
    /**
     * Holds earlier values of currentDir for goBack; enterDirectory pushes onto it and goBack pops
     * from it.
     */
    static Stack<String> stack = new Stack<String>();
    /**
     * Remembered by shareFile so exportFile can copy the same file when the user picks the
     * create-document entry in the chooser.
     */
    static File lastSentFile;
    static IntentCallback importCallback = null;
    /**
     * Counts copyFile failures; copyFileAsync resets it to zero before each copy.
     */
    static int failCount;

    /**
     * When the key is missing, a fresh empty object is returned but not stored, so changes to it
     * are kept only after a putSavedJson call.
     */
    static JSONObject getSavedJson(String key) {
        JSONObject o = savedState.optJSONObject(key);
        return (o == null) ? new JSONObject() : o;
    }

    /**
     * Only the asset folder that mirrors currentDir is searched, and a listing error counts as not
     * found.
     */
    static boolean assetExists(String name) {
        try {
            String[] names = assets.list("WeSpice" + currentDir);
            for (String aName : names)
                if (aName.equals(name))
                    return true;
        } catch (IOException ignored) {
        }
        return false;
    }

    static boolean isHistoryEmpty() {
        return stack.empty();
    }

    /**
     * Replacing the stack drops every back step, so goBack returns false until enterDirectory runs
     * again.
     */
    static void clearHistory() {
        stack = new Stack<String>();
    }

    /**
     * Only the first path segment is used, so "/samples/start" resolves to wespiceDir +
     * "/samples".
     */
    static File getLibraryDir(String relative) {
        return new File(resolveLibraryPath(relative));
    }

    /**
     * The match is on the suffix alone and is case-sensitive; any other name, such as "a.cir" or
     * "A.PNG", is typed as application/json.
     */
    static String getMimeType(String name) {
        return name.endsWith(".png") ? "image/png" :
                name.endsWith(".zip") ? "application/zip" :
                        name.endsWith(".pdf") ? "application/pdf" : "application/json";
    }

    /**
     * This put helper and the ones below swallow JSONException and log the key, so the caller
     * continues and the key keeps its old value.
     */
    static void putBool(JSONObject o, String key, boolean value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            LogPanel.error("File", "Ckt.putBool " + key);
        }
    }

    static void putLong(JSONObject o, String key, long value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            LogPanel.error("File", "Ckt.putLong " + key);
        }
    }

    static void putInt(JSONObject o, String key, int value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            LogPanel.error("File", "Ckt.putInt " + key);
        }
    }

    /**
     * JSONObject rejects NaN and infinite doubles with JSONException, so such a value is logged
     * and never stored.
     */
    static void putDouble(JSONObject o, String key, double value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            LogPanel.error("File", "Ckt.putDouble " + key);
        }
    }

    /**
     * Returning early on null keeps any existing value, since org.json's put with a null value
     * removes the key.
     */
    static void putString(JSONObject o, String key, String value) {
        if (value == null)
            return;
        try {
            o.put(key, value);
        } catch (JSONException e) {
            LogPanel.error("File", "Ckt.putString " + key);
        }
    }

    static void putArray(JSONObject o, String key, JSONArray array) {
        try {
            o.put(key, array);
        } catch (JSONException e) {
            LogPanel.error("File", "Ckt.putArray " + key);
        }
    }

    static void putObject(JSONObject o, String key, JSONObject obj) {
        try {
            o.put(key, obj);
        } catch (JSONException e) {
            LogPanel.error("File", "Ckt.putObj " + key);
        }
    }

    /**
     * Stored in the current directory's state, which reaches disk on the next enterDir or
     * shutdown.
     */
    static void putSavedJson(String key, JSONObject o) {
        try {
            savedState.put(key, o);
        } catch (JSONException e) {
            LogPanel.error("File", "Ckt.putCktJson " + key);
        }
    }

    static void putRootJson(String key, JSONObject o) {
        try {
            rootState.put(key, o);
        } catch (JSONException e) {
            LogPanel.error("File", "Ckt.putRootJson " + key);
        }
    }

    static JSONObject getRootJson(String key) {
        JSONObject o = rootState.optJSONObject(key);
        return (o == null) ? new JSONObject() : o;
    }

    /**
     * File.list returns null when the path is not a readable directory, which becomes an empty
     * array; names are sorted, and the suffix test is case-sensitive.
     */
    static String[] listFiles(String relative, final String suffix) {
        if (suffix == null) {
            String[] names = getFile(relative).list();
            if (names == null)
                return new String[0];
            Arrays.sort(names);
            return names;
        }
        String[] names = getFile(relative).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(suffix);
            }
        });
        if (names == null)
            return new String[0];
        Arrays.sort(names);
        return names;
    }

    static String getSubPath(String relative) {
        String sub = "";
        if (relative != null && relative.length() != 0) {
            // The search starts at index 1 to skip the leading slash, so "/samples/start/x" gives
            // "start/x" and "/samples" gives "".
            int idx = relative.indexOf('/', 1);
            if (idx >= 0) {
                sub = relative.substring(idx + 1);
            }
        }
        return sub;
    }

    /**
     * Expects a leading slash: "/samples/start" and "/samples" both give "samples".
     */
    static String firstPathSegment(String relative) {
        if (relative == null || relative.length() == 0)
            return "";
        int idx = relative.indexOf('/', 1);
        return (idx < 0) ? relative.substring(1) : relative.substring(1, idx);
    }

    static String fixStoragePath(String path) {
        // The dots are regex wildcards, so any single character matches the user number:
        // "/storage/emulated/0/WeSpice" becomes "/WeSpice".
        return path.replaceFirst("/storage/emulated/./", "/");
    }

    /**
     * Mirrors the asset subtree under rootPath; a name containing a dot is treated as a file and
     * any other name as a directory, so a dotted folder name would be copied as a file.
     */
    static void copyAssetTree(String assetPath) {
        File file = new File(rootPath + assetPath);
        if (file.getName().contains(".")) {
            copyAsset(assetPath);
            return;
        }

        // A plain mkdir is enough because the previous recursion level has already created the
        // parent.
        file.mkdir();

        try {
            String[] children = assets.list(assetPath);
            for (String child : children) {
                // Logs only the folders directly under the asset root, one per library.
                if (assetPath.equals("WeSpice") && !child.contains(".")) {
                    LogPanel.info("Libs", "Creating /" + child);
                }
                copyAssetTree(assetPath + "/" + child);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Directories are recreated and walked, and files go to copyFile, whose failures are counted
     * in failCount rather than thrown.
     */
    static void copyRecursive(File source, File dest) {
        if (source.isDirectory()) {
            dest.mkdir();
            for (File sub : source.listFiles()) {
                copyRecursive(sub, new File(dest, sub.getName()));
            }
        } else {
            copyFile(source, dest);
        }
    }

    /**
     * Copies through FileChannels; an IOException logs both short paths and increments failCount
     * instead of being thrown.
     */
    static void copyFile(File source, File dest) {
        FileInputStream in = null;
        FileOutputStream out = null;
        FileChannel srcChannel = null;
        FileChannel dstChannel = null;

        try {
            if (!dest.exists()) {
                dest.createNewFile();
            }
            in = new FileInputStream(source);
            srcChannel = in.getChannel();
            out = new FileOutputStream(dest);
            dstChannel = out.getChannel();
            long size = srcChannel.size();
            long copied = 0L;
            // transferFrom may move fewer bytes than requested, so the loop adds each return value
            // to copied until it reaches the source size.
            while (copied < size) {
                copied += dstChannel.transferFrom(srcChannel, 0L, srcChannel.size());
                dstChannel.position(copied);
            }
        } catch (IOException ignored) {
            LogPanel.warn("File", shortPath(source.getPath()) + ": Copy to " + shortPath(dest.getPath()) + " failed");
            failCount++;
        } finally {
            try {
                // Closing a channel also closes the stream it came from, so the stream is closed
                // directly only when its channel was never obtained.
                if (srcChannel != null) {
                    srcChannel.close();
                } else if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }
            try {
                if (dstChannel != null) {
                    dstChannel.close();
                } else if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reads with a single read call of up to Prefs.textFileSize characters; a missing file, a read
     * error or bad JSON each give an empty object.
     */
    static JSONObject readJson(String absolutePath) {
        JSONObject result = new JSONObject();
        char[] buf = new char[Prefs.textFileSize];
        FileReader reader = null;

        try {
            try {
                reader = new FileReader(absolutePath);
                int len = reader.read(buf, 0, Prefs.textFileSize);
                if (len > 0)
                    result = new JSONObject(new String(buf, 0, len));
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Enters the popped directory with enterDir rather than enterDirectory, so nothing is pushed
     * back onto the history.
     */
    static boolean goBack() {
        if (stack.empty())
            return false;

        return enterDir(stack.pop());
    }

    /**
     * Each line is passed through processLine; on a read error the lines read so far are kept and
     * the error is logged.
     */
    static ArrayList<String> readNetlist(String fileName, boolean wholeFile) {
        ArrayList<String> result = new ArrayList<String>(200);
        BufferedReader reader = null;

        try {
            try {
                reader = new BufferedReader(new FileReader(new File(resolveSpicePath(fileName))));
                String line;

                while ((line = reader.readLine()) != null) {
                    processLine(line, result, wholeFile);
                }
            } catch (IOException ignored) {
                LogPanel.warn("File", fileName + ": Read failed");
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }

        if (result.isEmpty())
            return result;

        // SPICE treats a netlist's first line as its title, so a first line not starting with '*'
        // or '.' is turned into a comment: "AMP TEST" becomes "*AMP TEST".
        String headerLine = result.get(0);
        if (headerLine.length() == 0)
            return result;

        char c = headerLine.charAt(0);
        if (c != '*' && c != '.') {
            result.set(0, '*' + headerLine);
        }

        return result;
    }

    static String[] listCurrentDir(String suffix) {
        return listFiles(currentDir, suffix);
    }

    /**
     * Hides system or output files, .sys and .wip files, and dot-files from listings.
     */
    static boolean isListable(String name) {
        if (FileManagerFragment.isSystemOrOutputFile(name))
            return false;

        return !name.endsWith(".sys") && !name.endsWith(".wip") && !name.startsWith(".");
    }

    /**
     * The callback is stored for deliverImport; a null callback clears it and launches nothing,
     * and otherwise any openable file type is offered under request code 1.
     */
    static void pickFile(IntentCallback callback) {
        importCallback = callback;
        if (callback == null)
            return;
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.setType("*/*");
        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(getContentIntent, "Import file via");
        activity.startActivityForResult(chooser, 1);
    }

    /**
     * Both versions are read with one read each into the shared buffer; because they share one try
     * block, a failure opening the asset also skips the stored read.
     */
    static void loadLibVersion() {
        libVersion = "";
        storedLibVersion = "";
        InputStream is = null;
        FileInputStream fis = null;
        try {
            is = assets.open("WeSpice/LibVersion.sys");
            int len = is.read(buffer);
            if (len > 0)
                libVersion = new String(buffer, 0, len);
            fis = new FileInputStream(resolveSpicePath("/LibVersion.sys"));
            len = fis.read(buffer);
            if (len > 0)
                storedLibVersion = new String(buffer, 0, len);
        } catch (IOException ignored) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored2) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored2) {
                }
            }
        }

        // No bundled version means no update; a bundled version with none stored means an update
        // is needed.
        if (libVersion.length() <= 0) {
            libUpdateNeeded = false;
            return;
        }
        if (storedLibVersion.length() <= 0) {
            libUpdateNeeded = true;
            return;
        }
        // The comparison is lexicographic on the raw text: "1.3" against "1.2" is positive, so an
        // update is flagged unless "1.3" equals skipLibVersion.
        libUpdateNeeded = libVersion.compareTo(storedLibVersion) > 0;
        if (libUpdateNeeded) {
            if (libVersion.equals(skipLibVersion))
                libUpdateNeeded = false;
        } else {
            // Once the stored libraries are current, any skip choice is cleared so a later release
            // prompts again.
            skipLibVersion = "";
        }
    }

    static void deliverImport(Intent data) {
        if (importCallback != null)
            importCallback.onIntentReceived(data);
    }

    static void closeHelper() {
        if (state != null)
            state.onClose();
    }

    /**
     * Streams lastSentFile into the document Uri the user created, in 64 KB chunks; I/O errors are
     * ignored.
     */
    static void exportFile(Intent data) {
        if (data.getData() == null)
            return;

        OutputStream out = null;
        FileInputStream in = null;
        byte[] buf = new byte[65536];
        try {
            try {
                out = activity.getContentResolver().openOutputStream(data.getData());
                in = new FileInputStream(lastSentFile);
                int len;

                while ((len = in.read(buf, 0, buf.length)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
        } catch (IOException ignored) {
        }
    }

    static void shareFile(String relPath) {
        // A path starting with "/" lies under wespiceDir; any other name is taken from the cache
        // dir, where ZipArchiveTask writes archives.
        String fullPath = relPath.startsWith("/") ? resolveSpicePath(relPath) : cachePath(relPath);
        lastSentFile = new File(fullPath);
        String suggestedName = lastSentFile.getName();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(getMimeType(relPath));
        share.putExtra(Intent.EXTRA_SUBJECT, "WeSpice: " + relPath);
        // The authority must match the FileProvider declared for the app, or getUriForFile throws.
        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "eu.draveto.wespicedemo.fileprovider", lastSentFile));
        share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Offered as an extra chooser entry so the user can save a copy as a document, titled with
        // the file's own name.
        Intent createFile = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        createFile.addCategory(Intent.CATEGORY_OPENABLE);
        createFile.setType(share.getType());
        createFile.putExtra(Intent.EXTRA_TITLE, suggestedName);

        Intent chooser = Intent.createChooser(share, "Send  " + relPath + "  via");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{createFile});
        activity.startActivityForResult(chooser, 2);
    }

    /**
     * A single path takes the shareFile route with its MIME type and save option; several paths
     * are all resolved under wespiceDir and sent with a generic type.
     */
    static void shareFiles(String[] relPaths) {
        if (relPaths == null || relPaths.length == 0)
            return;
        if (relPaths.length == 1) {
            shareFile(relPaths[0]);
            return;
        }
        ArrayList<Uri> uris = new ArrayList<Uri>(relPaths.length);
        for (String relPath : relPaths) {
            uris.add(FileProvider.getUriForFile(activity, "eu.draveto.wespicedemo.fileprovider", new File(resolveSpicePath(relPath))));
        }
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
        share.setType("application/*");
        share.putExtra(Intent.EXTRA_SUBJECT, "WeSpice files");
        share.putExtra(Intent.EXTRA_STREAM, uris);
        share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(share, "Send items via");
        activity.startActivity(chooser);
    }

    /**
     * Hands the PNG to an image viewer through a read-only content Uri.
     */
    static void viewImage(String relPath) {
        File file = new File(resolveSpicePath(relPath));
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(FileProvider.getUriForFile(activity, "eu.draveto.wespicedemo.fileprovider", file), "image/png");
        view.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        view = Intent.createChooser(view, "View  " + relPath + "  with");
        activity.startActivity(view);
    }

    static void zipAndShareSingle(String relPath, String zipName) {
        zipAndShare(new String[]{relPath}, zipName);
    }

    /**
     * paths[0] carries the zip name in the cache, and the remaining entries are the paths to add.
     */
    static void zipAndShare(String[] files, String zipName) {
        String[] paths = new String[files.length + 1];
        paths[0] = zipName;
        System.arraycopy(files, 0, paths, 1, files.length);
        // Turns the progress indicator on; ZipArchiveTask.onPostExecute turns it off.
        if (activity != null) {
            activity.setRoundVisible(true);
        }
        new ZipArchiveTask().execute(paths);
    }

    /**
     * Targets the WeSpice folder in the shared external storage root whatever useExternalDir says,
     * and deletes it on a worker thread.
     */
    static void removeLibraries() {
        File directory = new File(Environment.getExternalStorageDirectory(), "WeSpice");
        new DeleteTask().execute(directory);
    }

    /**
     * Directories are expanded by prefixing each child with its parent path; entry names drop the
     * leading slash, so "/samples/start/a.cir" is stored as "samples/start/a.cir".
     */
    static void addToZip(String[] files, ZipOutputStream zipOut) throws IOException {
        byte[] buf = new byte[65536];
        for (String name : files) {
            File file = new File(resolveSpicePath(name));
            if (file.isDirectory()) {
                String[] sublist = file.list();
                for (int j = 0; j < sublist.length; j++) {
                    sublist[j] = name + "/" + sublist[j];
                }
                addToZip(sublist, zipOut);
            } else {
                ZipEntry entry = new ZipEntry(name.substring(1));
                FileInputStream in = null;
                // The entry header is written before the file is opened, so an entry can exist in
                // the archive even if opening the file then fails.
                zipOut.putNextEntry(entry);
                try {
                    in = new FileInputStream(file);

                    int len;
                    while ((len = in.read(buf, 0, buf.length)) > 0) {
                        zipOut.write(buf, 0, len);
                    }
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }
        }
    }

    /**
     * The old directory is pushed first and popped again on failure, so the history records only
     * directory changes that succeeded.
     */
    static boolean enterDirectory(String newDir) {
        stack.push(currentDir);

        boolean result = enterDir(newDir);
        if (!result) {
            stack.pop();
        }
        return result;
    }

    /**
     * Fails when storage is not mounted or the directory cannot be created; null means the default
     * "/samples/start".
     */
    static boolean enterDir(String relative) {
        if (!checkStorage())
            return false;

        if (relative == null)
            relative = "/samples/start";

        File dir = getFile(relative);
        if (!dir.isDirectory() && !dir.mkdirs())
            return false;

        // The old state must be written while currentDir still points at the old directory; saving
        // after the switch would write it into the new directory's file.
        writeJson(getSavedStatePath(".SavedState.sys"), savedState);
        currentDir = relative;
        savedState = readJson(getSavedStatePath(".SavedState.sys"));

        return true;
    }

    static boolean checkStorage() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; otherwise a toast is shown when an
        // activity is available.
        boolean result = "mounted".equals(Environment.getExternalStorageState());
        if (!result && activity != null) {
            Toast.makeText(activity, "SD card missing.", Toast.LENGTH_LONG).show();
        }
        return result;
    }

    // Adds one netlist line; '+' lines are continuations joined to the previous statement.
    static void processLine(String line, ArrayList<String> result, boolean wholeFile) {
        if (line == null)
            return;
        if (line.length() == 0) {
            result.add(line);
            return;
        }

        char c = line.charAt(0);

        switch (c) {
            case '+':
                // When reading line by line, a continuation that follows a .MODEL line or another
                // '+' line stays on its own line, only uppercased.
                if (!wholeFile) {
                    int lastIndex = result.size() - 1;
                    if (lastIndex >= 0) {
                        String prev = result.get(lastIndex);
                        if (prev.length() > 0 && (prev.startsWith(".MODEL") || prev.charAt(0) == '+')) {
                            result.add(line.toUpperCase(Locale.US));
                            return;
                        }
                    }
                }

                // Otherwise the '+' becomes a space and the text is appended to the nearest
                // earlier line that is neither empty nor a comment: "R1 1 2" then "+ 10k" gives
                // "R1 1 2  10K".
                line = " " + line.substring(1);
                line = line.toUpperCase(Locale.US);
                int i = result.size() - 1;
                while (i >= 0) {
                    if (result.get(i).length() <= 0 || result.get(i).charAt(0) == '*') {
                        i--;
                    } else {
                        break;
                    }
                }
                // A continuation with no earlier statement to join is dropped.
                if (i < 0)
                    return;
                result.set(i, result.get(i) + line);
                break;

            case '.':
                line = line.toUpperCase(Locale.US);
                // Any line starting with .END, other than .ENDS and .ENDC, is dropped from the
                // result.
                if (line.startsWith(".END") && !line.startsWith(".ENDS") && !line.startsWith(".ENDC"))
                    break;
                result.add(line);
                break;

            // Comment lines keep their original case, while all other lines are uppercased with
            // Locale.US so the result does not depend on the device locale.
            case '*':
                result.add(line);
                break;

            default:
                line = line.toUpperCase(Locale.US);
                result.add(line);
                break;
        }
    }

    static File getCurrentDir() {
        return getFile(currentDir);
    }

    /**
     * Lists the top-level library folders under wespiceDir, sorted; a missing directory gives an
     * empty array.
     */
    static String[] listDirectories() {
        String[] names = getSpiceDir().list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return new File(dir, name).isDirectory();
            }
        });
        if (names == null)
            return new String[0];

        Arrays.sort(names);
        return names;
    }

    static String getCurrentName() {
        return firstPathSegment(currentDir);
    }

    static String getCurrentSubdir() {
        return getSubPath(currentDir);
    }

    /**
     * unzipTo uses this count as an entry's directory depth.
     */
    static int countSlashes(String path) {
        int result = 0;
        for (int i = 0; i < path.length(); i++) {
            if (path.charAt(i) == '/') {
                result++;
            }
        }
        return result;
    }

    /**
     * Lists the folders inside the library named by the path's first segment only, sorted.
     */
    static String[] listSubdirs(String relative) {
        String[] names = getLibraryDir(relative).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return new File(dir, name).isDirectory();
            }
        });
        if (names == null)
            return new String[0];
        Arrays.sort(names);
        return names;
    }

    /**
     * Overwrites the file; a null entry is written as a comment line so the line count stays the
     * same.
     */
    static void writeLines(String relative, ArrayList<String> lines) {
        BufferedWriter writer = null;

        try {
            writer = new BufferedWriter(new FileWriter(new File(resolveSpicePath(relative))));

            if (lines != null) {
                for (String line : lines) {
                    if (line == null)
                        line = "*  Internal error - null line";
                    // A '+' line longer than 72 characters is split at the last space within its
                    // first 71 characters, and the rest continues on a new "+" line; with no space
                    // there, the long line is written whole.
                    if (line.length() > 0 && line.charAt(0) == '+') {
                        while (line.length() > 72) {
                            int pos = line.substring(0, 71).lastIndexOf(' ');
                            if (pos < 0)
                                break;
                            writer.write(line.substring(0, pos));
                            writer.newLine();
                            line = ((line.charAt(0) == '*') ? "*+" : "+") + line.substring(pos + 1);
                        }
                    }
                    writer.write(line);
                    writer.newLine();
                }
            }
        } catch (IOException ignored) {
            LogPanel.warn("File", relative + ": Save failed");
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    static String getSavedStatePath(String name) {
        return joinProjectPath(currentDir, name);
    }

    /**
     * The directory state is written first, then the root state with the current path, skip
     * version and launch count; after this, init is needed before further use.
     */
    static void shutdown() {
        writeJson(getSavedStatePath(".SavedState.sys"), savedState);

        putString(rootState, "fullName", currentDir);
        putString(rootState, "skipLibVer", skipLibVersion);
        putInt(rootState, "appStarts", appStarts);
        writeJson(resolveSpicePath("/.RootState.sys"), rootState);

        if (state != null)
            state.onClose();
        if (soundPool != null)
            soundPool.release();
        soundPool = null;
        state = null;
        activity = null;
    }

    static String getCurrentDirPath() {
        return currentDir;
    }

    /**
     * Copies one file from the asset folder that mirrors currentDir to the same place on disk.
     */
    static void copyAssetTo(String relativeName) {
        copyAsset("WeSpice" + currentDir + "/" + relativeName);
    }

    /**
     * Names ending in Dummy.sys are skipped; asset paths begin with "WeSpice", so rootPath +
     * assetPath lands under wespiceDir, and the parent directory must already exist.
     */
    static void copyAsset(String assetPath) {
        if (assetPath.endsWith("Dummy.sys"))
            return;
        String dstPath = rootPath + assetPath;

        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = assets.open(assetPath);
            out = new FileOutputStream(dstPath);
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (IOException ignored) {
            LogPanel.warn("File", shortPath(dstPath) + ": Create failed");
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Shows the progress indicator, which CreateLibsTask hides when it finishes.
     */
    static void copyLibraries(PathCallback callback) {
        activity.setRoundVisible(true);
        CreateLibsTask task = new CreateLibsTask();
        task.callback = callback;
        task.execute();
    }

    /**
     * Resets failCount so that, once the callback fires, the count covers only this copy.
     */
    static void copyFileAsync(File source, File dest, PathCallback callback) {
        failCount = 0;
        CopyTask task = new CopyTask();
        task.callback = callback;
        task.execute(source, dest);
    }

    static boolean init() {
        if (useExternalDir) {
            // getExternalFilesDir(null) creates the app-specific directory if needed, so rootPath
            // exists here.
            rootPath = activity.getExternalFilesDir(null).getPath() + "/";
        } else {
            rootPath = Environment.getExternalStorageDirectory().getPath() + "/";
        }

        wespiceDir = rootPath + "WeSpice";

        // Root state is read before the storage check; a missing or bad file gives the defaults
        // below.
        rootState = readJson(resolveSpicePath("/.RootState.sys"));
        currentDir = rootState.optString("fullName", "/samples/start");
        skipLibVersion = rootState.optString("skipLibVer", "");
        appStarts = rootState.optInt("appStarts", 0);
        if (appStarts >= 0)
            appStarts++;

        savedState = new JSONObject();
        if (!checkStorage())
            return false;

        // On first run the default directory is created and only the starter schematic is copied;
        // the full library copy is left to copyLibraries.
        if (!getSpiceDir().isDirectory()) {
            currentDir = "/samples/start";
            getCurrentDir().mkdirs();
            if (!getCurrentDir().isDirectory())
                return false;
            copyAsset("WeSpice/samples/start/Schematic.sys");
        }

        loadLibVersion();
        // Falls back to the default directory when the remembered directory has been removed.
        if (!getCurrentDir().isDirectory()) {
            currentDir = "/samples/start";
            if (!getCurrentDir().isDirectory()) {
                getCurrentDir().mkdirs();
                if (!getCurrentDir().isDirectory())
                    return false;
            }
        }
        state = new ActivityHelper(activity);
        // Loads the state of whichever directory is current after the fallbacks above.
        savedState = readJson(getSavedStatePath(".SavedState.sys"));
        // SoundPool.Builder and AudioAttributes exist from API 21, so older devices use the
        // deprecated constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .setMaxStreams(2)
                    .build();
        } else {
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        }
        if (soundPool != null) {
            startSound = soundPool.load(activity, R.raw.start, 1);
            doneSound = soundPool.load(activity, R.raw.done, 1);
            errorSound = soundPool.load(activity, R.raw.error, 1);
        }

        return true;
    }

    /**
     * The sound plays only when the pool exists and sounds are enabled in Prefs, at full volume
     * with no looping.
     */
    static void playSound(int sound) {
        if (soundPool != null && Prefs.playSounds) {
            soundPool.play(sound, 1.0f, 1.0f, 1, 0, 1.0f);
        }
    }

    /**
     * The pattern is greedy and removes everything through the last "WeSpice":
     * "/x/WeSpice/samples/a.cir" gives "/samples/a.cir".
     */
    static String shortPath(String absolutePath) {
        return absolutePath.replaceFirst(".*WeSpice", "");
    }

    /**
     * Writes with two-space indentation; any failure, including a null object, shows a toast when
     * possible and is logged.
     */
    static void writeJson(String absolutePath, JSONObject jo) {
        FileWriter writer = null;

        try {
            try {
                String text = jo.toString(2);
                writer = new FileWriter(absolutePath);
                writer.write(text, 0, text.length());
            } catch (Exception ignored) {
                if (activity != null)
                    Toast.makeText(activity, "Unable to save " + shortPath(absolutePath), Toast.LENGTH_LONG).show();
                LogPanel.warn("File", shortPath(absolutePath) + ": Save failed");
            }

        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored2) {
                }
            }
        }
    }

    static File getSpiceDir() {
        return new File(wespiceDir);
    }

    static String resolveSpicePath(String relative) {
        return wespiceDir + relative;
    }

    /**
     * Keeps only the first segment: "/samples/start" becomes wespiceDir + "/samples".
     */
    static String resolveLibraryPath(String relative) {
        return wespiceDir + "/" + firstPathSegment(relative);
    }

    static String findZipRoot(Uri uri) {
        String fileName = null;
        String parentDir = null;
        String upperDirs = null;
        ZipInputStream zin = null;

        try {
            try {
                zin = new ZipInputStream(activity.getContentResolver().openInputStream(uri));
                ZipEntry ze;

                // Only file entries are counted. fileName keeps the first file's name and
                // becomes "*" once a second file appears. parentDir and upperDirs track the one or
                // two directory levels just above each file, and each becomes "*" when entries
                // disagree.
                while ((ze = zin.getNextEntry()) != null) {
                    if (ze.isDirectory()) {
                        continue;
                    }
                    String path = ze.getName();
                    int index = path.lastIndexOf('/');
                    String dir = null;
                    String sub = null;
                    if (index != -1) {
                        dir = path.substring(0, index);
                        sub = dir;
                        path = path.substring(index + 1);
                        index = sub.lastIndexOf('/');
                        if (index != -1) {
                            sub = sub.substring(index + 1);
                            dir = dir.substring(0, index);
                        } else {
                            dir = null;
                        }
                    }
                    if (fileName == null) {
                        fileName = path;
                    } else {
                        fileName = "*";
                    }
                    if (sub != null) {
                        if (parentDir == null) {
                            parentDir = sub;
                        } else if (!parentDir.equals(sub)) {
                            parentDir = "*";
                        }
                    }
                    if (dir != null) {
                        if (upperDirs == null) {
                            upperDirs = dir;
                        } else if (!upperDirs.equals(dir)) {
                            upperDirs = "*";
                        }
                    }
                }
            } finally {
                if (zin != null) {
                    zin.close();
                }
            }
        } catch (IOException ignored) {
        }

        // An empty string means no file entries were found or the stream could not be read.
        if (fileName == null)
            return "";
        if (parentDir == null)
            return fileName;
        if (upperDirs == null) {
            return parentDir + "/" + fileName;
        }
        return upperDirs + "/" + parentDir + "/" + fileName;
    }

    /**
     * Children are deleted before their parent, because File.delete fails on a non-empty
     * directory.
     */
    static void deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            for (File child : children)
                deleteRecursive(child);
        }
        file.delete();
    }

    /**
     * Extracts file entries into wespiceDir + relative, selecting them by depth and trimming
     * leading folders; I/O errors end the extraction silently.
     */
    static void unzipTo(String relative, Uri uri, int depth, int maxDepth) {
        ZipInputStream zin = null;
        FileOutputStream out = null;
        byte[] buf = new byte[65536];
        // A trailing slash is added so that relative + path forms a proper child path.
        if (!relative.endsWith("/"))
            relative += "/";

        try {
            try {
                zin = new ZipInputStream(activity.getContentResolver().openInputStream(uri));
                ZipEntry ze;

                while ((ze = zin.getNextEntry()) != null) {
                    if (ze.isDirectory()) {
                        continue;
                    }

                    String path = ze.getName();
                    int dirCount = countSlashes(path);

                    // A non-negative depth keeps only entries that have exactly depth slashes. A
                    // negative depth keeps entries at every depth.
                    if (depth >= 0 && depth != dirCount) {
                        continue;
                    }
                    // Leading directories are removed until the entry has at most maxDepth slashes.
                    // For example, with maxDepth 1, "a/b/c.cir" becomes "b/c.cir".
                    while (dirCount > maxDepth) {
                        path = path.substring(path.indexOf('/') + 1);
                        dirCount--;
                    }

                    // Entries whose canonical path falls outside the target directory, such as
                    // names containing "..", are skipped.
                    File dstFile = new File(resolveSpicePath(relative + path));
                    if (!isInsideDir(new File(resolveSpicePath(relative)), dstFile)) {
                        continue;
                    }
                    dstFile.getParentFile().mkdirs();

                    try {
                        out = new FileOutputStream(dstFile);

                        int len;
                        // ZipInputStream.read returns data only up to the end of the current
                        // entry, so each entry becomes its own file.
                        while ((len = zin.read(buf, 0, buf.length)) > 0) {
                            out.write(buf, 0, len);
                        }
                    } finally {
                        if (out != null) {
                            out.close();
                        }
                    }
                }
            } finally {
                if (zin != null) {
                    zin.close();
                }
            }
        } catch (IOException ignored) {
        }
    }

    private static boolean isInsideDir(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        // The separator is appended so that "/a/lib2" is not taken as inside "/a/lib".
        if (!basePath.endsWith(File.separator))
            basePath += File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    static String joinProjectPath(String dir, String name) {
        return resolveSpicePath(dir) + "/" + name;
    }

    /**
     * Returns a relative path, not an absolute one: ("samples", "x") gives "/samples/x".
     */
    static String joinPath(String dir, String name) {
        return "/" + dir + "/" + name;
    }

    static String cachePath(String name) {
        return activity.getCacheDir().getPath() + "/" + name;
    }

    static File getFile(String relative) {
        return new File(resolveSpicePath(relative));
    }

    /**
     * Copies the whole bundled asset tree on a worker thread; the main-thread step is skipped if
     * shutdown has already cleared the activity.
     */
    static class CreateLibsTask extends AsyncTask<Void, Void, Void> {
        PathCallback callback;

        @Override
        protected Void doInBackground(Void... params) {
            copyAssetTree("WeSpice");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (activity == null) {
                return;
            }

            activity.setRoundVisible(false);
            // Reloads the versions so libUpdateNeeded reflects the newly copied LibVersion.sys.
            loadLibVersion();
            LogPanel.info("Libs", "System libraries created");
            playSound(doneSound);

            if (callback != null) {
                callback.onPathReady("WeSpice");
            }
        }
    }

    /**
     * params[0] is the archive name in the cache dir and the rest are paths under wespiceDir, as
     * built by zipAndShare.
     */
    static class ZipArchiveTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            boolean ok = true;
            String[] files = new String[params.length - 1];
            System.arraycopy(params, 1, files, 0, params.length - 1);
            ZipOutputStream zip = null;

            try {
                zip = new ZipOutputStream(new FileOutputStream(cachePath(params[0])));
                addToZip(files, zip);
            } catch (IOException ignored) {
                ok = false;
            } finally {
                if (zip != null) {
                    try {
                        zip.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            // The archive is closed in the finally block first, so its central directory is
            // written before it is shared.
            if (ok) {
                shareFile(params[0]);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            if (activity != null) {
                activity.setRoundVisible(false);
            }
        }
    }

    /**
     * Deletes the given tree on a worker thread and logs the removal when done.
     */
    static class DeleteTask extends AsyncTask<File, Void, Void> {
        @Override
        protected Void doInBackground(File... params) {
            deleteRecursive(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            LogPanel.info("Libs", "Removed /WeSpice");
        }
    }

    /**
     * Copies params[0] to params[1] recursively and passes the destination path to the callback on
     * the main thread.
     */
    static class CopyTask extends AsyncTask<File, Void, String> {
        PathCallback callback;

        @Override
        protected String doInBackground(File... params) {
            copyRecursive(params[0], params[1]);
            return params[1].getPath();
        }

        @Override
        protected void onPostExecute(String result) {
            if (callback != null) {
                callback.onPathReady(result);
            }
        }
    }

    /**
     * Receives the result Intent of a file pick started by pickFile.
     */
    interface IntentCallback {
        void onIntentReceived(Intent data);
    }

    /**
     * Receives the path of the copied tree from CopyTask, or "WeSpice" from CreateLibsTask.
     */
    interface PathCallback {
        void onPathReady(String path);
    }
}
