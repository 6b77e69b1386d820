/*
 * Dialog for saving a new bookmark while also listing the existing bookmarks of the same movie,
 * which can be jumped to or deleted. The caller must assign bookmark before the dialog is shown,
 * since onCreate calls setInfo, which reads it. The outcome is passed back through pos: -1 after
 * OK or Cancel, or the mark_point of a tapped bookmark. OK stores bookmark with the edited note; a
 * long press deletes one existing entry after confirmation.
 */
package com.galdabex.meplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class BookmarkAddDialog extends Dialog {
    public BookmarkItem bookmark;
    ArrayList<BookmarkItem> bl = new ArrayList<BookmarkItem>();
    BookmarksListAdapter bmAdapter;
    TextView exampleText;
    /**
     * Result for the caller: -1 unless an existing row was tapped, then that bookmark's position
     * in milliseconds.
     */
    public long pos;
    
	public BookmarkAddDialog(Context context) {
		super(context);
	}
	/**
	 * Needs the content view set and bookmark assigned; mark_point is in milliseconds, so 95000
	 * becomes 95 seconds for getDuration. Only entries of Comm.bookmarksList whose movie_file
	 * matches ignoring case go into bl.
	 */
	public void setInfo(){
		TextView time = (TextView)findViewById(R.id.time);
		time.setText(Comm.getDuration((int)bookmark.mark_point / 1000));
		
		exampleText = (TextView)findViewById(R.id.example);
		exampleText.setText(bookmark.example);
		for(int i = 0; i < Comm.bookmarksList.size(); ++i){
			BookmarkItem b = Comm.bookmarksList.get(i);
			if(bookmark.movie_file.equalsIgnoreCase(b.movie_file))
				bl.add(b);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reset before any listener is attached so that closing without a row tap reports -1.
		pos = -1;
		setContentView(R.layout.bookmark_add);
		setInfo();
		//listview
		ListView lv = (ListView)findViewById(R.id.list);
		//set adapter
		bmAdapter = new BookmarksListAdapter(getContext(), bl);
		//set item click, cancel movieplay and play bookmark
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				BookmarkItem b = bl.get(position);
				pos = b.mark_point;
				dismiss();
			}			
		});	
		//set onItemLongItemClick, delete bookmark
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle("Delete : " + bl.get(position).example)
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				    	// The same object is removed through Comm.deleteBookmark, from the shared
				    	// list and from bl, then the adapter backed by bl redraws.
				    	BookmarkItem bookmark = bl.get(position);
				    	Comm.deleteBookmark(bookmark);
				    	Comm.bookmarksList.remove(bookmark);
				    	bl.remove(bookmark);
				    	bmAdapter.notifyDataSetChanged();					
				    }
				});
				
				AlertDialog alert = builder.create();
				alert.show();
				
				return true;
			}			
		});
		//set adapter
		lv.setAdapter(bmAdapter);
		
		findViewById(R.id.ok).setOnClickListener(new android.view.View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// Stamps the save time and takes the possibly edited note before handing the
				// bookmark on and re-sorting the shared list with mode 1.
				bookmark.date = System.currentTimeMillis();
				bookmark.example = exampleText.getText().toString();
				Comm.addBookMark(bookmark);
				Comm.bookmarksList.add(bookmark);
				Comm.sortBookmarkList(1);
				dismiss();
			}
    	});
		
		findViewById(R.id.cancel).setOnClickListener(new android.view.View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				pos = -1;
				dismiss();
			}
    	});
	}
}
