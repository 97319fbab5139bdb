/*
 * A mutable holder for one alarm: four ints locate the note, followed by recurrence, validity and
 * alarm-time fields and eight spare strings. The list activity reads attr1 as a time in
 * milliseconds.
 */
package org.fenrinix.techoplus;

public class TechoPlusAlarmRecord
{
	public int notebooknumber;
	public int pagenumber;
	public int coordinatex;
	public int coordinatey;
	public String recurrence;
	public int recurrencetype;
	public int recurrencetimes;
	public int recurrencerange;
	public String valid;
	public int alarmhour;
	public int alarmminute;
	public String attr1;
	public String attr2;
	public String attr3;
	public String attr4;
	public String attr5;
	public String attr6;
	public String attr7;
	public String attr8;
	/**
	 * Package-private; it sets every number to 0, every string to empty, and valid to "T".
	 */
	TechoPlusAlarmRecord()
	{
		notebooknumber = 0;
		pagenumber = 0;
		coordinatex = 0;
		coordinatey = 0;
		recurrence = "";
		recurrencetype = 0;
		recurrencetimes = 0;
		recurrencerange = 0;
		valid = "T";
		alarmhour = 0;
		alarmminute = 0;
		attr1 = "";
		attr2 = "";
		attr3 = "";
		attr4 = "";
		attr5 = "";
		attr6 = "";
		attr7 = "";
		attr8 = "";
	}
}
