/*
 * Robolectric tests of the alarm screens: the setting screen is driven through its widgets and
 * checked against the stored TechoPlusAlarmRecord and the AlarmManager entry, the list screen
 * against its rows and deletion, and the receiver against its toast. Notes come from TestData.
 * expected() recomputes the next trigger time on its own so the stored attr1 can be compared with
 * it. A recurrence string reads T, count, unit, then seven T/F day flags from Monday, as in
 * T-2-W-T-F-F-F-T-F-F.
 */
package org.fenrinix.techoplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	/**
	 * Checkbox ids from Monday to Sunday, the order of the day flags.
	 */
	private static final int[] WEEKDAYS = { R.id.rscheckBox_techoplus_send_to_monday,
			R.id.rscheckBox_techoplus_send_to_tuesday, R.id.rscheckBox_techoplus_send_to_wednesday,
			R.id.rscheckBox_techoplus_send_to_thursday, R.id.rscheckBox_techoplus_send_to_friday,
			R.id.rscheckBox_techoplus_send_to_saturday, R.id.rscheckBox_techoplus_send_to_sunday };

	/**
	 * STATUS 0 as TechoLite.handOver sends it; setup() runs the screen through create, start and
	 * resume.
	 */
	private static Activity openSetting() {
		return Robolectric.buildActivity(TechoPlusAlarmSettingActivity.class,
				new Intent(TestData.context(), TechoPlusAlarmSettingActivity.class).putExtra("STATUS", 0)).setup().get();
	}

	/**
	 * Day flags with T at the given Monday-based indexes: days(0, 4) gives TFFFTFF.
	 */
	private static String days(int... mondayBased) {
		char[] days = "FFFFFFF".toCharArray();
		for (int d : mondayBased)
			days[d] = 'T';
		return new String(days);
	}

	/** The rule of calculateNextAlarmTime; days are T/F from Monday to Sunday. */
	private static long expected(String unit, int count, int hour, int minute, String days) {
		Calendar now = Calendar.getInstance();
		Calendar at = (Calendar) now.clone();
		at.set(Calendar.HOUR_OF_DAY, hour);
		at.set(Calendar.MINUTE, minute);
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		long first = Long.MAX_VALUE;
		for (int d = 0; unit.equals("W") && d < 7; d++) {
			if (days.charAt(d) != 'T')
				continue;
			Calendar day = (Calendar) at.clone();
			// (DAY_OF_WEEK + 5) % 7 turns Calendar's Sunday=1..Saturday=7 into Monday=0..Sunday=6,
			// so this moves to the chosen weekday of the current week; Friday seen on a Wednesday
			// is 4 - 2 = 2 days ahead.
			day.add(Calendar.DAY_OF_MONTH, d - (now.get(Calendar.DAY_OF_WEEK) + 5) % 7);
			if (!day.after(now))
				day.add(Calendar.DAY_OF_MONTH, 7 * count);
			first = Math.min(first, day.getTimeInMillis());
		}
		// No chosen weekday, or a unit other than W, falls back to today at the given time.
		if (first != Long.MAX_VALUE)
			return first;
		if (!at.after(now))
			at.add(new int[] { Calendar.YEAR, Calendar.MONTH, Calendar.WEEK_OF_YEAR, Calendar.DAY_OF_MONTH }["YMWD".indexOf(unit)], count);
		return at.getTimeInMillis();
	}

	@Test
	public void okStoresAndSchedulesTheRuleForTheCurrentNote() throws Exception {
		TestData.installedWithNotes("first", "second");
		// Note 1 is current, so the alarm must belong to page 1.
		TestData.context().getSharedPreferences("CURRENT", 0).edit().putInt("CURRENTNUMBER", 1).commit();
		Activity activity = openSetting();
		Button time = (Button) activity.findViewById(R.id.button_techoplus_send_to_repeat_time);
		time.performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(7, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("7:30", time.getText().toString());
		((Spinner) activity.findViewById(R.id.spinner_techoplus_send_to_repeat_type)).setSelection(2);
		((EditText) activity.findViewById(R.id.editText_techoplus_send_to_repeat_number)).setText("2");
		// Spinner position 2 is stored below as unit W and type 2; Monday and Friday are ticked,
		// the TFFFTFF of the recurrence.
		for (int i = 0; i < 7; i++)
			((CheckBox) activity.findViewById(WEEKDAYS[i])).setChecked(i == 0 || i == 4);
		activity.findViewById(R.id.button_techoplus_send_to_ok).performClick();

		List<TechoPlusAlarmRecord> alarms = new TechoLiteDatabase(TestData.context()).readAlarms();
		assertEquals(1, alarms.size());
		TechoPlusAlarmRecord alarm = alarms.get(0);
		assertEquals("T-2-W-T-F-F-F-T-F-F", alarm.recurrence);
		assertEquals(1, alarm.pagenumber);
		assertEquals(2, alarm.recurrencetype);
		assertEquals(2, alarm.recurrencetimes);
		assertEquals(7, alarm.alarmhour);
		assertEquals(30, alarm.alarmminute);
		// attr1 holds the next trigger time in milliseconds, and the wake-up alarm aimed at
		// TechoAlarmReceiver is set for exactly that time.
		assertEquals(expected("W", 2, 7, 30, "TFFFTFF"), Long.parseLong(alarm.attr1));
		ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(
				(AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, scheduled.type);
		assertEquals(Long.parseLong(alarm.attr1), scheduled.triggerAtTime);
		assertEquals(TechoAlarmReceiver.class.getName(),
				shadowOf(scheduled.operation).getSavedIntent().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void emptyCountSavesCountOneCancelStoresNothingBackGoesToSplash() throws Exception {
		TechoLiteDatabase tldb = TestData.installedWithNotes("first");
		Activity activity = openSetting();
		activity.findViewById(R.id.button_techoplus_send_to_cancel).performClick();
		assertTrue(activity.isFinishing());
		assertTrue(tldb.readAlarms().isEmpty());

		activity = openSetting();
		activity.onBackPressed();
		assertEquals(TechoPlusSplashScreenActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tldb.readAlarms().isEmpty());

		activity = openSetting();
		((EditText) activity.findViewById(R.id.editText_techoplus_send_to_repeat_number)).setText("");
		// A blank count is saved as 1, with the defaults of unit D and every day ticked.
		activity.findViewById(R.id.button_techoplus_send_to_ok).performClick();
		assertEquals("T-1-D-T-T-T-T-T-T-T", tldb.readAlarms().get(0).recurrence);
		assertEquals(1, tldb.readAlarms().get(0).recurrencetimes);
	}

	@Test
	public void nextAlarmTimeFollowsUnitCountAndWeekdays() throws Exception {
		TechoLiteDatabase tldb = TestData.installedWithNotes("first");
		Calendar now = Calendar.getInstance();
		// One hour ahead and one hour ago, wrapping at midnight; at hour 0 ago is 23, which is
		// later today, and expected() handles either case alike.
		int ahead = (now.get(Calendar.HOUR_OF_DAY) + 1) % 24, ago = (now.get(Calendar.HOUR_OF_DAY) + 23) % 24;
		int minute = now.get(Calendar.MINUTE), today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		// Cases cover each unit, a time still ahead against one already past, today as the only
		// weekday, days either side of today, and no weekday at all, which falls back to whole
		// weeks.
		Object[][] cases = { { "D", 3, ahead, "TTTTTTT" }, { "D", 3, ago, "TTTTTTT" }, { "M", 2, ago, "TTTTTTT" },
				{ "Y", 1, ago, "TTTTTTT" }, { "W", 1, ahead, days(today) }, { "W", 2, ago, days(today) },
				{ "W", 2, ago, days((today + 6) % 7, (today + 1) % 7) }, { "W", 3, ago, days() } };
		for (int i = 0; i < cases.length; i++) {
			Object[] c = cases[i];
			String week = (String) c[3];
			// Builds the recurrence from the case, so W, 2, TFFFFFF gives T-2-W-T-F-F-F-F-F-F;
			// each alarm is read back by its insertion index.
			tldb.addAlarm(0, 0, 0, 0, "T-" + c[1] + "-" + c[0] + "-" + String.join("-", week.split("")), 0, (Integer) c[1],
					0, "T", (Integer) c[2], minute, "", "", "", "", "", "", "", "");
			assertEquals(c[0] + " " + c[1] + " " + c[2] + " " + week,
					expected((String) c[0], (Integer) c[1], (Integer) c[2], minute, week), Long.parseLong(tldb.readAlarms().get(i).attr1));
		}
	}

	@Test
	public void listShowsOneRowPerAlarmAndDeleteRemovesIt() throws Exception {
		TechoLiteDatabase tldb = TestData.installedWithNotes("first", "second");
		tldb.addAlarm(0, 0, 0, 0, "T-1-D-T-T-T-T-T-T-T", 3, 1, 0, "T", 7, 30, "", "", "", "", "", "", "", "");
		tldb.addAlarm(0, 1, 0, 0, "T-1-D-T-T-T-T-T-T-T", 3, 1, 0, "T", 8, 5, "", "", "", "", "", "", "", "");
		List<TechoPlusAlarmRecord> alarms = tldb.readAlarms();
		Activity activity = Robolectric.setupActivity(TechoPlusAlarmListActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.listview_techoplus_alarm_list);
		assertEquals(2, list.getAdapter().getCount());
		// tlltv1 holds the note label and the trigger time; tllib1 is the row's delete control.
		TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tlltv1);
		assertEquals("note0 " + DateFormat.format("yyyy-MM-dd kk:mm", Long.parseLong(alarms.get(0).attr1)),
				row.getText().toString());
		list.getAdapter().getView(0, null, list).findViewById(R.id.tllib1).performClick();
		assertEquals(1, tldb.readAlarms().size());
		assertEquals(1, list.getAdapter().getCount());
		row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tlltv1);
		assertTrue(row.getText().toString().startsWith("note1 "));
		// kk gives a two-digit hour, so 8:05 shows as 08:05.
		assertTrue(row.getText().toString().endsWith(" 08:05"));
	}

	@Test
	public void receiverShowsAlarmReceived() {
		TestData.context().sendBroadcast(new Intent(TestData.context(), TechoAlarmReceiver.class));
		// The broadcast reaches the receiver only once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Alarm Received!", ShadowToast.getTextOfLatestToast());
	}
}
