/*
 * Lets the user edit a repeat rule and a time of day, then saves them as an alarm for the current
 * record and schedules a wake-up broadcast. onCreate fills the screen from a dash-separated rule
 * string of ten fields: a flag, a count, a unit letter Y, M, W or D, then Monday through Saturday
 * and Sunday as T or F. The weekday boxes are shown only while the week unit is chosen. The time
 * button opens a picker that fills alarmhour and alarmminute, which updateDisplay echoes on the
 * button. OK rebuilds the rule from the widgets, stores it through TechoLiteDatabase and arms
 * AlarmManager, while cancel and back close the database before finishing.
 */
package org.fenrinix.techoplus;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.List;

/**
 * 此類負責Techo Lite Send-To Repeat 的頁面
 */
public class TechoPlusAlarmSettingActivity extends Activity implements View.OnClickListener
{
	/**
	 * Opened in onCreate; the OK, cancel and back paths each call closeDB before finish.
	 */
	private TechoLiteDatabase tldb; 
	/**
	 * Filled only when OK is pressed, from the record whose number is kept under CURRENTNUMBER in
	 * the CURRENT preferences.
	 */
	private TechoLiteRecord tlr;
	
	/**
	 * Their clicks reach onClick, which acts only on the time button, and the OK handler does not
	 * read these three boxes.
	 */
	private CheckBox cb_techoplus_send_to_notification_bar;
	private CheckBox cb_techoplus_send_to_dropbox;
	private CheckBox cb_techoplus_send_to_smart_extension;
	/**
	 * Shown only while the spinner is on week, but OK writes their checked state into the rule
	 * whatever unit is chosen.
	 */
	private CheckBox cb_techoplus_send_to_sunday;
	private CheckBox cb_techoplus_send_to_monday;
	private CheckBox cb_techoplus_send_to_tuesday;
	private CheckBox cb_techoplus_send_to_wednesday;
	private CheckBox cb_techoplus_send_to_thursday;
	private CheckBox cb_techoplus_send_to_friday;
	private CheckBox cb_techoplus_send_to_saturday;
	private Button   btn_techoplus_send_to_timepicker;
	private Button   btn_techoplus_send_to_ok;
	private Button   btn_techoplus_send_to_cancel;
	private LinearLayout ll_techoplus_send_to_repeat_weekdays;
	/**
	 * Free-text repeat count; OK resets it to 1 when it is not one to nine digits and then clamps
	 * it per unit.
	 */
	private EditText et_techoplus_send_to_number;
	/**
	 * Positions 0 to 3 are year, month, week and day, in the order the adapter adds them.
	 */
	private Spinner sp_techoplus_send_to_type;
	
	/**
	 * Both start at 0, so the picker first opens at 00:00 and, when STATUS is 0, the button first
	 * reads 0:0.
	 */
	private int alarmhour;
	private int alarmminute;
	/**
	 * Read from the STATUS extra; only the value 0 loads the default rule.
	 */
	private int status;
	/**
	 * Replaced on OK by the string built from the widgets, whose first field is always T.
	 */
	private String recurrence;
	private String[] re;
	
