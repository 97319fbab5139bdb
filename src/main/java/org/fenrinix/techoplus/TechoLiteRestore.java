/*
 * Lets the user browse external storage and copy a chosen file over the app's database, restoring
 * a backup. onCreate first checks that storage is mounted and wires up the list's click handler.
 * It then calls browseTo on the storage root, and again on backups/TechoNote if that folder
 * exists. browseTo sets currentDir, pushes onto or pops viewHistory, and passes the DB_FILTER
 * listing to fill. fill rebuilds the shared files list behind the adapter and sorts it. Picking a
 * file asks for confirmation, resets CURRENTNUMBER and copies the file; the done dialog then
 * returns to TechoLite with DONTSYNC set.
 */
package org.fenrinix.techoplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Stack;

@SuppressLint("SdCardPath")
public class TechoLiteRestore extends Activity {
	private TextView currentDirView;
	private ListView fileListView;
	private FileItemAdapter fia;
	/**
	 * Shared filter passed to listFiles in browseTo; it decides which entries appear in each
	 * listing.
	 */
	private static final DBFilter DB_FILTER = new DBFilter();
	// Keeps track of our current viewing path
	private FileItem currentDir;;
	// Keeps track of our history, so we can navigate back to previous directories
	private Stack<FileItem> viewHistory;
	/**
	 * Backing list of fia: fill clears and refills this same object, and onItemClick indexes it by
	 * row position.
	 */
	private ArrayList<FileItem> files;
	
