/*
 * Adapter that draws each BookmarkItem as a row with its time and note, using a view holder kept
 * in the row's tag so recycled rows skip the view lookups. Resource id 0 is passed to ArrayAdapter
 * because getView inflates its own layout.
 */
package com.galdabex.meplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class BookmarksListAdapter extends ArrayAdapter<BookmarkItem> {
	public BookmarksListAdapter(Context context, List<BookmarkItem> objects) {
		// The list passed in is the adapter's backing list, so callers changing it must then call
		// notifyDataSetChanged.
		super(context, 0, objects);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		BookmarkItem item = getItem(position);
		MyDataViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_bookmark, null);
			holder = new MyDataViewHolder();
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.example = (TextView) convertView.findViewById(R.id.example);
			convertView.setTag(holder);
		} else {
			holder = (MyDataViewHolder) convertView.getTag();
		}
		// Milliseconds become whole seconds before formatting, so a mark of 61500 is shown from 61
		// seconds.
		holder.time.setText(Comm.getDuration((int)item.mark_point / 1000));  //convert mil.second to second
		holder.example.setText(item.example);
		return convertView;
	}

	class MyDataViewHolder {
		TextView time;
		TextView example;
	}
}