	private ArrayAdapter<String> aa_techoplus_send_to_type;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.techoplus_send_to_repeat);
		
		tldb = new TechoLiteDatabase(getApplicationContext());
		
		cb_techoplus_send_to_notification_bar = (CheckBox)findViewById(R.id.checkBox_techoplus_send_to_notification_bar);
		cb_techoplus_send_to_dropbox = (CheckBox)findViewById(R.id.checkBox_techoplus_send_to_dropbox);
		cb_techoplus_send_to_smart_extension = (CheckBox)findViewById(R.id.checkBox_techoplus_send_to_smart_extension);
		
		cb_techoplus_send_to_sunday = (CheckBox)findViewById(R.id.rscheckBox_techoplus_send_to_sunday);
		cb_techoplus_send_to_monday = (CheckBox)findViewById(R.id.rscheckBox_techoplus_send_to_monday);
		cb_techoplus_send_to_tuesday = (CheckBox)findViewById(R.id.rscheckBox_techoplus_send_to_tuesday);
		cb_techoplus_send_to_wednesday = (CheckBox)findViewById(R.id.rscheckBox_techoplus_send_to_wednesday);
		cb_techoplus_send_to_thursday = (CheckBox)findViewById(R.id.rscheckBox_techoplus_send_to_thursday);
		cb_techoplus_send_to_friday = (CheckBox)findViewById(R.id.rscheckBox_techoplus_send_to_friday);
		cb_techoplus_send_to_saturday = (CheckBox)findViewById(R.id.rscheckBox_techoplus_send_to_saturday);
		
		btn_techoplus_send_to_timepicker = (Button)findViewById(R.id.button_techoplus_send_to_repeat_time);
		btn_techoplus_send_to_ok = (Button)findViewById(R.id.button_techoplus_send_to_ok);
		btn_techoplus_send_to_cancel = (Button)findViewById(R.id.button_techoplus_send_to_cancel);
		
		ll_techoplus_send_to_repeat_weekdays = (LinearLayout)findViewById(R.id.ll_techoplus_send_to_repeat_weekdays);
		
		et_techoplus_send_to_number = (EditText)findViewById(R.id.editText_techoplus_send_to_repeat_number);
		
		sp_techoplus_send_to_type = (Spinner)findViewById(R.id.spinner_techoplus_send_to_repeat_type);
		
		// Bundle.getInt returns 0 when the STATUS key is absent, which then takes the default
		// branch below.
		status = getIntent().getExtras().getInt("STATUS");
		
		if(status == 0)
		{
			updateDisplay();	
			// Default rule: repeat every 1 day with all seven weekday fields T and the first field
			// F.
			recurrence = "F-1-D-T-T-T-T-T-T-T";
		}
		
		// Local array: index 2 picks the spinner entry and indexes 3 to 9 set Monday through
		// Saturday, then Sunday, further down.
		String[] re = recurrence.split("-");

		// Every box and button is routed to onClick here; the OK and cancel buttons get their own
		// listeners below, and since a view keeps only its last click listener, those replace this
		// one.
		cb_techoplus_send_to_notification_bar.setOnClickListener(this);
		cb_techoplus_send_to_dropbox.setOnClickListener(this);
		cb_techoplus_send_to_smart_extension.setOnClickListener(this);
		cb_techoplus_send_to_sunday.setOnClickListener(this);
		cb_techoplus_send_to_monday.setOnClickListener(this);
		cb_techoplus_send_to_tuesday.setOnClickListener(this);
		cb_techoplus_send_to_wednesday.setOnClickListener(this);
		cb_techoplus_send_to_thursday.setOnClickListener(this);
		cb_techoplus_send_to_friday.setOnClickListener(this);
		cb_techoplus_send_to_saturday.setOnClickListener(this);
		btn_techoplus_send_to_timepicker.setOnClickListener(this);
		btn_techoplus_send_to_ok.setOnClickListener(this);
		btn_techoplus_send_to_cancel.setOnClickListener(this);
		
		// The add order fixes the spinner positions that the OK handler and the restore code
		// compare against.
		aa_techoplus_send_to_type = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item); 
		aa_techoplus_send_to_type.add(getResources().getString(R.string.year));
		aa_techoplus_send_to_type.add(getResources().getString(R.string.month));
		aa_techoplus_send_to_type.add(getResources().getString(R.string.week));
		aa_techoplus_send_to_type.add(getResources().getString(R.string.day));
		aa_techoplus_send_to_type.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_techoplus_send_to_type.setAdapter(aa_techoplus_send_to_type);
		
		sp_techoplus_send_to_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				Spinner spinner=(Spinner)parent;
				
				// Only week (2) shows the weekday boxes; year, month and day set them INVISIBLE,
				// so they still take their space in the layout. Each case also makes the boxes
				// non-focusable.
				switch (spinner.getSelectedItemPosition())
				{
					case 0:
						cb_techoplus_send_to_sunday.setVisibility(View.INVISIBLE);
						cb_techoplus_send_to_monday.setVisibility(View.INVISIBLE);
						cb_techoplus_send_to_tuesday.setVisibility(View.INVISIBLE);
						cb_techoplus_send_to_wednesday.setVisibility(View.INVISIBLE);
						cb_techoplus_send_to_thursday.setVisibility(View.INVISIBLE);
						cb_techoplus_send_to_friday.setVisibility(View.INVISIBLE);
						cb_techoplus_send_to_saturday.setVisibility(View.INVISIBLE);
						
						cb_techoplus_send_to_sunday.setFocusable(false);
						cb_techoplus_send_to_monday.setFocusable(false);
						cb_techoplus_send_to_tuesday.setFocusable(false);
						cb_techoplus_send_to_wednesday.setFocusable(false);
						cb_techoplus_send_to_thursday.setFocusable(false);
						cb_techoplus_send_to_friday.setFocusable(false);
						cb_techoplus_send_to_saturday.setFocusable(false);
						break;

					case 1:
						cb_techoplus_send_to_sunday.setVisibility(View.INVISIBLE);
						cb_techoplus_send_to_monday.setVisibility(View.INVISIBLE);
						cb_techoplus_send_to_tuesday.setVisibility(View.INVISIBLE);
						cb_techoplus_send_to_wednesday.setVisibility(View.INVISIBLE);
						cb_techoplus_send_to_thursday.setVisibility(View.INVISIBLE);
						cb_techoplus_send_to_friday.setVisibility(View.INVISIBLE);
						cb_techoplus_send_to_saturday.setVisibility(View.INVISIBLE);
						
						cb_techoplus_send_to_sunday.setFocusable(false);
						cb_techoplus_send_to_monday.setFocusable(false);
						cb_techoplus_send_to_tuesday.setFocusable(false);
						cb_techoplus_send_to_wednesday.setFocusable(false);
						cb_techoplus_send_to_thursday.setFocusable(false);
						cb_techoplus_send_to_friday.setFocusable(false);
						cb_techoplus_send_to_saturday.setFocusable(false);
						break;
						
					case 2:
						cb_techoplus_send_to_sunday.setVisibility(View.VISIBLE);
						cb_techoplus_send_to_monday.setVisibility(View.VISIBLE);
						cb_techoplus_send_to_tuesday.setVisibility(View.VISIBLE);
						cb_techoplus_send_to_wednesday.setVisibility(View.VISIBLE);
						cb_techoplus_send_to_thursday.setVisibility(View.VISIBLE);
						cb_techoplus_send_to_friday.setVisibility(View.VISIBLE);
						cb_techoplus_send_to_saturday.setVisibility(View.VISIBLE);
						
						cb_techoplus_send_to_sunday.setFocusable(false);
						cb_techoplus_send_to_monday.setFocusable(false);
						cb_techoplus_send_to_tuesday.setFocusable(false);
						cb_techoplus_send_to_wednesday.setFocusable(false);
						cb_techoplus_send_to_thursday.setFocusable(false); 
						cb_techoplus_send_to_friday.setFocusable(false);
						cb_techoplus_send_to_saturday.setFocusable(false);
						break; 
						
					case 3:
						cb_techoplus_send_to_sunday.setVisibility(View.INVISIBLE);
						cb_techoplus_send_to_monday.setVisibility(View.INVISIBLE);
						cb_techoplus_send_to_tuesday.setVisibility(View.INVISIBLE);
						cb_techoplus_send_to_wednesday.setVisibility(View.INVISIBLE);
						cb_techoplus_send_to_thursday.setVisibility(View.INVISIBLE);
						cb_techoplus_send_to_friday.setVisibility(View.INVISIBLE);
						cb_techoplus_send_to_saturday.setVisibility(View.INVISIBLE);
						
						cb_techoplus_send_to_sunday.setFocusable(false);
						cb_techoplus_send_to_monday.setFocusable(false);
						cb_techoplus_send_to_tuesday.setFocusable(false);
						cb_techoplus_send_to_wednesday.setFocusable(false);
						cb_techoplus_send_to_thursday.setFocusable(false);
						cb_techoplus_send_to_friday.setFocusable(false);
						cb_techoplus_send_to_saturday.setFocusable(false);
						break;

					default:
						break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		
		btn_techoplus_send_to_ok.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				// An empty count field, or one too long for an int, is set to "1" before it is
				// read, so the parseInt calls below never fail.
				if(!et_techoplus_send_to_number.getText().toString().matches("\\d{1,9}")) 
					/*
					 * 如果是空白或太長
					 */
						et_techoplus_send_to_number.setText("1");
				// Built field by field; for example week with count 2 and only Monday and Friday
				// checked gives T-2-W-T-F-F-F-T-F-F.
				String temp = "";
				
				//F-1-D-T-T-T-T-T-T-T
		    	temp += "T-"; //Rcurrence status
		    	
		    	// Allowed counts are 1 to 4 years, 1 to 23 months, 1 to 103 weeks or 1 to 1824
		    	// days; any other value is written as 1, so 7 years becomes T-1-Y-.
		    	if(sp_techoplus_send_to_type.getSelectedItemPosition()==0)    //如果選年
		    	{
		    		if((Integer.parseInt(et_techoplus_send_to_number.getText().toString()))<5 && (Integer.parseInt(et_techoplus_send_to_number.getText().toString()))>0)   //如果數字<5>0
		    		{
		    			temp+=et_techoplus_send_to_number.getText().toString();
		    			temp+="-Y-";     //temp就會為T-3-Y-，...
		    		}
		    		else   //如果數字>=5或<=0
		    		{
		    			temp+="1";		//unit=1<default>
		    			temp+="-Y-";
		    		}
		    	}
		    	else if(sp_techoplus_send_to_type.getSelectedItemPosition()==1)	//如果選月
		    	{
		    		if(Integer.parseInt(et_techoplus_send_to_number.getText().toString())<24 && Integer.parseInt(et_techoplus_send_to_number.getText().toString())>0)   //如果數字<24>0
		    		{
		    			temp+=et_techoplus_send_to_number.getText().toString();
		    			temp+="-M-";
		    		}
		    		else   //如果數字>=24或<=0
		    		{
		    			temp+="1";  //unit=1<default>
		    			temp+="-M-"; 
		    		}
		    	}
		    	else if(sp_techoplus_send_to_type.getSelectedItemPosition()==2)	//如果選週
		    	{
		    		if(Integer.parseInt(et_techoplus_send_to_number.getText().toString())<104 && Integer.parseInt(et_techoplus_send_to_number.getText().toString())>0)   //如果數字<104>0
		    		{
		    			temp+=et_techoplus_send_to_number.getText().toString();
		    			temp+="-W-";
		    		}
		    		else   //如果數字>=104或<=0
		    		{
		    			temp+="1";  //unit=1<default>
		    			temp+="-W-"; 
		    		}
		    	}
		    	else	//如果選天
		    	{
		    		if(Integer.parseInt(et_techoplus_send_to_number.getText().toString())<1825 && Integer.parseInt(et_techoplus_send_to_number.getText().toString())>0)   //如果數字<1825>0
		    		{
		    			temp+=et_techoplus_send_to_number.getText().toString();
		    			temp+="-D-";
		    		}
		    		else   //如果數字>=1825或<=0
		    		{
		    			temp+="1";  //unit=1<default>
		    			temp+="-D-";
		    		}
		    	}
		    	// Weekdays are appended Monday first and Sunday last, the same order the restore
		    	// code reads from indexes 3 to 9; Sunday gets no trailing dash, so the string has
		    	// exactly ten fields.
		    	if(cb_techoplus_send_to_monday.isChecked())
		    		temp+="T-"; //true
		    	else
		    		temp+="F-"; //false
		    	if(cb_techoplus_send_to_tuesday.isChecked())
		    		temp+="T-"; //true
		    	else
		    		temp+="F-"; //false
		    	if(cb_techoplus_send_to_wednesday.isChecked())
		    		temp+="T-"; //true
		    	else
		    		temp+="F-"; //false
		    	if(cb_techoplus_send_to_thursday.isChecked())
		    		temp+="T-"; //true
		    	else
		    		temp+="F-"; //false
		    	if(cb_techoplus_send_to_friday.isChecked())
		    		temp+="T-"; //true
		    	else
		    		temp+="F-"; //false
		    	if(cb_techoplus_send_to_saturday.isChecked())
		    		temp+="T-"; //true
		    	else
		    		temp+="F-"; //false
		    	if(cb_techoplus_send_to_sunday.isChecked())
		    		temp+="T"; //true
		    	else
		    		temp+="F"; //false
		    	recurrence = temp;
		    	// The rule is stored for the current note; the receiver is scheduled at the next time
		    	// addAlarm stored in attr1, read back from the last alarm row.
		    	tlr = tldb.readRecord(getSharedPreferences("CURRENT", 0).getInt("CURRENTNUMBER", 0), 0);
		    	// The count passed is field 1 of the rebuilt rule, so it is the clamped value
		    	// rather than the raw text, and the unit is passed as the spinner position.
		    	tldb.addAlarm(tlr.notebooknumber, tlr.pagenumber, tlr.coordinatex, tlr.coordinatey, recurrence,
		    			sp_techoplus_send_to_type.getSelectedItemPosition(), Integer.parseInt(recurrence.split("-")[1]), 0, "T",
		    			alarmhour, alarmminute, "", "", "", "", "", "", "", "");
		    	List<TechoPlusAlarmRecord> alarms = tldb.readAlarms();
		    	AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		    	// The broadcast is built with request code 0 and no flags, so AlarmManager
		    	// replaces an earlier alarm set with an equal intent rather than adding a second
		    	// one; the trigger is read as epoch milliseconds for RTC_WAKEUP.
		    	alarmManager.set(AlarmManager.RTC_WAKEUP, Long.parseLong(alarms.get(alarms.size() - 1).attr1),
		    			PendingIntent.getBroadcast(TechoPlusAlarmSettingActivity.this, 0, new Intent(TechoPlusAlarmSettingActivity.this, TechoAlarmReceiver.class), 0));
		    	tldb.closeDB();
		    	finish();
			}
			
		});
		// Leaves without saving; whatever was edited on screen is dropped.
		btn_techoplus_send_to_cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				tldb.closeDB();
				finish();
			}
		});
		
		// Any unit letter other than Y, M or W, including the default D, selects day.
		if(re[2].equals("Y"))
			sp_techoplus_send_to_type.setSelection(0);
		else if(re[2].equals("M"))
			sp_techoplus_send_to_type.setSelection(1);
		else if(re[2].equals("W"))
			sp_techoplus_send_to_type.setSelection(2);
		else
			sp_techoplus_send_to_type.setSelection(3);
		
		// Sunday comes from the last field, index 9, not from index 3.
		if(re[9].equals("T"))
			cb_techoplus_send_to_sunday.setChecked(true);
	    else
	    	cb_techoplus_send_to_sunday.setChecked(false);
	    if(re[3].equals("T"))
			cb_techoplus_send_to_monday.setChecked(true);
	    else
	    	cb_techoplus_send_to_monday.setChecked(false);
	    if(re[4].equals("T"))
			cb_techoplus_send_to_tuesday.setChecked(true);
	    else
	    	cb_techoplus_send_to_tuesday.setChecked(false);
	    if(re[5].equals("T"))
			cb_techoplus_send_to_wednesday.setChecked(true);
	    else
	    	cb_techoplus_send_to_wednesday.setChecked(false);
	    if(re[6].equals("T"))
			cb_techoplus_send_to_thursday.setChecked(true);
	    else
	    	cb_techoplus_send_to_thursday.setChecked(false);
	    if(re[7].equals("T"))
			cb_techoplus_send_to_friday.setChecked(true);
	    else
	    	cb_techoplus_send_to_friday.setChecked(false);
	    if(re[8].equals("T"))
			cb_techoplus_send_to_saturday.setChecked(true);
	    else
	    	cb_techoplus_send_to_saturday.setChecked(false);
	    
	    
	    // Applies the same visibility as the spinner listener for the restored selection right
	    // away, rather than waiting for onItemSelected.
	    if(sp_techoplus_send_to_type.getSelectedItemPosition()==2){
            cb_techoplus_send_to_sunday.setVisibility(View.VISIBLE);
            cb_techoplus_send_to_monday.setVisibility(View.VISIBLE);
            cb_techoplus_send_to_tuesday.setVisibility(View.VISIBLE);
            cb_techoplus_send_to_wednesday.setVisibility(View.VISIBLE);
            cb_techoplus_send_to_thursday.setVisibility(View.VISIBLE);
            cb_techoplus_send_to_friday.setVisibility(View.VISIBLE);
            cb_techoplus_send_to_saturday.setVisibility(View.VISIBLE);
            
            cb_techoplus_send_to_sunday.setFocusable(false);    //只能將焦點放在btn
            cb_techoplus_send_to_monday.setFocusable(false);
            cb_techoplus_send_to_tuesday.setFocusable(false);
            cb_techoplus_send_to_wednesday.setFocusable(false);
            cb_techoplus_send_to_thursday.setFocusable(false);
            cb_techoplus_send_to_friday.setFocusable(false);
            cb_techoplus_send_to_saturday.setFocusable(false);
		}
		else
		{
            cb_techoplus_send_to_sunday.setVisibility(View.INVISIBLE);
            cb_techoplus_send_to_monday.setVisibility(View.INVISIBLE);
            cb_techoplus_send_to_tuesday.setVisibility(View.INVISIBLE);
            cb_techoplus_send_to_wednesday.setVisibility(View.INVISIBLE);
            cb_techoplus_send_to_thursday.setVisibility(View.INVISIBLE);
            cb_techoplus_send_to_friday.setVisibility(View.INVISIBLE);
            cb_techoplus_send_to_saturday.setVisibility(View.INVISIBLE);
            
            cb_techoplus_send_to_sunday.setFocusable(false);
            cb_techoplus_send_to_monday.setFocusable(false);
            cb_techoplus_send_to_tuesday.setFocusable(false);
            cb_techoplus_send_to_wednesday.setFocusable(false);
            cb_techoplus_send_to_thursday.setFocusable(false);
            cb_techoplus_send_to_friday.setFocusable(false);
            cb_techoplus_send_to_saturday.setFocusable(false);
		}
	
	}

	@Override
	public void onClick(View v)
	{
		// Only the time button does something here; it opens a 24-hour time picker.
		if(v.getId() == R.id.button_techoplus_send_to_repeat_time)
			new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener(){

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute)
				{
					// The picker was opened at the previous hour and minute and works in 24-hour
					// mode, so hourOfDay is 0 to 23.
					alarmhour = hourOfDay;
					alarmminute = minute;
					updateDisplay();
				}
			}, alarmhour, alarmminute, true).show();
	}
	
    /**
     * Goes to the splash screen activity instead of the default back behavior, since
     * super.onBackPressed is not called.
     */
    public void onBackPressed(){
    	Intent intent = new Intent();
		intent.setClass(this, TechoPlusSplashScreenActivity.class);
		startActivity(intent);
		tldb.closeDB();
		finish();
        return;
    }
	
	private void updateDisplay()
	{
		// Numbers are not zero-padded, so 07:05 shows as 7:5.
		btn_techoplus_send_to_timepicker.setText(new StringBuilder().append(alarmhour).append(":").append(alarmminute));
	}


}
