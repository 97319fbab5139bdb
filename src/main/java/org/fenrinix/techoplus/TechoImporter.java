/*
 * Lets the user browse external storage, pick a text file and import it as a new page of notebook
 * 0 in TechoLiteDatabase. Browsing runs through browseTo and fill, which rebuild the shared files
 * list and the viewHistory stack that onBackPressed unwinds. Clicking a file copies its first
 * bytes to temp.txt in app storage, detects the encoding from that sample and opens a dialog whose
 * spinner re-decodes the sample for preview, with curencode holding the choice. The dialog's OK
 * button starts a worker thread that reads the original file in curencode, inserts the record,
 * writes the CURRENT preferences and returns to TechoLite.
 */
package org.fenrinix.techoplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Stack;

/**
 * The lint suppression covers the hard-coded /data/data paths used for temp.txt below.
 */
@SuppressLint("SdCardPath")
public class TechoImporter extends Activity implements View.OnClickListener
{
	//テキストファイルを選んでインポートするクラス

	// テキストファイルだけを出す
	private final static TXTFilter TXT_FILTER = new TXTFilter();
	/**
	 * Captured once when the class loads; fill compares the current directory's absolute path with
	 * it to decide whether a parent entry is shown.
	 */
	private final static String EXTERNAL_STORAGE_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath();
	
	/**
	 * Preview text for the dialog, cut down to 99 characters before display; autotemp keeps the
	 * text decoded with the detected encoding so that choosing Auto can restore it.
	 */
	private String temp;
	private String autotemp;
	/**
	 * autoencode is the detected encoding; curencode is the one the spinner last chose, and it is
	 * what the import thread uses to read the full file.
	 */
	private String autoencode;
	private String curencode;
	/**
	 * Like the four position ints below, loaded from CURRENT in onResume and written back as is
	 * after an import.
	 */
	private boolean optionswitcherstate;
	/**
	 * Chooses between a random color index and defaultColor for the imported page.
	 */
	private boolean isRandomColor;
	
	private FileItemAdapter fia;
	private ListView fileListView;
	private TextView currentDirView;
	/**
	 * Backs fia, so a click position indexes directly into it; fill clears and refills it in place
	 * and then notifies the adapter.
	 */
	private ArrayList<FileItem> files;
	private FileItem currentDir;
	/**
	 * Set on each click and read later by the import thread for the file path and the page title.
	 */
	private FileItem selectedItem;
	/**
	 * Directories entered from the storage root, the top being the one shown; browseTo pushes on
	 * entry and pops when the parent entry is used, and onBackPressed pops to go back.
	 */
	private Stack<FileItem> viewHistory;
	private ProgressDialog progressDialog;
	/**
	 * Created in onCreate, closed in both onPause and onDestroy, and used from the import thread.
	 */
	private TechoLiteDatabase tldb;
	/**
	 * Timestamp taken in onResume and passed for both date arguments of the inserted record.
	 */
	String updatedatestr;
	
