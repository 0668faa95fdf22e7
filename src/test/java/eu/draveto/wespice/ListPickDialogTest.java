/*
 * Opens ListPickDialog through showListPicker and checks what its callback receives. show() opens
 * it on a bare Activity with three names and returns the fragment under the "listpick" tag.
 * press() clicks a button and idles the main looper so the result is delivered before the assert.
 * picks starts as ["none"], so a callback that never fires fails both tests.
 */
package eu.draveto.wespice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListPickDialogTest {
	ArrayList<String> picks = new ArrayList<>(Arrays.asList("none"));

	ListPickDialog show(boolean multi, boolean complex) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ListPickDialog.showListPicker(activity, (tag, p) -> picks = p, 2,
				new ArrayList<>(Arrays.asList("FREQUENCY", "V(A)", "V(B)")), multi, complex);
		activity.getFragmentManager().executePendingTransactions();
		return (ListPickDialog) activity.getFragmentManager().findFragmentByTag("listpick");
	}

	void press(ListPickDialog picker, int button) {
		((AlertDialog) picker.getDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void handsPicksWithSuffix() {
		ListPickDialog picker = show(true, true);
		ListView list = ((AlertDialog) picker.getDialog()).getListView();
		// Positions 1 and 2 are V(A) and V(B); FREQUENCY at position 0 stays unpicked.
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 2, 2);
		// Child 3 of traceGroup is the phase choice, which gives each pick the ".P" suffix
		// asserted below.
		picker.traceGroup.getChildAt(3).performClick();   // Phase
		press(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("V(A).P", "V(B).P"), picks);
	}

	@Test
	public void schematicButtonHandsNull() {
		// With multi and complex both false, the neutral button must hand null rather than a list.
		press(show(false, false), DialogInterface.BUTTON_NEUTRAL);
		assertNull(picks);
	}
}
