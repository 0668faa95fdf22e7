/*
 * A confirmation dialog for rebuilding the built-in libraries whose message shows the stored and
 * new library versions. On a positive close it shows the activity's round item and starts
 * LibraryFiles.copyLibraries. When that finishes, it refreshes the message, hides the round item
 * and passes the root path on to LibraryFiles.activity.
 */
package eu.draveto.wespice;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import eu.draveto.wespicedemo.R;

/**
 * Confirms rebuilding the built-in libraries. onPathReady is the callback that
 * LibraryFiles.copyLibraries reports back to.
 */
public class CreatePreference extends DialogPreference implements LibraryFiles.PathCallback {

    @SuppressWarnings("WeakerAccess")
    public CreatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogIcon(android.R.drawable.ic_dialog_alert);
        setDialogLayoutResource(R.layout.dialog_alert);
        // The message is built here and rebuilt in onPathReady, so the version lines show the
        // LibraryFiles values at those moments.
        updateMessage();
    }

    @Override
    public void onPathReady(String root) {
        updateMessage();
        if (Prefs.activity != null) Prefs.activity.setRoundItemVisible(false);
        // Either activity may be absent, so each is checked for null before it is notified.
        if (LibraryFiles.activity != null) LibraryFiles.activity.onPathReady(root);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // The round item is shown before copyLibraries starts and hidden again in onPathReady.
            if (Prefs.activity != null) Prefs.activity.setRoundItemVisible(true);
            LibraryFiles.copyLibraries(this);
        }
    }

    void updateMessage() {
        setDialogMessage(
                "The built-in system libraries will be extracted and (re)created in the WeSpice folder structure.\n\n" +
                        "Current version: " + LibraryFiles.storedLibVersion + "\n" +
                        "New version: " + LibraryFiles.libVersion + "\n\n" +
                        "Please save your changes to these libraries (copy to another library) before proceeding.\n\n" +
                        "This will take about 1 minute.");
    }

}