	private int defaultColor;
	private int currentnotebooknumber;
	private int currentpagenumber;
	private int currentline;
	private int currentcolumn;
	

	
	/**
	 * Only sets the layout and creates the database helper; list setup lives in onResume, so it is
	 * redone on every resume and browsing restarts at the storage root.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.techoimporter);
		
		tldb = new TechoLiteDatabase(getApplicationContext());
 
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		updatedatestr = Util.getCurrentDate();
		// 　current情報をロード
		SharedPreferences currenttecholiteinfo = getSharedPreferences("CURRENT", MODE_PRIVATE);
	    
	    // Each value defaults to 0, or false, when CURRENT has no entry; they are held only to be
	    // written back after an import.
	    currentnotebooknumber=currenttecholiteinfo.getInt("CURRENTNOTEBOOKNUMBER", 0);
	    currentpagenumber=currenttecholiteinfo.getInt("CURRENTPAGENUMBER", 0);
	    currentline=currenttecholiteinfo.getInt("CURRENTLINE", 0);
	    currentcolumn=currenttecholiteinfo.getInt("CURRENTCOLUMN", 0);
	    optionswitcherstate=currenttecholiteinfo.getBoolean("CURRENTOPTIONSTATE", false);
	    
 	    // Named like the default preferences file of this package; DEFAULTCOLOR falls back to 0
 	    // and ISRANDOMCOLOR to false.
 	    SharedPreferences pref =getSharedPreferences("org.fenrinix.techoplus_preferences", MODE_PRIVATE);
 	    defaultColor=pref.getInt("DEFAULTCOLOR", 0);
 	    isRandomColor=pref.getBoolean("ISRANDOMCOLOR",false);
	    
 	   // Without mounted storage there is nothing to browse, so the importer shows an error,
 	   // returns to TechoLite and stops before touching any views.
 	   if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
 	   {
 		   Toast.makeText(TechoImporter.this, getResources().getString(R.string.sdcarderror), Toast.LENGTH_LONG)
			.show(); 
 		   
			Intent intent=new Intent(TechoImporter.this,TechoLite.class); 
 		  	startActivity(intent); 
 		   finish();
 		   return;
 	   }
	    
		currentDirView = (TextView) findViewById(R.id.currentDir);		
		fileListView = (ListView) findViewById(R.id.fileListView);		
		// Directories are entered; any other entry opens the encoding dialog for that file.
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{		
			@SuppressLint("SdCardPath")
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3)
			{
				// index refers to the sorted files list the adapter shows, so the parent entry is
				// picked like any other directory.
				selectedItem = files.get(index);				
				if (selectedItem.getFile().isDirectory()) 
				{			
					browseTo(selectedItem);					
				} 
				else 
				{
						
					
					// Only the head of the file is copied (see copyFile), so detection and preview
					// work on a small sample in app storage rather than on the whole file.
					copyFile(selectedItem.getFile().getAbsolutePath(),"/data/data/org.fenrinix.techoplus/temp.txt");
					
					// 　テキストのエンコーディングを検知
					curencode=EncodingDetector.getFileCharacterEncoding("/data/data/org.fenrinix.techoplus/temp.txt");
					// Remembered so spinner position 0, Auto, can restore the detected encoding
					// after another one was picked.
					autoencode=curencode;
					// 　テキスト内容を一部取得する
					temp=Util.getStringFromFile(curencode,"/data/data/org.fenrinix.techoplus/temp.txt");
					autotemp=temp;
					// Long samples lose their last five characters here before the cut to 99
					// further down; a 1020-character sample becomes 1015 characters, then 99.
					if(temp.length()>100)
					{
						temp=temp.substring(0, temp.length()-5);
					}
					//　文字コード選択ウィンドウを出す
					inflater = LayoutInflater.from(TechoImporter.this);
					layout = inflater.inflate(R.layout.charaselect,(ViewGroup)findViewById(R.id.linearLayout1));
					preview=(TextView) layout.findViewById(R.id.textView1);
					title=(TextView) layout.findViewById(R.id.textView);
					title.setText(getResources().getString(R.string.selectencoding));
					spinner = (Spinner) layout.findViewById(R.id.spinner1);
					adapter = new ArrayAdapter<String>(TechoImporter.this, android.R.layout.simple_spinner_item);
				    // Spinner positions follow the charas order, which the switch below relies on.
				    for(int i=0;i < charas.length;i++){
				    	adapter.add(charas[i]);
				    }
				    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				    spinner.setAdapter(adapter);
				    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
				    {
				    	@SuppressLint("SdCardPath")
						public void onItemSelected(AdapterView<?> parent,
				        View view, int position, long id) 
				    	{
				    	    // 選択されたアイテムを取得
				    		Spinner spinner = (Spinner) parent;
				    	    
				    	    // Each case n re-decodes temp.txt with the encoding named in charas[n]
				    	    // and makes it curencode; only the sample is re-read, and the full
				    	    // file is read later with whatever curencode holds when OK is pressed.
				    	    switch(spinner.getSelectedItemPosition())
				    	    { 
				    	    	// Auto restores the detected text and encoding without reading the
				    	    	// file again.
				    	    	case 0:
				    	    		{
				    	    			temp=autotemp;
				    	    			curencode=autoencode;
				    	    			break;
				    	    		}

				    	    	case 1:
				    	    		{
				    	    			temp=Util.getStringFromFile("Shift_JIS","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="Shift_JIS";
				    	    			break;
				    	    		}
				    	    	case 2:
				    	    		{
				    	    			temp=Util.getStringFromFile("EUC-JP","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="EUC-JP";
				    	    			break;
				    	    		}
				    	    	case 3:
				    	    		{
				    	    			temp=Util.getStringFromFile("ISO-2022-JP","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="ISO-2022-JP";
				    	    			break;
				    	    		}
				    	    	case 4:
				    	    		{
				    	    			temp=Util.getStringFromFile("GBK","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="GBK";
				    	    			break;
				    	    		}
				    	    	case 5:
				    	    		{
				    	    			temp=Util.getStringFromFile("BIG5","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="BIG5";
				    	    			break;
				    	    		}
				    	    	case 6:
				    	    		{
				    	    			temp=Util.getStringFromFile("GB18030","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="GB18030";
				    	    			break;
				    	    		}
				    	    	case 7:
				    	    		{
				    	    			temp=Util.getStringFromFile("GB2312","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="GB2312";
				    	    			break;
				    	    		}
				    	    	case 8:
				    	    		{
				    	    			temp=Util.getStringFromFile("BIG5-HKSCS","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="BIG5-HKSCS";
				    	    			break;
				    	    		}
				    	    	case 9:
				    	    		{
				    	    			temp=Util.getStringFromFile("EUC-KR","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="EUC-KR";
				    	    			break;
				    	    		}
				    	    	case 10:
				    	    		{
				    	    			temp=Util.getStringFromFile("ISO-2022-KR","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="ISO-2022-KR";
				    	    			break;
				    	    		}
				    	    	case 11:
				    	    		{
				    	    			temp=Util.getStringFromFile("TIS-620","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="TIS-620";
				    	    			break;
				    	    		}
				    	    	case 12:
				    	    		{
				    	    			temp=Util.getStringFromFile("UTF-8","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="UTF-8";
				    	    			break;
				    	    		}
				    	    	case 13:
				    	    		{
				    	    			temp=Util.getStringFromFile("UTF-7","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="UTF-7";
				    	    			break;
				    	    		}
				    	    	case 14:
				    	    		{
				    	    			temp=Util.getStringFromFile("UTF-16LE","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="UTF-16LE";
				    	    			break;
				    	    		}
				    	    	case 15:
				    	    		{
				    	    			temp=Util.getStringFromFile("UTF-16BE","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="UTF-16BE";
				    	    			break;
				    	    		}
				    	    	case 16:
				    	    		{
				    	    			temp=Util.getStringFromFile("UTF-32LE","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="UTF-32LE";
				    	    			break;
				    	    		}
				    	    	case 17:
				    	    		{
				    	    			temp=Util.getStringFromFile("UTF-32BE","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="UTF-32BE";
				    	    			break;
				    	    		}
				    	    	case 18:
				    	    		{
				    	    			temp=Util.getStringFromFile("Windows-1250","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="Windows-1250";
				    	    			break;
				    	    		}
				    	    	case 19:
				    	    		{
				    	    			temp=Util.getStringFromFile("Windows-1251","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="Windows-1251";
				    	    			break;
				    	    		}
				    	    	case 20:
				    	    		{
				    	    			temp=Util.getStringFromFile("Windows-1252","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="Windows-1252";
				    	    			break;
				    	    		}
				    	    	case 21:
				    	    		{
				    	    			temp=Util.getStringFromFile("Windows-1253","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="Windows-1253";
				    	    			break;
				    	    		}
				    	    	case 22:
				    	    		{
				    	    			temp=Util.getStringFromFile("Windows-1254","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="Windows-1254";
				    	    			break;
				    	    		}
				    	    	case 23:
				    	    		{
				    	    			temp=Util.getStringFromFile("Windows-1255","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="Windows-1255";
				    	    			break;
				    	    		}
				    	    	case 24:
				    	    		{
				    	    			temp=Util.getStringFromFile("Windows-1256","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="Windows-1256";
				    	    			break;
				    	    		}
				    	    	case 25:
				    	    		{
				    	    			temp=Util.getStringFromFile("Windows-1257","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="Windows-1257";
				    	    			break;
				    	    		}
				    	    	case 26:
				    	    		{
				    	    			temp=Util.getStringFromFile("ISO-8859-1","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="ISO-8859-1";
				    	    			break;
				    	    		}
				    	    	case 27:
				    	    		{
				    	    			temp=Util.getStringFromFile("ISO-8859-2","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="ISO-8859-2";
				    	    			break;
				    	    		}
				    	    	case 28:
				    	    		{
				    	    			temp=Util.getStringFromFile("ISO-8859-3","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="ISO-8859-3";
				    	    			break;
				    	    		}
				    	    	case 29:
				    	    		{
				    	    			temp=Util.getStringFromFile("ISO-8859-4","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="ISO-8859-4";
				    	    			break;
				    	    		}
				    	    	case 30:
				    	    		{
				    	    			temp=Util.getStringFromFile("ISO-8859-5","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="ISO-8859-5";
				    	    			break;
				    	    		}
				    	    	case 31:
				    	    		{
				    	    			temp=Util.getStringFromFile("ISO-8859-6","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="ISO-8859-6";
				    	    			break;
				    	    		}
				    	    	case 32:
				    	    		{
				    	    			temp=Util.getStringFromFile("ISO-8859-7","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="ISO-8859-7";
				    	    			break;
				    	    		}
				    	    	case 33:
				    	    		{
				    	    			temp=Util.getStringFromFile("ISO-8859-8","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="ISO-8859-8";
				    	    			break;
				    	    		}
				    	    	case 34:
				    	    		{
				    	    			temp=Util.getStringFromFile("ISO-8859-9","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="ISO-8859-9";
				    	    			break;
				    	    		}
				    	    	case 35:
				    	    		{
				    	    			temp=Util.getStringFromFile("ISO-8859-10","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="ISO-8859-10";
				    	    			break;
				    	    		}
				    	    	case 36:
				    	    		{
				    	    			temp=Util.getStringFromFile("ISO-8859-11","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="ISO-8859-11";
				    	    			break;
				    	    		}
				    	    	case 37:
				    	    		{
				    	    			temp=Util.getStringFromFile("ISO-8859-13","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="ISO-8859-13";
				    	    			break;
				    	    		}
				    	    	case 38:
				    	    		{
				    	    			temp=Util.getStringFromFile("ISO-8859-14","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="ISO-8859-14";
				    	    			break;
				    	    		}
				    	    	case 39:
				    	    		{
				    	    			temp=Util.getStringFromFile("ISO-8859-15","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="ISO-8859-15";
				    	    			break;
				    	    		}
				    	    	case 40:
				    	    		{
				    	    			temp=Util.getStringFromFile("ISO-8859-16","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="ISO-8859-16";
				    	    			break;
				    	    		}
				    	    	case 41:
				    	    		{
				    	    			temp=Util.getStringFromFile("US-ASCII","/data/data/org.fenrinix.techoplus/temp.txt");
				    	    			curencode="US-ASCII";
				    	    			break;
				    	    		}
				    	    	default:
				    	    			break;
				    	    } 
				    	    // 　文字列が長すぎると大変なので短くします
							if(temp.length()>100)
							{
								// Keeps the first 99 characters; a 300-character decode is
								// previewed as characters 0 to 98.
								temp=temp.substring(0, 99);
							}
							preview.setText(temp);
							
				    	}
				    	public void onNothingSelected(AdapterView<?> arg0) 
				    	{}
					});
					// 　文字列が長すぎると大変なので短くします
					if(temp.length()>100)
					{
						temp=temp.substring(0, 99);
					}	
					// Same cut as in the listener, for the preview shown when the dialog first
					// opens.
					preview.setText(temp);
								
					OkButton=(Button)layout.findViewById(R.id.button1);
					OkButton.setOnClickListener(TechoImporter.this);
					// 　保存処理と終了処理
					OkButton.setOnClickListener(
						
						new View.OnClickListener()
						{	
						// Runs on the UI thread: shows the progress dialog, then moves reading and
						// inserting to a worker thread.
						public void onClick(View v)
		 					{ 
		 						progressDialog = ProgressDialog.show(TechoImporter.this, "", getResources().getString(R.string.waiting));
							
								new Thread()
							 	{ 
							 		public void run()
							 		{
							 			// Inserts the page into notebook 0 at one past its highest
							 			// page number, reading the original file rather than the
							 			// temp.txt sample with curencode; the title is the file
							 			// name minus its last four characters, so memo.txt becomes
							 			// memo.
							 			try 
							 			{
							 				// 　色を選択
							 				String randomcolor;
				 							// The random branch takes the absolute value of
				 							// nextInt modulo 25 as the color index; either way the
				 							// color is passed as a string.
				 							if(isRandomColor)
				 					        {
				 					        	Random random = new Random();
				 					        	randomcolor=Integer.toString(Math.abs(random.nextInt())%25);
				 					        	
				 					        }
				 					        else
				 					        {
				 					        	randomcolor=Integer.toString(defaultColor);
				 					        }
							 				// 　取り敢えずデータベースに挿入
							 				tldb.addRecord(0, tldb.getTechoLiteMaxPagenumber(0)+1,0,0,0,0,Util.getStringFromFile(curencode, selectedItem.getFile().getAbsolutePath()), "",selectedItem.getFile().getName().substring(0, selectedItem.getFile().getName().length()-4), "", "0", "0", "20", randomcolor, "0", "0", "0", "", "", "", "", updatedatestr, updatedatestr);
							 				// 　現在完了情報を書き込みます
						 					SharedPreferences currenttecholiteinfo = getSharedPreferences("CURRENT", MODE_PRIVATE);
						 				    // The position values are those loaded in onResume, so
						 				    // they go back unchanged; commit below writes
						 				    // synchronously before the activity is left.
						 				    SharedPreferences.Editor editor = currenttecholiteinfo.edit();
						 			        editor.putInt("CURRENTNOTEBOOKNUMBER",currentnotebooknumber);
						 			        editor.putInt("CURRENTPAGENUMBER",currentpagenumber);
						 			        editor.putInt("CURRENTLINE",currentline);
						 			        editor.putInt("CURRENTCOLUMN",currentcolumn);
						 			       // This is read after the insert above, so it is the
						 			       // position of the record just added.
						 			       editor.putInt("CURRENTNUMBER", tldb.getTechoLiteCount(0));
						 			        editor.putBoolean("CURRENTOPTIONSTATE",optionswitcherstate);
						 			        // onBackPressed sets the same flag before it returns
						 			        // to TechoLite.
						 			        editor.putBoolean("DONTSYNC", true);
						 			        editor.commit();
						 			        // Dismissing, starting TechoLite and finishing happen
						 			        // only when the insert and the preference write
						 			        // succeeded; an exception skips them, and the toast is
						 			        // posted to the UI thread instead.
						 			        ad.dismiss();
						 			      	Intent intent=new Intent(TechoImporter.this,TechoLite.class);
						 			      	startActivity(intent);
						 			      finish();}
						 				catch(Exception e)
						 				{
						 					e.printStackTrace();
						 					runOnUiThread(new Runnable()
						 					{
						 						public void run()
						 						{
						 							Toast.makeText(TechoImporter.this, getResources().getString(R.string.import_failed), Toast.LENGTH_LONG).show();
						 						}
						 					});
							 			}	
							 			// Reached after success and after a caught exception, so
							 			// the progress dialog is closed in both cases.
							 			progressDialog.dismiss();
									}  
								}.start();	
								}
						});		
						// The dialog is built only after its views and listeners are wired; ad is
						// kept in a field so the import thread can dismiss it.
						adb = new AlertDialog.Builder(TechoImporter.this);
				        adb.setView(layout);
				        ad = adb.create();
				        ad.show(); 
					}		       		  
	         }
	     });
		// Each resume starts a new list, adapter and history and opens the storage root, which
		// becomes the bottom entry of viewHistory.
		files = new ArrayList<FileItem>();
		currentDir = new FileItem(Environment.getExternalStorageDirectory());
		fia = new FileItemAdapter(TechoImporter.this,R.layout.file_item, files);
		fileListView.setAdapter(fia);
		viewHistory = new Stack<FileItem>();
		browseTo(currentDir);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// The database is closed on pause as well as in onDestroy.
		tldb.closeDB();
	}

	@Override
	public void onUserLeaveHint() 
	{ 
		// Leaving through a user action such as Home ends the importer instead of keeping it to
		// return to.
		super.onUserLeaveHint(); 
        finish();   
	} 
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		tldb.closeDB();
	}
	
	@Override
	public void onBackPressed() 
	{
		// Back first checks storage, then walks back one directory, and from the root returns to
		// TechoLite with DONTSYNC set.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
 	   	{
			SharedPreferences currenttecholiteinfo = getSharedPreferences("CURRENT", MODE_PRIVATE);
		    SharedPreferences.Editor editor = currenttecholiteinfo.edit();
	        editor.putBoolean("DONTSYNC", true);
	        editor.commit();
			Toast.makeText(TechoImporter.this, getResources().getString(R.string.sdcarderror), Toast.LENGTH_LONG)
			.show(); 
	 		   
			Intent intent=new Intent(TechoImporter.this,TechoLite.class); 
	 		  	startActivity(intent); 
	 		   finish();
	 		   return;
 	   	}
		// The top is the directory shown, so it is popped, and the one below is popped and
		// browsed, which pushes it again: history [root, A, B] becomes [root, A] showing A. With
		// only the root left, back leaves the importer.
		if (viewHistory.size() > 1) 
		{
			viewHistory.pop();
			browseTo(viewHistory.pop());
		} 
		else 
		{		
		   	Intent intent=new Intent(TechoImporter.this,TechoLite.class);
		   SharedPreferences currenttecholiteinfo = getSharedPreferences("CURRENT", MODE_PRIVATE);
		    SharedPreferences.Editor editor = currenttecholiteinfo.edit();
	        editor.putBoolean("DONTSYNC", true);
	        editor.commit();
	      	startActivity(intent);
			finish();
		}
	}	
	
	private void browseTo(final FileItem newDir) 
	{
		// Non-directories are ignored below, leaving list and history untouched; storage that has
		// gone away sends the user back to TechoLite as in onResume.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
 	   	{
			Toast.makeText(TechoImporter.this, getResources().getString(R.string.sdcarderror), Toast.LENGTH_LONG)
			.show(); 
	 		   
			Intent intent=new Intent(TechoImporter.this,TechoLite.class); 
	 		  	startActivity(intent); 
	 		   finish();
	 		   return;
 	   	}
		if (newDir.getFile().isDirectory()) 
		{
			currentDir = newDir;
			currentDirView.setText(currentDir.getFile().getAbsolutePath());		
			// The parent entry is recognised by its display name: using it pops the current
			// directory, matching the pop onBackPressed does, while any other directory is pushed.
			if (newDir.getDisplayName().equals(getString(R.string.parentDir))) 
			{
				viewHistory.pop();
			} 
			else 
			{
				viewHistory.push(newDir);			
			}
			// Only entries passing TXT_FILTER are listed in the new directory.
			fill(newDir.getFile().listFiles(TXT_FILTER));
		}
	}
	
	private void fill(File[] newFiles) 
	{		
		files.clear();	
		// The parent entry is added only below the storage root, so browsing cannot go above it.
		if (!(currentDir.getFile().getAbsolutePath().equals(EXTERNAL_STORAGE_PATH))) 
		{	
			files.add(new FileItem(currentDir.getFile().getParentFile()));
			// It is at index 0 only until the sort below, so its name is set now.
			files.get(0).setDisplayName(getString(R.string.parentDir));
		}
		// listFiles gives null for a folder that cannot be read; it is then shown empty.
		if (newFiles != null)
		{
			for (File newFile : newFiles) 
			{
				files.add(new FileItem(newFile));
			}
		}
		// Order comes from FileItem's own comparison; the adapter is told afterwards so the list
		// shows the sorted entries.
		Collections.sort(files);
		fia.notifyDataSetChanged();
	}

	public void onClick(View v) 
	{          
	       // Reacts only to a view whose id is 23, showing the names of .txt files in the current
	       // directory in a toast, one per line.
	       switch(v.getId()) 
	       {
	       		case 23:
	       			{
	       				File folder = new File(currentDir.getFile().getAbsolutePath());
	       				File[] listOfFiles = folder.listFiles(); 
	       				String tmp="";
	       				for (int i = 0; i < listOfFiles.length; i++) 
	       				{
	       			        // Only regular files whose name ends in .txt, compared
	       			        // case-sensitively, are listed.
	       			        if (listOfFiles[i].isFile() && listOfFiles[i].getName().substring(listOfFiles[i].getName().length()-4).equals(".txt")) 
	       			        {
	       			        	tmp=tmp+listOfFiles[i].getName();
	       			        	tmp=tmp+"\n";
	       			        } 
	       				}
	       				Toast.makeText(TechoImporter.this, tmp, Toast.LENGTH_LONG)
	       				.show();
	       				break;	
	       		
	       		} 
	       		default:
	       			break;
	       } 
	}

	/**
	 * Dialog parts are fields so the spinner listener, the OK handler and the import thread can
	 * reach them; each file click overwrites them.
	 */
	private View layout;
	private LayoutInflater inflater;
	private TextView preview;
	private TextView title;
	private AlertDialog.Builder adb;
	private AlertDialog ad;
	private Button OkButton;
	private Spinner spinner;
	private ArrayAdapter<String> adapter;
	
