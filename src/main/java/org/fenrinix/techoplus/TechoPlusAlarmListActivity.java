/*
 * Shows the alarms stored in the database, each with its note's title, its time and a delete
 * button. onCreate opens the database and calls refreshList. refreshList reads the alarms into the
 * alarms field, looks up each note's title and binds a new ItemAdapter. A delete button removes
 * the alarms of that row's note and calls refreshList again. Back returns to TechoLite.
 */
package org.fenrinix.techoplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TechoPlusAlarmListActivity extends Activity implements View.OnClickListener
{
	private TechoLiteDatabase tldb;
	/**
	 * Same order as the adapter's item list, so a row position indexes both; replaced on every
	 * refresh.
	 */
	private List<TechoPlusAlarmRecord> alarms;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.techoplus_alarm_list);
		
		tldb = new TechoLiteDatabase(getApplicationContext());
		refreshList();
	}
	
	@Override
	public void onDestroy()
	{
		tldb.closeDB();
		super.onDestroy();
	}
	
	public void onBackPressed()
	{
		Intent intent = new Intent();
		intent.setClass(this, TechoLite.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * One row per alarm row: the note's title and the next alarm time stored in attr1.
	 */
	private void refreshList()
	{
		List<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();
		alarms = tldb.readAlarms();
		for (TechoPlusAlarmRecord tpar : alarms)
		{
			Map<String, Object> map = new HashMap<String, Object>();
			// The title is content3 of the record found at the alarm's notebook, page and x/y
			// coordinates; an empty title shows as the untitled string.
			String title = tldb.readRecord(tpar.notebooknumber, tpar.pagenumber, tpar.coordinatex, tpar.coordinatey).content3;
			if (title.equals(""))
				title = getString(R.string.untitled);
			// attr1 must hold a millisecond count in decimal; Long.parseLong throws on anything
			// else, including the empty default. "kk" prints the hour as 1–24.
			map.put("ITEMNAME", title + " " + DateFormat.format("yyyy-MM-dd kk:mm", Long.parseLong(tpar.attr1)));
			itemList.add(map);
		}
		((ListView) findViewById(R.id.listview_techoplus_alarm_list)).setAdapter(new ItemAdapter(this, itemList));
	}
	
	@Override
	public void onClick(View v)
	{
		
	}
	
	/**
	 * Binds one HashMap per row, reading only its "ITEMNAME" entry.
	 */
	public class ItemAdapter extends BaseAdapter 
	{
		private LayoutInflater mInflater;
		private List<Map<String, Object>> itemList;

		public ItemAdapter(Context context, List<Map<String, Object>> til)
		{
			mInflater = LayoutInflater.from(context);
			itemList = til;
		}

		@Override
		public int getCount()
		{
			return itemList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return itemList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TechoPlusAlarmListViewHolder holder = null;
			
			// Reuses a recycled row through the holder kept in its tag, so findViewById runs only
			// when a row is first inflated.
			if (convertView == null)
			{
				holder = new TechoPlusAlarmListViewHolder();
				convertView = mInflater.inflate(R.layout.techolitelistitemrow,
						null);

				holder.tagcolor = (ImageView) convertView
						.findViewById(R.id.tlliv1);

				holder.itemname = (TextView) convertView
						.findViewById(R.id.tlltv1);

				holder.deletebutton = (ImageButton) convertView
						.findViewById(R.id.tllib1);

				holder.createdate = (TextView) convertView
						.findViewById(R.id.tlltv2);

				holder.spliter = (ImageView) convertView
						.findViewById(R.id.tlliv2);

				convertView.setTag(holder);
			} else
			{
				holder = (TechoPlusAlarmListViewHolder) convertView.getTag();
			}

			// Taking focus away from the row's children keeps them from taking focus from the
			// ListView row.
			holder.tagcolor.setFocusable(false);
			holder.tagcolor.setFocusableInTouchMode(false);

			holder.itemname.setText((String) itemList.get(position).get(
					"ITEMNAME"));
			holder.itemname.setFocusable(false);
			holder.itemname.setFocusableInTouchMode(false);

			// The date column shows just a dash for alarms.
			holder.createdate.setText("-");


			// The listener is set again on every bind, so a recycled row deletes the alarm at its
			// current position.
			holder.deletebutton
					.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// deleteAlarm removes every alarm row of this row's note.
							TechoPlusAlarmRecord tpar = alarms.get(position);
							tldb.deleteAlarm(tpar.notebooknumber, tpar.pagenumber, tpar.coordinatex, tpar.coordinatey);
							refreshList();
						}
					});
			holder.deletebutton.setVisibility(View.VISIBLE);
			holder.deletebutton.setFocusable(false);
			holder.deletebutton.setFocusableInTouchMode(false);

			holder.createdate.setFocusable(false);
			holder.createdate.setFocusableInTouchMode(false);

			holder.spliter.setFocusable(false);
			holder.spliter.setFocusableInTouchMode(false);

			return convertView;
		}
	}
}
