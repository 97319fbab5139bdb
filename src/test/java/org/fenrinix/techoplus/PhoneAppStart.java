/*
 * Drives the phone app from a launcher intent on a fresh install and prints the text and list rows
 * of every screen it reaches. The test builds the splash activity, follows the activity it starts
 * to the editor, clicks the list button there and follows again. follow reads the activity start
 * queued by the previous step, so it must come after the step that starts one. print walks the
 * view tree depth first and builds list rows through their adapter.
 */
package org.fenrinix.techoplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the phone app as its launcher icon does on a fresh install and prints the screens it shows. */
@RunWith(RobolectricTestRunner.class)
public class PhoneAppStart {

	@Test
	public void start() throws Exception {
		TestData.freshInstall();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(TestData.context(), TechoPlusSplashScreenActivity.class);
		// setup() runs create, start and resume, so the splash activity has already asked to start
		// the editor when follow reads the queue.
		Activity editor = follow(Robolectric.buildActivity(TechoPlusSplashScreenActivity.class, launch).setup().get());
		// The click on the editor's list button starts another activity, which the second follow
		// picks up.
		editor.findViewById(R.id.techolite_list_button).performClick();
		follow(editor);
	}

	// Builds the activity the given one started, as Android would, and prints what it shows.
	private static Activity follow(Activity from) throws Exception {
		// getNextStartedActivity takes the intent off the shadow's queue. If nothing was started
		// it returns null, and the next line then throws and fails the test.
		Intent next = shadowOf(from).getNextStartedActivity();
		System.out.println(from.getClass().getSimpleName() + " -> " + next.getComponent().getShortClassName());
		// The class is loaded from the intent's component name, so any target can be built and
		// given the very intent that started it.
		Activity shown = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		print(shown.getWindow().getDecorView(), "  ");
		return shown;
	}

	private static void print(View v, String indent) {
		if (v instanceof TextView) {
			System.out.println(indent + v.getClass().getSimpleName() + " \"" + ((TextView) v).getText() + "\"");
		} else if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println(indent + "row " + i + ":");
				// Rows are not children of the list before layout, so each row view is made by the
				// adapter with no view to reuse.
				print(list.getAdapter().getView(i, null, list), indent + "  ");
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				// Plain groups keep the same indent; only list rows are nested one step deeper.
				print(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}
}
