/*
 * Binds FileItem entries to rows of the given layout, reusing a recycled row when there is one and
 * filling its icon and name views by id.
 */
package org.fenrinix.techoplus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the file browsers: an icon for a folder, a .db file or another (text) file, and the
 * entry's display name.
 */
public class FileItemAdapter extends ArrayAdapter<FileItem> {
	/**
	 * Row layout that getView inflates for each row it cannot recycle.
	 */
	private int layout;

	public FileItemAdapter(Context context, int layout, List<FileItem> items) {
		super(context, layout, items);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		FileItem item = getItem(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.file_item_icon);
		// The folder test comes first, so a folder whose name ends in .db still gets the folder
		// icon; the extension test ignores letter case.
		if (item.getFile().isDirectory()) {
			icon.setImageResource(R.drawable.file_folder);
		} else if (item.getFile().getName().toLowerCase().endsWith(".db")) {
			icon.setImageResource(R.drawable.file_db);
		} else {
			icon.setImageResource(R.drawable.file_txt);
		}
		((TextView) convertView.findViewById(R.id.file_item_name)).setText(item.getDisplayName());
		return convertView;
	}
}
