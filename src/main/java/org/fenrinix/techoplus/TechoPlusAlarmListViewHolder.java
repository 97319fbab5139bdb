/*
 * Keeps the child views of one alarm list row so ItemAdapter.getView can reuse a recycled row
 * without looking them up again.
 */
package org.fenrinix.techoplus;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class TechoPlusAlarmListViewHolder
{
	public ImageView tagcolor;

	public TextView itemname;

	public ImageButton deletebutton;
	
	public TextView createdate;
	
	public ImageView spliter;
}
