/*
 * Stores notes and alarms in two SQLite tables and syncs the notes of notebook 0 with text files
 * in the root of a Dropbox file system. Rows in both tables are addressed by four numbers:
 * notebook, page, x and y. Read methods first call detectDatabaseStatus so that the shared db
 * handle is reopened if closeDB closed it; the insert, update and delete methods use the handle as
 * it is. convertDBRecordsToLocalFiles pushes each note's content1 to the file named in its attr7,
 * giving it a name first if it has none. convertLocalFilesToDBRecords pulls files back, matches
 * them to rows through attr7, marks every row it touches with one timestamp in attr8 and then
 * deletes the unmarked rows. Alarm rows keep their next firing time, as epoch milliseconds, in
 * attr1.
 */
package org.fenrinix.techoplus;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class TechoLiteDatabase extends SQLiteOpenHelper{
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "techoplus.db";
	private static final String DB_TABLE = "techolite";	
	private static final String DB_TABLE_TECHOPLUS_ALARM = "techoplus_alarm";
	
	/**
	 * Only used to read shared preferences during the Dropbox import.
	 */
	private Context ctx = null;
		
	/**
	 * Opened while the instance is built, after super(...) returns but before ctx is assigned; the
	 * first open of a new file runs onCreate. Every method shares this handle; closeDB closes it
	 * and detectDatabaseStatus reopens it.
	 */
	private SQLiteDatabase db = this.getWritableDatabase();
	
	public TechoLiteDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		
		ctx = context;
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		// No primary key or unique constraint is declared, so nothing here stops two rows from
		// sharing the notebook, page, x and y key that the update, delete and lookup methods match
		// on.
		String DATABASE_CREATE = "CREATE TABLE "
							+" IF NOT EXISTS"
							+" " + DB_TABLE
							+" (notebooknumber integer, pagenumber integer, coordinatex integer," 
							+"  coordinatey integer, width integer, height integer, content1 text, content2 text, content3 text, content4 text, type text, attr1 text, attr2 text," 
							+" attr3 text, attr4 text, attr5 text, attr6 text,attr7 text, attr8 text,"
							+" labelname text, labelcolor text, createdate text, updatedate text)";
		
		db.execSQL(DATABASE_CREATE);
		
		// Alarms use the same four-number key as notes; attr1 carries the next alarm time that
		// calculateNextAlarmTime produces.
		String DATABASE_ALARM_CREATE = "CREATE TABLE "
				+" IF NOT EXISTS"
				+" " + DB_TABLE_TECHOPLUS_ALARM
				+" (notebooknumber integer, pagenumber integer, coordinatex integer," 
				+"  coordinatey integer, recurrence text, recurrencetype integer, recurrencetimes integer, recurrencerange text, valid text,"
				+"alarmhour integer, alarmminute integer,"
				+" attr1 text, attr2 text, attr3 text, attr4 text, attr5 text, attr6 text,attr7 text, attr8 text)";

		db.execSQL(DATABASE_ALARM_CREATE);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the notes table is dropped; the alarm table survives because onCreate creates it
		// with IF NOT EXISTS.
		db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
		onCreate(db);	
	}
	
	
	/**
	 * Inserts one row with every column taken from the arguments and returns the new row id, or -1
	 * if SQLite rejects the insert. Nothing checks the key first, so two calls with the same four
	 * numbers leave two rows.
	 */
	public long addRecord(int newnotebooknumber, int newpagenumber,int newcoordinatex, int newcoordinatey, int newwidth, int newheight, 
							String newcontent1, String newcontent2, String newcontent3, String newcontent4,String newtype,
							String newattr1, String newattr2, String newattr3, String newattr4, String newattr5,String newattr6,
							String newattr7, String newattr8, 
							String newlabelname, String newlabelcolor, String newcreatedate, String newupdatedate) {
		ContentValues values = new ContentValues();
		values.put("notebooknumber", newnotebooknumber);
		values.put("pagenumber", newpagenumber);
		values.put("coordinatex", newcoordinatex);
		values.put("coordinatey", newcoordinatey);
		values.put("width", newwidth);

		values.put("height", newheight);
		values.put("content1", newcontent1);	
		values.put("content2", newcontent2);
		values.put("content3", newcontent3);
		values.put("content4", newcontent4);

		values.put("type", newtype);
		values.put("attr1", newattr1);
		values.put("attr2", newattr2);
		values.put("attr3", newattr3);
		values.put("attr4", newattr4);		

		values.put("attr5", newattr5);
		values.put("attr6", newattr6);
		values.put("attr7", newattr7);
		values.put("attr8", newattr8);
		values.put("labelname", newlabelname);		

		values.put("labelcolor", newlabelcolor);
		values.put("createdate", newcreatedate);		
		values.put("updatedate", newupdatedate);
		
		return db.insert(DB_TABLE, null, values);	
	}
	
	/**
	 * Overwrites every column of each row matching the four key values, writing the key columns
	 * back with the same values. When no row matches, nothing is written and no row is inserted.
	 */
	public void updateRecord(int newnotebooknumber, int newpagenumber,int newcoordinatex, int newcoordinatey, int newwidth, int newheight, 
			String newcontent1, String newcontent2, String newcontent3, String newcontent4,String newtype,
			String newattr1, String newattr2, String newattr3, String newattr4, String newattr5,String newattr6,
			String newattr7, String newattr8,
			String newlabelname, String newlabelcolor, String newcreatedate, String newupdatedate) {
		ContentValues values = new ContentValues();
		values.put("notebooknumber", newnotebooknumber);
		values.put("pagenumber", newpagenumber);
		values.put("coordinatex", newcoordinatex);
		values.put("coordinatey", newcoordinatey);
		values.put("width", newwidth);
		
		values.put("height", newheight);
		values.put("content1", newcontent1);	
		values.put("content2", newcontent2);
		values.put("content3", newcontent3);
		values.put("content4", newcontent4);

		values.put("type", newtype);
		values.put("attr1", newattr1);
		values.put("attr2", newattr2);
		values.put("attr3", newattr3);
		values.put("attr4", newattr4);		

		values.put("attr5", newattr5);
		values.put("attr6", newattr6);
		values.put("attr7", newattr7);
		values.put("attr8", newattr8);
		values.put("labelname", newlabelname);		

		values.put("labelcolor", newlabelcolor);
		values.put("createdate", newcreatedate);		
		values.put("updatedate", newupdatedate);		
		
		// The numbers are quoted, but SQLite applies the integer column affinity to the text
		// literal, so '5' still matches a stored 5. Only int values are concatenated into the
		// clause.
		String where = "notebooknumber  = '" + newnotebooknumber
		+ "' and pagenumber = '" + newpagenumber
		+ "' and coordinatex = '" + newcoordinatex
		+ "' and coordinatey ='" + newcoordinatey + "'";

		db.update(DB_TABLE, values, where, null);
	}

	
	/**
	 * Read-modify-write on one note: content1, content2, attr1 to attr6 and updatedate come from
	 * the caller. type is forced to "0". width, height, content3, content4, attr7, attr8, the
	 * label fields and createdate are copied from the row readRecord finds. If no row matches, the
	 * copied fields come from a fresh TechoLiteRecord and the update then touches no row.
	 */
	public void updateRecordForTechoLite(int newnotebooknumber, int newpagenumber,int newcoordinatex, int newcoordinatey, 
									String newcontent1, String newcontent2, String newattr1, String newattr2, String newattr3, 
									String newattr4, String newattr5, String newattr6, String newupdatedate) {

		TechoLiteRecord tlrd = this.readRecord(newnotebooknumber,newpagenumber,newcoordinatex,newcoordinatey);

		ContentValues values = new ContentValues();
		values.put("notebooknumber", newnotebooknumber);
		values.put("pagenumber", newpagenumber);
		values.put("coordinatex", newcoordinatex);
		values.put("coordinatey", newcoordinatey);
		values.put("width", tlrd.width);
		
		values.put("height", tlrd.height);
		values.put("content1", newcontent1);	
		values.put("content2", newcontent2);
		values.put("content3", tlrd.content3);
		values.put("content4", tlrd.content4);

		values.put("type", "0");
		values.put("attr1", newattr1);
		
		values.put("attr2", newattr2);
		values.put("attr3", newattr3);
		values.put("attr4", newattr4);		

		values.put("attr5", newattr5);
		values.put("attr6", newattr6);
		values.put("attr7", tlrd.attr7);
		values.put("attr8", tlrd.attr8);
		values.put("labelname", tlrd.labelname);		

		values.put("labelcolor", tlrd.labelcolor);
		values.put("createdate", tlrd.createdate);		
		values.put("updatedate", newupdatedate);		
		
		String where = "notebooknumber  = '" + newnotebooknumber
		+ "' and pagenumber = '" + newpagenumber
		+ "' and coordinatex = '" + newcoordinatex
		+ "' and coordinatey ='" + newcoordinatey + "'";

		db.update(DB_TABLE, values, where, null);
	}
	
	

	/**
	 * Same read-modify-write as updateRecordForTechoLite, except that content3 also comes from the
	 * caller instead of the stored row.
	 */
	public void updateRecordForTechoPlus(int newnotebooknumber, int newpagenumber,int newcoordinatex, int newcoordinatey, 
			String newcontent1, String newcontent2, String newcontent3, String newattr1, String newattr2, String newattr3, 
			String newattr4, String newattr5, String newattr6, String newupdatedate) {


		TechoLiteRecord tlrd = this.readRecord(newnotebooknumber,newpagenumber,newcoordinatex,newcoordinatey);
		
		ContentValues values = new ContentValues();
		values.put("notebooknumber", newnotebooknumber);
		values.put("pagenumber", newpagenumber);
		values.put("coordinatex", newcoordinatex);
		values.put("coordinatey", newcoordinatey);
		values.put("width", tlrd.width);
		
		values.put("height", tlrd.height);
		values.put("content1", newcontent1);	
		values.put("content2", newcontent2);
		values.put("content3", newcontent3);
		values.put("content4", tlrd.content4);
		
		values.put("type", "0");
		values.put("attr1", newattr1);		
		values.put("attr2", newattr2);
		values.put("attr3", newattr3);
		values.put("attr4", newattr4);		

		values.put("attr5", newattr5);
		values.put("attr6", newattr6);
		values.put("attr7", tlrd.attr7);
		values.put("attr8", tlrd.attr8);
		values.put("labelname", tlrd.labelname);		

		values.put("labelcolor", tlrd.labelcolor);
		values.put("createdate", tlrd.createdate);		
		values.put("updatedate", newupdatedate);		

		String where = "notebooknumber  = '" + newnotebooknumber
		+ "' and pagenumber = '" + newpagenumber
		+ "' and coordinatex = '" + newcoordinatex
		+ "' and coordinatey ='" + newcoordinatey + "'";

		db.update(DB_TABLE, values, where, null);
	}
	
	/**
	 * Reads the whole table and compares the key in Java rather than in SQL. When several rows
	 * share the key, each match overwrites the last, so the final one in sort order wins. With no
	 * match, the new TechoLiteRecord is returned with its fields untouched.
	 */
	public TechoLiteRecord readRecord(int newnotebooknumber, int newpagenumber,int newcoordinatex, int newcoordinatey) {
		detectDatabaseStatus();

		Cursor c = db.query(DB_TABLE,
				new String[] {"notebooknumber", "pagenumber", "coordinatex", "coordinatey", "width", "height", 
						"content1", "content2", "content3", "content4", "type", "attr1", "attr2", "attr3", 
						"attr4", "attr5", "attr6", "attr7", "attr8", "labelname", "labelcolor", "createdate", "updatedate"},
				null,
				null,
				null,
				null,
				"notebooknumber asc, pagenumber asc, coordinatex asc, coordinatey asc");
		
		TechoLiteRecord tlrd = new TechoLiteRecord();
		if (c.moveToFirst()) {
			do {				
				if (	c.getInt(0) == newnotebooknumber
					&&	c.getInt(1) == newpagenumber
					&&	c.getInt(2) == newcoordinatex
					&&	c.getInt(3) == newcoordinatey
					) {
					tlrd.notebooknumber = c.getInt(0);
					tlrd.pagenumber = c.getInt(1);
					tlrd.coordinatex = c.getInt(2);
					tlrd.coordinatey = c.getInt(3);
					tlrd.width = c.getInt(4);
					tlrd.height = c.getInt(5);
					tlrd.content1 = c.getString(6);
					tlrd.content2 = c.getString(7);
					tlrd.content3 = c.getString(8);
					tlrd.content4 = c.getString(9);
					tlrd.type = c.getString(10);
					tlrd.attr1 = c.getString(11);
					tlrd.attr2 = c.getString(12);
					tlrd.attr3 = c.getString(13);
					tlrd.attr4 = c.getString(14);
					tlrd.attr5 = c.getString(15);
					tlrd.attr6 = c.getString(16);
					tlrd.attr7 = c.getString(17);
					tlrd.attr8 = c.getString(18);
					tlrd.labelname = c.getString(19);
					tlrd.labelcolor = c.getString(20);
					tlrd.createdate = c.getString(21);
					tlrd.updatedate = c.getString(22);
				}
		} while (c.moveToNext());
	}
	c.close();

		
		return tlrd;
	}
	
	/**
	 * The position comes first and the notebook second. Returns the row at zero-based position
	 * number within the notebook, ordered by page, x and y. Example: rows on pages 0, 1 and 3 with
	 * number 2 give the page-3 row; 3 or a negative number give an empty record.
	 */
	public TechoLiteRecord readRecord(int number, int notebook) {
		detectDatabaseStatus();

		Cursor c = db.query(DB_TABLE,
				new String[] {"notebooknumber", "pagenumber", "coordinatex", "coordinatey", "width", "height", 
						"content1", "content2", "content3", "content4", "type", "attr1", "attr2", "attr3", 
						"attr4", "attr5", "attr6", "attr7", "attr8", "labelname", "labelcolor", "createdate", "updatedate"},
				"notebooknumber =" + notebook,
				null,
				null,
				null,
				"notebooknumber asc, pagenumber asc, coordinatex asc, coordinatey asc");
		
		TechoLiteRecord tlrd = new TechoLiteRecord();
		int i = 0;
		if (c.moveToFirst()) {
			do {				
				if ( i == number ) {
					tlrd.notebooknumber = c.getInt(0);
					tlrd.pagenumber = c.getInt(1);
					tlrd.coordinatex = c.getInt(2);
					tlrd.coordinatey = c.getInt(3);
					tlrd.width = c.getInt(4);
					tlrd.height = c.getInt(5);
					tlrd.content1 = c.getString(6);
					tlrd.content2 = c.getString(7);
					tlrd.content3 = c.getString(8);
					tlrd.content4 = c.getString(9);
					tlrd.type = c.getString(10);
					tlrd.attr1 = c.getString(11);
					tlrd.attr2 = c.getString(12);
					tlrd.attr3 = c.getString(13);
					tlrd.attr4 = c.getString(14);
					tlrd.attr5 = c.getString(15);
					tlrd.attr6 = c.getString(16);
					tlrd.attr7 = c.getString(17);
					tlrd.attr8 = c.getString(18);
					tlrd.labelname = c.getString(19);
					tlrd.labelcolor = c.getString(20);
					tlrd.createdate = c.getString(21);
					tlrd.updatedate = c.getString(22);
				}
				// The counter advances on every row, and the scan runs to the end even after the
				// match.
				i++;
			} while (c.moveToNext());
		}
		c.close();

		
		return tlrd;
	}
	


	/**
	 * True as soon as a row of the notebook has attr7 (column 17) equal to fileName; the cursor is
	 * closed before the early return as well as after the loop.
	 */
	public boolean isLocalTXTFileExist(int notebook, String fileName) {
		detectDatabaseStatus();

		Cursor c = db.query(DB_TABLE,
				new String[] {"notebooknumber", "pagenumber", "coordinatex", "coordinatey", "width", "height", 
						"content1", "content2", "content3", "content4", "type", "attr1", "attr2", "attr3", 
						"attr4", "attr5", "attr6", "attr7", "attr8", "labelname", "labelcolor", "createdate", "updatedate"},
				"notebooknumber =" + notebook,
				null,
				null,
				null,
				"notebooknumber asc, pagenumber asc, coordinatex asc, coordinatey asc");
		
		if (c.moveToFirst()) {
			do {				
				if ( c.getString(17).equals(fileName)) {
					c.close();
					return true;
				}
			} while (c.moveToNext());
		}
		c.close();
		
		return false;
	}

	/**
	 * Removes every row matching the key, duplicates included; missing rows are not an error.
	 */
	public void deleteRecord(int newnotebooknumber, int newpagenumber,int newcoordinatex, int newcoordinatey) {
		db.delete(DB_TABLE, 
				"notebooknumber  = '" + newnotebooknumber
				+ "' and pagenumber = '" + newpagenumber
				+ "' and coordinatex = '" + newcoordinatex
				+ "' and coordinatey ='" + newcoordinatey + "'", 
				null);
	}
	
	/**
	 * Returns content3 of every note in all notebooks in insertion (rowid) order, each cut to its
	 * first 30 characters; a 45-character title keeps characters 0 to 29.
	 */
	public String[] readContentAbstract() {
		if (db == null || !db.isOpen()){
			db = this.getReadableDatabase();
		}
		// A handle that is not read-only is closed and replaced with the result of
		// getReadableDatabase. The new handle stays in db for every other method.
		if (!db.isReadOnly()) {
			db.close();
			db = this.getReadableDatabase();			
		}
		Cursor c = db.query(DB_TABLE,
				new String[] {"content3"},
				null,
				null,
				null,
				null,
				"rowid");
		// The array is sized from the row count, so each slot is filled once by the loop below.
		String [] Abstract = new String [c.getCount()];
		int i = 0;
		if (c.moveToFirst()) {
			do {			
				Abstract[i] = c.getString(0); 
				if(Abstract[i].length()>30) {
					Abstract[i] = Abstract[i].substring(0, 30);
				}
				i++;
			} while (c.moveToNext());
		}
		c.close();

		return Abstract;
	}

	/**
	 * Returns the row count of the notebook minus one, which is the last valid position for
	 * readRecord(number, notebook). Example: 3 rows give 2 and an empty notebook gives -1, so a
	 * loop of i <= result visits positions 0 to 2, or none.
	 */
	public int getTechoLiteCount(int newnotebooknumber) {
		int number = 0;
		detectDatabaseStatus();

		Cursor c = db.query(DB_TABLE,
				new String[] {"notebooknumber", "pagenumber"},
				"notebooknumber = " + newnotebooknumber,
				null,
				null,
				null,
				"notebooknumber");
		if (c.moveToFirst()) {
			do {	
				number = number + 1;
			} while (c.moveToNext());
		}
		c.close();
		
		return number - 1;
	}

	public int getTechoLiteMaxPagenumber(int newnotebooknumber) {
		String maxpagenumber = "";

		detectDatabaseStatus();

		// The aggregate query returns exactly one row, so the loop below reads one value.
		Cursor c = db.rawQuery("SELECT MAX(pagenumber) FROM techolite WHERE notebooknumber = " + newnotebooknumber, null);				

		if (c.moveToFirst()) {
			do {	
				maxpagenumber = c.getString(0);
			} while (c.moveToNext());
		}
		c.close();
		
		// MAX over no matching rows still yields one row, holding NULL, so an empty notebook gives
		// -1 and its first page is 0.
		return maxpagenumber == null ? -1 : Integer.parseInt(maxpagenumber);
	}
	
	/**
	 * Finds the first row of the notebook, in key order, whose attr7 (column 17) equals fileName.
	 * Returns null when none matches, unlike readRecord, which returns an empty record; callers
	 * test for null.
	 */
	private TechoLiteRecord getRecordOfFileNameExist(int notebook, String fileName) {
		detectDatabaseStatus();

		Cursor c = db.query(DB_TABLE,
				new String[] {"notebooknumber", "pagenumber", "coordinatex", "coordinatey", "width", "height", 
						"content1", "content2", "content3", "content4", "type", "attr1", "attr2", "attr3", 
						"attr4", "attr5", "attr6", "attr7", "attr8", "labelname", "labelcolor", "createdate", "updatedate"},
				"notebooknumber =" + notebook,
				null,
				null,
				null,
				"notebooknumber asc, pagenumber asc, coordinatex asc, coordinatey asc");
		
		TechoLiteRecord tlrd = new TechoLiteRecord();
		if (c.moveToFirst()) {
			do {				
				if ( c.getString(17).equals(fileName)) {
					tlrd.notebooknumber = c.getInt(0);
					tlrd.pagenumber = c.getInt(1);
					tlrd.coordinatex = c.getInt(2);
					tlrd.coordinatey = c.getInt(3);
					tlrd.width = c.getInt(4);
					tlrd.height = c.getInt(5);
					tlrd.content1 = c.getString(6);
					tlrd.content2 = c.getString(7);
					tlrd.content3 = c.getString(8);
					tlrd.content4 = c.getString(9);
					tlrd.type = c.getString(10);
					tlrd.attr1 = c.getString(11);
					tlrd.attr2 = c.getString(12);
					tlrd.attr3 = c.getString(13);
					tlrd.attr4 = c.getString(14);
					tlrd.attr5 = c.getString(15);
					tlrd.attr6 = c.getString(16);
					tlrd.attr7 = c.getString(17);
					tlrd.attr8 = c.getString(18);
					tlrd.labelname = c.getString(19);
					tlrd.labelcolor = c.getString(20);
					tlrd.createdate = c.getString(21);
					tlrd.updatedate = c.getString(22);
					c.close();
					return tlrd;
				}
		} while (c.moveToNext());
	}
	c.close();

		return null;
	}
	
	/**
	 * Writes each note of notebook 0 to Dropbox. A note without a file name in attr7 first gets
	 * one stored in its row, so later runs reuse the same file.
	 */
	@SuppressLint("SdCardPath")
	public void convertDBRecordsToLocalFiles(DbxFileSystem dbxFs) {
		
		TechoLiteRecord tlrd = new TechoLiteRecord();	
		
		// The bound is recomputed on every pass. The count does not change inside the loop because
		// updateRecord keeps the key. Example: 3 rows give i = 0, 1, 2.
		for(int i=0; i<=this.getTechoLiteCount(0); i++ ) {
			tlrd = this.readRecord(i,0);
			// An empty attr7 means the note has not been linked to a file yet.
			if (tlrd.attr7.equals("")) {
				// Masks and fixed widths make a 14-digit hex key. Example: notebook 0, page 26, x
				// 5, y 300 gives "000" "0001A" "005" "12C". A value wider than its mask keeps only
				// its low digits, so page 0x123456 becomes "23456".
				String fileName = "[TECHO] "+tlrd.content3+" ("+ String.format("%03X",tlrd.notebooknumber&0x0FFF)+
						String.format("%05X",tlrd.pagenumber&0x0FFFFF) + 
						String.format("%03X",tlrd.coordinatex&0x0FFF) + 
						String.format("%03X",tlrd.coordinatey&0x0FFF) +
						"_"+Util.getCurrentTimeStamp()+").txt";	
                Log.d("TECHOPLUS_DROPBOX", "sync from database to Dropbox" + fileName);
                
				// Stores the new name in attr7 before the upload, with the rest of the row
				// unchanged.
				this.updateRecord(tlrd.notebooknumber, tlrd.pagenumber,tlrd.coordinatex, tlrd.coordinatey, tlrd.width,
						tlrd.height, tlrd.content1, tlrd.content2, tlrd.content3, tlrd.content4, tlrd.type,
						tlrd.attr1, tlrd.attr2, tlrd.attr3, tlrd.attr4, tlrd.attr5,tlrd.attr6,
						fileName, tlrd.attr8, tlrd.labelname, tlrd.labelcolor, tlrd.createdate, tlrd.updatedate);
				writeStringToDropboxFile(dbxFs,fileName,tlrd.content1);
			}
			else {
                Log.d("TECHOPLUS_DROPBOX", "sync from database to Dropbox" + tlrd.attr7);
                // The note already has a file, so that file's contents are replaced with content1.
                writeStringToDropboxFile(dbxFs,tlrd.attr7,tlrd.content1);
			}
		}
	}
	
	/**
	 * Rebuilds notebook 0 from the .txt files in the Dropbox root. Matching files update their
	 * rows, unmatched files become new rows, and rows not reached by this pass are deleted at the
	 * end.
	 */
	@SuppressLint({ "SdCardPath", "SimpleDateFormat" })
	public void convertLocalFilesToDBRecords(DbxFileSystem dbxFs) throws IOException {

		// The same date is written as updatedate for every row, and as createdate for new rows.
		String updatedatestr = Util.getCurrentDate();

		SharedPreferences pref = ctx.getSharedPreferences("org.fenrinix.techoplus_preferences",
				Context.MODE_PRIVATE);		

		// The font size preference is stored as a string and parsed here; a value that is not a
		// number throws NumberFormatException.
		int fontsize = Integer.parseInt(pref.getString("FONTSIZE", "20"));		
		int defaultcolor = pref.getInt("DEFAULTCOLOR", 0);
		boolean israndomcolor = pref.getBoolean("ISRANDOMCOLOR", false);
		
		// One timestamp marks every row created or updated in this pass through attr8. The closing
		// DELETE keeps only rows with that mark, in every notebook. A row whose attr8 is NULL
		// compares as unknown in SQL and is therefore not deleted.
		String timeStamp = Util.getCurrentTimeStamp();

		DbxFileInfo fileInfo;
		DbxPath parentPath = new DbxPath("/");
		Boolean hasFiles = false;
        try {
			// Lists only the direct children of the root folder.
			List<DbxFileInfo> entries = dbxFs.listFolder(parentPath);
			TechoLiteRecord tlrd = new TechoLiteRecord();
			for (Iterator<DbxFileInfo> iterator = entries.iterator(); iterator.hasNext();) {
				DbxFile testFile;
				fileInfo = iterator.next();

				// The file is opened before the extension test, so the skip path has to close it.
				testFile = dbxFs.open(fileInfo.path);
				
				// if this is not txt file, pass
				if(!fileInfo.path.getName().substring(fileInfo.path.getName().length()-3).equals("txt")){
					testFile.close();
					continue;
				}
				
				String contents = testFile.readString();

				// synchronize the records in database and local file
                Log.d("TECHOPLUS_DROPBOX", "sync from Dropbox to Database" + fileInfo.path.getName());

                //if this record is not existed, we will create a record in local database
                tlrd = getRecordOfFileNameExist(0,fileInfo.path.getName());
                // No note is linked to this file yet, so one is created.
                if(tlrd == null) {
    				String randomcolor;
    				
    				// With random colors on, the color index is a random integer's absolute value
    				// modulo 25; otherwise the stored default color is used.
    				if(israndomcolor) {
    					randomcolor = Integer.toString(Math.abs(new Random().nextInt())%25);
    				}else {
    					randomcolor = Integer.toString(defaultcolor);
    				}
    				
                	// Adds the file as a new note on the page after the current maximum, so an
                	// empty notebook starts at page 0. content3 is the name without its
                	// four-character extension ("list.txt" becomes "list"). attr2 gets the font
                	// size, attr3 the color, attr7 the file name and attr8 this pass's timestamp.
                	this.addRecord(0, this.getTechoLiteMaxPagenumber(0)+1, 0, 0, 0, 0,
    						contents, "", fileInfo.path.getName().substring(0, fileInfo.path.getName().length()-4), "", "0", "0",
    						Integer.toString(fontsize), randomcolor, "0", "0", "0",
    						fileInfo.path.getName(), timeStamp, "",
    						"", updatedatestr,updatedatestr);
                }
                else {
                	// The file text becomes content1 and the previous content1 moves into
                	// content2. attr5 is set to "1", attr7 and attr8 are refreshed, and updatedate
                	// is set to today; the other columns are kept.
                	this.updateRecord(tlrd.notebooknumber,tlrd.pagenumber, tlrd.coordinatex, tlrd.coordinatey,tlrd.width,tlrd.height,contents,tlrd.content1,tlrd.content3, tlrd.content4,tlrd.type,
                							tlrd.attr1,tlrd.attr2,tlrd.attr3,tlrd.attr4,"1",tlrd.attr6,
                							fileInfo.path.getName(), timeStamp,tlrd.labelname, tlrd.labelcolor, tlrd.createdate, updatedatestr);
                }
        		testFile.close();
        		hasFiles = true;
			}
		} catch (DbxException e) {
			// A Dropbox error ends the loop. Rows handled before it keep their marks, and the
			// cleanup below still runs.
			e.printStackTrace();
		}
        
        // This branch also runs when the listing throws before any text file is handled. It adds
        // one blank, marked note, so notebook 0 keeps a row after the unmarked rows are deleted.
        if(hasFiles == false) {
			String randomcolor;
			
			if(israndomcolor) {
				randomcolor = Integer.toString(Math.abs(new Random().nextInt())%25);
			}else {
				randomcolor = Integer.toString(defaultcolor);
			}
			this.addRecord(0, this.getTechoLiteMaxPagenumber(0)+1, 0, 
					0, 0, 0,
						"", "", 
					"", "", 
					"0", "0",	Integer.toString(fontsize), randomcolor, "0",  "0",  "0",
						"", timeStamp, "",
						"",updatedatestr,updatedatestr);
        }
        
		// delete those out dated records
		db.execSQL("DELETE FROM " + DB_TABLE + " WHERE attr8 <> '" + timeStamp + "'");
	}

	
	/**
	 * Read methods reopen the handle through detectDatabaseStatus, but the insert, update and
	 * delete methods use it as it is.
	 */
	public void closeDB() {
		db.close();
	}
	/**
	 * Creates the file if it is absent, otherwise opens it, then replaces its contents. An
	 * IOException is printed and swallowed, so the caller cannot tell whether the write happened.
	 */
	private void writeStringToDropboxFile(DbxFileSystem dbxFs, String fileName, String content) {
		DbxFile testFile;
		DbxPath mPath = new DbxPath(fileName);
		try {
			if (!dbxFs.exists(mPath)) {
				testFile = dbxFs.create(mPath);
			} else {
				testFile = dbxFs.open(mPath);
			}
			testFile.writeString(content);
			testFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
			
	/**
	 * Same create-or-open-and-overwrite steps as writeStringToDropboxFile, open to other classes;
	 * errors are likewise printed and swallowed.
	 */
	public void sendStringToDropboxFile(DbxFileSystem dbxFs, String fileName, String content) {
		DbxFile testFile;
		DbxPath mPath = new DbxPath(fileName);
		try {
			if (!dbxFs.exists(mPath)) {
				testFile = dbxFs.create(mPath);
			} else {
				testFile = dbxFs.open(mPath);
			}
			testFile.writeString(content);
			testFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	

	
	public boolean isTableExists(String tableName, boolean openDb) {
        detectDatabaseStatus();

        // Binds the name as a query argument and returns true when sqlite_master lists any entry
        // with that tbl_name.
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] {tableName});
        
        if(cursor!=null) {
            if(cursor.getCount()>0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
         
        return false;
    }

	/**
	 * Inserts an alarm whose attr1 is computed by calculateNextAlarmTime from the recurrence and
	 * the time; the attr1 argument is not stored.
	 */
	public long addAlarm(int newnotebooknumber, int newpagenumber,int newcoordinatex, int newcoordinatey, 
			String recurrence, int recurrencetype, int recurrencetimes, int recurrencerange, String valid, int alarmhour, int alarmminute,
			String newattr1, String newattr2, String newattr3, String newattr4, String newattr5,String newattr6,
			String newattr7, String newattr8) {

		ContentValues values = new ContentValues();
		values.put("notebooknumber", newnotebooknumber);
		values.put("pagenumber", newpagenumber);
		values.put("coordinatex", newcoordinatex);
		values.put("coordinatey", newcoordinatey);
		values.put("recurrence", recurrence);

		values.put("recurrencetype", recurrencetype);
		values.put("recurrencetimes", recurrencetimes);	
		values.put("recurrencerange", recurrencerange);
		values.put("valid", valid);
		values.put("alarmhour", alarmhour);

		values.put("alarmminute", alarmminute);
		values.put("attr1", calculateNextAlarmTime(recurrence,recurrencetype,recurrencetimes,recurrencerange,alarmhour,alarmminute));
		values.put("attr2", newattr2);
		values.put("attr3", newattr3);
		values.put("attr4", newattr4);		

		values.put("attr5", newattr5);
		values.put("attr6", newattr6);
		values.put("attr7", newattr7);
		values.put("attr8", newattr8);
		
		return db.insert(DB_TABLE_TECHOPLUS_ALARM, null, values);	
	}
	
	/**
	 * Writes attr1 exactly as given, so the caller supplies the stored next time; the other
	 * columns are overwritten on every row matching the key.
	 */
	public void updateAlarm(int newnotebooknumber, int newpagenumber,int newcoordinatex, int newcoordinatey, 
			String recurrence, int recurrencetype, int recurrencetimes, int recurrencerange, String valid, int alarmhour, int alarmminute,
			String newattr1, String newattr2, String newattr3, String newattr4, String newattr5,String newattr6,
			String newattr7, String newattr8) {
		ContentValues values = new ContentValues();
		values.put("notebooknumber", newnotebooknumber);
		values.put("pagenumber", newpagenumber);
		values.put("coordinatex", newcoordinatex);
		values.put("coordinatey", newcoordinatey);
		values.put("recurrence", recurrence);

		values.put("recurrencetype", recurrencetype);
		values.put("recurrencetimes", recurrencetimes);	
		values.put("recurrencerange", recurrencerange);
		values.put("valid", valid);
		values.put("alarmhour", alarmhour);

		values.put("alarmminute", alarmminute);
		values.put("attr1", newattr1);
		values.put("attr2", newattr2);
		values.put("attr3", newattr3);
		values.put("attr4", newattr4);		

		values.put("attr5", newattr5);
		values.put("attr6", newattr6);
		values.put("attr7", newattr7);
		values.put("attr8", newattr8);
		
		String where = "notebooknumber  = '" + newnotebooknumber
		+ "' and pagenumber = '" + newpagenumber
		+ "' and coordinatex = '" + newcoordinatex
		+ "' and coordinatey ='" + newcoordinatey + "'";

		db.update(DB_TABLE_TECHOPLUS_ALARM, values, where, null);
	}

	/**
	 * Same update as updateAlarm, except that attr1 is recomputed from the current time. This
	 * moves the stored next time forward once an alarm has passed.
	 */
	public void setAlarmToNextTime(int newnotebooknumber, int newpagenumber,int newcoordinatex, int newcoordinatey, 
			String recurrence, int recurrencetype, int recurrencetimes, int recurrencerange, String valid, int alarmhour, int alarmminute,
			String newattr1, String newattr2, String newattr3, String newattr4, String newattr5,String newattr6,
			String newattr7, String newattr8) {
		ContentValues values = new ContentValues();
		values.put("notebooknumber", newnotebooknumber);
		values.put("pagenumber", newpagenumber);
		values.put("coordinatex", newcoordinatex);
		values.put("coordinatey", newcoordinatey);
		values.put("recurrence", recurrence);

		values.put("recurrencetype", recurrencetype);
		values.put("recurrencetimes", recurrencetimes);	
		values.put("recurrencerange", recurrencerange);
		values.put("valid", valid);
		values.put("alarmhour", alarmhour);

		values.put("alarmminute", alarmminute);
		values.put("attr1", calculateNextAlarmTime(recurrence,recurrencetype,recurrencetimes,recurrencerange,alarmhour,alarmminute));
		values.put("attr2", newattr2);
		values.put("attr3", newattr3);
		values.put("attr4", newattr4);		

		values.put("attr5", newattr5);
		values.put("attr6", newattr6);
		values.put("attr7", newattr7);
		values.put("attr8", newattr8);
		
		String where = "notebooknumber  = '" + newnotebooknumber
		+ "' and pagenumber = '" + newpagenumber
		+ "' and coordinatex = '" + newcoordinatex
		+ "' and coordinatey ='" + newcoordinatey + "'";

		db.update(DB_TABLE_TECHOPLUS_ALARM, values, where, null);
	}

	/**
	 * Returns the next alarmhour:alarmminute strictly after now as epoch milliseconds in a String.
	 * Count and unit come from the recurrence string. Y, M and D: today at that time if still
	 * ahead, otherwise count years, months or days later. W: the first checked weekday at that
	 * time after now in this Monday-to-Sunday week, otherwise the first checked one in the week
	 * count weeks on; with no weekday checked it steps like D by count weeks.
	 */
	private String calculateNextAlarmTime(String recurrence,
			int recurrencetype, int recurrencetimes, int recurrencerange, 
			int alarmhour, int alarmminute) {
		// The dash-separated parts are read by position: index 1 is the count, index 2 the unit
		// letter, and indexes 3 to 9 the weekday flags for Monday to Sunday. A string with too few
		// parts, or a count that is not a number, throws.
		String[] re = recurrence.split("-");
		int count = Integer.parseInt(re[1]);
		Calendar now = Calendar.getInstance();
		// next starts as today at the alarm hour and minute with seconds and milliseconds zeroed;
		// the branches below move it forward.
		Calendar next = (Calendar) now.clone();
		next.set(Calendar.HOUR_OF_DAY, alarmhour);
		next.set(Calendar.MINUTE, alarmminute);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		if (re[2].equals("W")) {
			// i is 0..6 for Monday..Sunday of this week, 7..13 for those of the week count weeks on;
			// Monday is at index 3 of recurrence and Sunday at 9.
			for (int i = 0; i < 14; i++) {
				Calendar day = (Calendar) next.clone();
				// (DAY_OF_WEEK + 5) % 7 counts days since Monday: Monday 0 and Sunday 6. Example:
				// on a Wednesday (2) with count 2, i = 8 adds 1 + 14 - 2 = 13 days, reaching
				// Tuesday two weeks on.
				day.add(Calendar.DAY_OF_MONTH, i % 7 + i / 7 * 7 * count - (next.get(Calendar.DAY_OF_WEEK) + 5) % 7);
				if (re[3 + i % 7].equals("T") && day.after(now)) {
					return String.valueOf(day.getTimeInMillis());
				}
			}
		}
		// Y, M, D, and W with no checked weekday, end up here. If today's time has passed, one
		// step of count units is added. Example: daily with count 1, alarm at 07:30 and now 09:00
		// gives tomorrow 07:30.
		if (!next.after(now)) {
			// "YMWD".indexOf maps the letter to YEAR, MONTH, WEEK_OF_YEAR or DAY_OF_MONTH. Any
			// other letter gives -1, and the array lookup throws.
			next.add(new int[] {Calendar.YEAR, Calendar.MONTH, Calendar.WEEK_OF_YEAR, Calendar.DAY_OF_MONTH}["YMWD".indexOf(re[2])], count);
		}
		return String.valueOf(next.getTimeInMillis());
	}

	/**
	 * Every alarm row, in the order the rows were added.
	 */
	public List<TechoPlusAlarmRecord> readAlarms() {
		detectDatabaseStatus();

		Cursor c = db.query(DB_TABLE_TECHOPLUS_ALARM,
				new String[] {"notebooknumber", "pagenumber", "coordinatex", "coordinatey", "recurrence", "recurrencetype",
						"recurrencetimes", "recurrencerange", "valid", "alarmhour", "alarmminute", "attr1", "attr2", "attr3",
						"attr4", "attr5", "attr6", "attr7", "attr8"},
				null,
				null,
				null,
				null,
				"rowid");
		
		// Each row becomes a new TechoPlusAlarmRecord, and an empty table gives an empty list.
		List<TechoPlusAlarmRecord> alarms = new ArrayList<TechoPlusAlarmRecord>();
		if (c.moveToFirst()) {
			do {
				TechoPlusAlarmRecord tpar = new TechoPlusAlarmRecord();
				tpar.notebooknumber = c.getInt(0);
				tpar.pagenumber = c.getInt(1);
				tpar.coordinatex = c.getInt(2);
				tpar.coordinatey = c.getInt(3);
				tpar.recurrence = c.getString(4);
				tpar.recurrencetype = c.getInt(5);
				tpar.recurrencetimes = c.getInt(6);
				tpar.recurrencerange = c.getInt(7);
				tpar.valid = c.getString(8);
				tpar.alarmhour = c.getInt(9);
				tpar.alarmminute = c.getInt(10);
				tpar.attr1 = c.getString(11);
				tpar.attr2 = c.getString(12);
				tpar.attr3 = c.getString(13);
				tpar.attr4 = c.getString(14);
				tpar.attr5 = c.getString(15);
				tpar.attr6 = c.getString(16);
				tpar.attr7 = c.getString(17);
				tpar.attr8 = c.getString(18);
				alarms.add(tpar);
			} while (c.moveToNext());
		}
		c.close();

		return alarms;
	}

	/**
	 * Removes every alarm row matching the key; missing rows are not an error.
	 */
	public void deleteAlarm(int newnotebooknumber, int newpagenumber,int newcoordinatex, int newcoordinatey) {
		db.delete(DB_TABLE_TECHOPLUS_ALARM, 
				"notebooknumber  = '" + newnotebooknumber
				+ "' and pagenumber = '" + newpagenumber
				+ "' and coordinatex = '" + newcoordinatex
				+ "' and coordinatey ='" + newcoordinatey + "'", 
				null);
		
	}
	
	/**
	 * Opens a new writable handle only when db is null or closed. An open handle is kept as it is,
	 * whatever mode it was opened in.
	 */
	private void detectDatabaseStatus() {
		if (db == null || !db.isOpen()){
			db = this.getWritableDatabase();
		}		
	}

	
}