	/**
	 * Spinner labels; index 0 is Auto, and index n from 1 to 41 must name the encoding used by
	 * case n of the spinner switch, so reordering or inserting an entry needs the same change
	 * there.
	 */
	final String[] charas=
		
	{
		"Auto","日本語(Shift_JIS)","日本語(EUC-JP)","日本語(ISO-2022-JP)","中文(GBK)","中文(BIG5)","中文(GB18030)",
		"中文(GB2312)","香港中文(BIG5-HKSCS)","한국어(EUC-KR)","한국어(ISO-2022-KR)","ภาษาไทย(TIS-620)",
		"Unicode(UTF-8)","Unicode(UTF-7)","UTF-16LE", "UTF-16BE", "UTF-32LE", "UTF-32BE",
		"East Europe(Windows-1250)", "Кирилл(Windows-1251)", "West Europe(Windows-1252\uff09",
		"Ελληνικά(Windows-1253)", "Türkçe(Windows-1254)", "Hebrew\u200e(Windows-1255)",
		"Arabia(Windows-1256)", "Windows-1257", "West Europe(ISO-8859-1)", "East Europe(ISO-8859-2)",
		"North Europe(ISO-8859-3)", "South Europe(ISO-8859-4)", "Кирилл(ISO-8859-5)",
		"Arabia(ISO-8859-6)", "Ελληνικά(ISO-8859-7)", "Hebrew(ISO-8859-8)", "Türkçe(ISO-8859-9)",
		"ISO-8859-10", "ISO-8859-11", "ISO-8859-13", "ISO-8859-14", "ISO-8859-15", "ISO-8859-16", "US-ASCII"
	
	};
	
	// 　プレビュー用にファイルの先頭部分だけをコピーする
	private void copyFile(String oldPath, String newPath) 
	{ 
        // Any earlier temp.txt is removed first, so a source that cannot be read leaves no copy
        // and the preview shows nothing of an earlier file.
        try 
        { 
            new File(newPath).delete();
            int bytesum = 0; 
            int byteread = 0; 
            File oldfile = new File(oldPath); 
            // A missing source writes nothing, so temp.txt stays absent.
            if (oldfile.exists())
            {
                // Failures while opening or copying are caught silently by the handler below, so
                // the caller goes on to detect and preview whatever temp.txt holds, possibly
                // nothing.
                InputStream inStream = new FileInputStream(oldPath);
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1020]; 
                // Chunks are written only while fewer than 2 bytes have been copied, so normally
                // one chunk of up to 1020 bytes is kept: for a 5000-byte file the first read
                // copies 1020, and the second read happens but fails the bytesum check and is not
                // written.
                while ( (byteread = inStream.read(buffer)) != -1 && bytesum<2) 
                { 
                    bytesum += byteread;
                    fs.write(buffer, 0, byteread); 
                } 
                inStream.close(); 
                fs.close();
            }
        }
        catch (Exception e) 
        { 
        } 
  }
}
