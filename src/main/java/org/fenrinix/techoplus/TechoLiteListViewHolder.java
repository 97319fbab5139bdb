/*
 * Plain holder of public references to one list row's views: two image views, two text views and a
 * delete button.
 */
package org.fenrinix.techoplus;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class TechoLiteListViewHolder {
	public ImageView spliter;
	public ImageView tagcolor;
	public TextView itemname;
	public TextView createdate;
	public ImageButton deletebutton;
	
}