	/**
	 * Resolved once when the class loads; fill compares currentDir's absolute path with it to
	 * decide whether a parent entry is shown.
	 */
	private static final String EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	/**
	 * Set on every click and read later by the confirm dialog's handler, so the copy uses the item
	 * clicked last.
	 */
	private FileItem selectedItem;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.techorestore);
		
		String state = Environment.getExternalStorageState();
		// Without mounted storage it shows an error and returns to TechoLite before any view is
		// looked up; the return keeps browseTo from running.
		if (!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
		{
			Toast.makeText(TechoLiteRestore.this,
					getResources().getString(R.string.sdcarderror),
					Toast.LENGTH_LONG).show();
			
			Intent intent = new Intent(TechoLiteRestore.this,
				    TechoLite.class);
			
			startActivity(intent);
			finish();
			return;
		}

		
		currentDirView = (TextView) findViewById(R.id.currentDirRestore);
		fileListView = (ListView) findViewById(R.id.fileListViewRestore);
		
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				
				// arg2 is the row position, which matches files because fill sorts the list before
				// notifying the adapter.
				selectedItem = files.get(arg2);
				if (selectedItem.getFile().isDirectory()) {
					browseTo(selectedItem);
				} else {
					// Ask before overwriting the app database with the selected backup
					showYesNoDialog(TechoLiteRestore.this, null,
							getResources().getString(R.string.restore_confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Cancel shares this listener and matches no case, so only the
									// positive button acts.
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Commits CURRENTNUMBER 0 synchronously, then copies the
										// chosen file over the database path, then shows the done
										// dialog.
										SharedPreferences currenttecholiteinfo = getSharedPreferences("CURRENT", MODE_PRIVATE);
										SharedPreferences.Editor editor = currenttecholiteinfo.edit();
										editor.putInt("CURRENTNUMBER", 0);
										editor.commit();
										Util.copyFile(selectedItem.getFile().getAbsolutePath(), "/data/data/org.fenrinix.techoplus/databases/techoplus.db");
										showDialog(TechoLiteRestore.this, getResources().getString(R.string.restore), getResources().getString(R.string.s_done));
										break;
									}
								}
							});
					
				}
			}
		});
		
	    // The list, adapter and history stack must all exist before the first browseTo, which
	    // pushes onto viewHistory and calls fill.
	    files = new ArrayList<FileItem>();
	    currentDir = new FileItem(Environment.getExternalStorageDirectory());
	    
	    
	    int layoutID = R.layout.file_item;
	    
	    fia = new FileItemAdapter(this, layoutID, files);
	    fileListView.setAdapter(fia);
	    viewHistory = new Stack<FileItem>();	
	   
		browseTo(currentDir);
		
		// When this folder exists, history ends as [root, backups], so one back press from it
		// returns to the root listing.
		File absDir = new File(Environment.getExternalStorageDirectory().getPath() + "/backups/TechoNote");
		if (absDir.exists())
		{
			currentDir = new FileItem(absDir);
			browseTo(currentDir);
		}
	}
	
	
	@Override
	public void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		// Closes the activity whenever the user leaves it by their own choice, such as pressing
		// Home, so it is not resumed later.
		finish();
	}
	
	
	@Override
	public void onBackPressed()
	{
		String state = Environment.getExternalStorageState();
		if (!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
		{
			Toast.makeText(TechoLiteRestore.this,
					getResources().getString(R.string.sdcarderror),
					Toast.LENGTH_LONG).show();
			
			Intent intent = new Intent(TechoLiteRestore.this,
				    TechoLite.class);
			
			// Same mount check as onCreate, but DONTSYNC is also stored before returning to
			// TechoLite.
			SharedPreferences currenttecholiteinfo = getSharedPreferences("CURRENT", MODE_PRIVATE);
			SharedPreferences.Editor editor = currenttecholiteinfo.edit();
			editor.putBoolean("DONTSYNC", true);
			editor.commit();
			
			startActivity(intent);
			finish();
			return;
		}
		
		// The top of viewHistory is the current folder, so the first pop drops it and the second
		// gets the previous one, which browseTo pushes again; [root, backups] becomes [root].
		if (viewHistory.size() > 1) {
			viewHistory.pop();
			browseTo(viewHistory.pop());
		} else {
			Intent intent = new Intent(TechoLiteRestore.this,
				    TechoLite.class);
			
			// With only the starting folder left, back leaves for TechoLite and stores DONTSYNC
			// true.
			SharedPreferences currenttecholiteinfo = getSharedPreferences("CURRENT", MODE_PRIVATE);
			SharedPreferences.Editor editor = currenttecholiteinfo.edit();
			editor.putBoolean("DONTSYNC", true);
			editor.commit();
			
			startActivity(intent);
			finish();
			
		}
	}

	/**
	 * Entries that are not directories are ignored; the same storage check as onCreate runs first,
	 * because the card can be removed while browsing.
	 */
	private void browseTo(FileItem newDir) {
		
		String state = Environment.getExternalStorageState();
		if (!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
		{
			Toast.makeText(TechoLiteRestore.this,
					getResources().getString(R.string.sdcarderror),
					Toast.LENGTH_LONG).show();
			
			Intent intent = new Intent(TechoLiteRestore.this,
				    TechoLite.class);
			
			startActivity(intent);
			finish();
			return;
		}
		
		File nd = newDir.getFile();
		
		if (nd.isDirectory()) {
			currentDir = newDir;
			currentDirView.setText(currentDir.getFile().getAbsolutePath());
			
			// Going up through the parent entry pops the history instead of pushing, undoing the
			// push made when the current folder was entered.
			if (newDir.getDisplayName().equals(getString(R.string.parentDir))) {
				viewHistory.pop();
			} else {
				viewHistory.push(newDir);
			}
			
			// listFiles returns null for an unreadable folder, which fill treats as an empty
			// listing.
			fill(nd.listFiles(DB_FILTER));
		}
		
		
	}

	private void fill(File[] files) {
		this.files.clear();
		
		// If its a folder that isn't the storage root, we add a parent folder shortcut
		if (!currentDir.getFile().getAbsolutePath().equals(EXTERNAL_STORAGE_PATH)) {
			// Index 0 is safe here because the list was just cleared, so this parent entry is the
			// only item.
			this.files.add(new FileItem(currentDir.getFile().getParentFile()));
			this.files.get(0).setDisplayName(getString(R.string.parentDir));
		}
		
		// listFiles returns null when the directory can't be read
		if (files != null) {
			for (File file : files) {
				this.files.add(new FileItem(file));
			}
		}
		//sort files
		Collections.sort(this.files);
		
		fia.notifyDataSetChanged();
		
	}

	private void showDialog(final Activity activity, String title, String text) {
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
    	ad.setTitle(title);
    	// The message is shown with two leading spaces.
    	ad.setMessage("  " + text);
    	ad.setPositiveButton(getResources().getString(R.string.ok), 
    	new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog,
    		int whichButton) {
    			
    			// OK sets RESULT_OK, commits DONTSYNC true, finishes this activity and starts
    			// TechoLite.
    			activity.setResult(RESULT_OK);
    			
    			Intent intent = new Intent(TechoLiteRestore.this,
					    TechoLite.class);
    			
    			SharedPreferences currenttecholiteinfo = getSharedPreferences("CURRENT", MODE_PRIVATE);
    			SharedPreferences.Editor editor = currenttecholiteinfo.edit();
    			editor.putBoolean("DONTSYNC", true);
    			editor.commit();
    			
    			finish();
    			startActivity(intent);
    	}
    	});
		
		ad.create();
    	ad.show();
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showYesNoDialog(Context context, String title, String text, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
    	ad.setTitle(title);
    	ad.setMessage(text);
    	ad.setPositiveButton(getResources().getString(R.string.ok), listener);
    	ad.setNegativeButton(getResources().getString(R.string.cancel), listener);
		ad.create();
		ad.show();
	}
}
