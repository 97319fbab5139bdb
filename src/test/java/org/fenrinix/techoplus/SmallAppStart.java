package org.fenrinix.techoplus;

import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;

import com.sony.smallapp.SmallAppWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Does the Small Apps host's part: opens the quick note window, types a line, closes it and prints the note left. */
@RunWith(RobolectricTestRunner.class)
public class SmallAppStart {

	@Test
	public void start() throws Exception {
		// The phone app has been used once, so notebook 0 holds a note: the inputer numbers its
		// note after the highest page there and fails to save into an empty notebook.
		TestData.installedWithNotes("first note").closeDB();
		TechoPlusSmallAppsInputer inputer = new TechoPlusSmallAppsInputer();
		inputer.attach(TestData.context());
		inputer.onCreate();
		inputer.onStart();
		SmallAppWindow.Attributes window = inputer.getWindow().getAttributes();
		EditText edit = (EditText) inputer.findViewById(R.id.techoplus_smallapps_edittext);
		System.out.println("window " + window.width + "x" + window.height + "px, flags " + window.flags);
		System.out.printf("edit box: text \"%s\", hint %s, %.0fpx, text #%08X on #%08X%n", edit.getText(), edit.getHint(),
				edit.getTextSize(), edit.getCurrentTextColor(), ((ColorDrawable) edit.getBackground()).getColor());
		edit.setText("Buy milk on the way home");
		System.out.println("typed: \"" + edit.getText() + "\"");
		inputer.onStop();
		inputer.onDestroy();
		TechoLiteDatabase tldb = new TechoLiteDatabase(TestData.context());
		TechoLiteRecord note = tldb.readRecord(tldb.getTechoLiteCount(0), 0);
		System.out.println("note left: page " + note.pagenumber + ", \"" + note.content3 + "\": \"" + note.content1 + "\"");
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		tldb.closeDB();
	}
}
