/*
 * Keeps an activity and sets LibraryFiles.busy on construction; onOpen and onClose do nothing.
 */
package eu.draveto.wespice;

import android.app.Activity;

class ActivityHelper {
	Activity activity;

	ActivityHelper(Activity a) {
		activity = a;
		LibraryFiles.busy = true;
	}

	void onOpen() {

	}

	void onClose() {

	}
}
