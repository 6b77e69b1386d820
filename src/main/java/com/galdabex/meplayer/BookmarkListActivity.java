/*
 * Shows every saved bookmark grouped under its movie in an expandable list. onCreate builds
 * movieGroup and children as parallel lists, where children.get(i) holds the bookmarks of
 * movieGroup.get(i); the adapter, the click handler and the context menu all index both with the
 * same group position, so they must change together. Tapping a bookmark fills Comm's playback
 * fields and starts a player activity at that point. The context menu deletes one bookmark or a
 * whole movie's group, and onMenuItemClick exports all bookmarks to a text file.
 */
package com.galdabex.meplayer;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class BookmarkListActivity extends ExpandableListActivity{
	String SDCARD_DIR;
	ExpandableListAdapter mAdapter;
	ArrayList<MovieInfo> movieGroup = new ArrayList<MovieInfo>();
	/**
	 * Raw lists holding BookmarkItem objects, aligned by index with movieGroup, which is why the
	 * adapter casts what it reads.
	 */
	ArrayList<ArrayList> children = new ArrayList<ArrayList>();	
	
	/**
	 * Set in onCreate and handed out by getInstance.
	 */
	static BookmarkListActivity mActivity;
	static BookmarkListActivity getInstance() { return mActivity; }	
//	========= On Create =============
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		setContentView(R.layout.bookmarklist);
		Comm.loadDictHistory(this);		
		// For each movie, every bookmark is scanned; the first match creates that movie's group
		// and child list, and later matches append to the last list, which is that movie's own.
		// Movies A and B with bookmarks on B at 10 s and 40 s give movieGroup [B] and children
		// [[10 s, 40 s]]; movies with no bookmark get no group.
		for(int i = 0; i < Comm.moviesList.size(); ++i){
			MovieInfo item = Comm.moviesList.get(i);
			boolean first = true;
			for(int j = 0; j < Comm.bookmarksList.size(); ++j){
				BookmarkItem bookmark = Comm.bookmarksList.get(j);
				// Paths are compared ignoring case, and bookmarks keep their order from
				// Comm.bookmarksList.
				if(item.data.equalsIgnoreCase(bookmark.movie_file)){
					if(first){
						movieGroup.add(item);
						ArrayList y = new ArrayList();
						children.add(y);
						first = false;
					}
					children.get(children.size() - 1).add(bookmark);//set bookmark to arraylist
				}
			}
		}
		// Hides the list entirely when no movie has a bookmark.
		if(children.size() == 0)
        	getExpandableListView().setVisibility(View.GONE);
		
        // Kept so getGroupView can strip the storage root from the folder it shows.
        SDCARD_DIR = Environment.getExternalStorageDirectory().getPath();
        
        mAdapter = new MyExpandableListAdapter();
        setListAdapter(mAdapter);
        registerForContextMenu(getExpandableListView());
        // The task does nothing in the background; its onPostExecute refreshes the adapter once
        // afterwards.
        new VideoImageTask().execute();
	}
	
	@Override
	public void onBackPressed() {
		// Opened with the FROM_PLAY extra set to 1, back behaves normally; otherwise it switches
		// the tab host to its first tab when one exists.
		Intent activityIntent = getIntent();
		if(activityIntent != null && activityIntent.getIntExtra("FROM_PLAY", 0) == 1)
			super.onBackPressed();
		else if(TabRoot.tabHost != null)
			TabRoot.tabHost.setCurrentTab(0);
		else
			super.onBackPressed();
	}
	//clicking item 
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,    		
            int childPosition, long id) {    
    	// Clears earlier playback data before filling in the chosen movie, with listPos -1 and the
    	// bookmark's millisecond mark as the start position.
    	Comm.clearMoviePlayData();
    	MovieInfo movieInfo = movieGroup.get(groupPosition);    	
    	Comm.videoPath = movieInfo.data;
    	Comm.title = movieInfo.title;
    	Comm.media_type = "";//it's movie
    	Comm.duration = movieInfo.duration;
    	Comm.listPos = -1;
    	ArrayList<BookmarkItem> bl = children.get(groupPosition);
    	BookmarkItem bookmark = bl.get(childPosition);
    	Comm.lastVideoPos = (int)bookmark.mark_point;
    	
        // The START_LAND preference, false by default, chooses the landscape player over the
        // normal one.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        Intent intent;
        if(pref.getBoolean("START_LAND", false))
        	intent = new Intent(this, MoviePlayLandscapeActivity.class);
        else
        	intent = new Intent(this, MoviePlayActivity.class);
    	startActivity(intent);    	
        return true;
    }
	
	//create context
	@Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {				
		// The same single item is offered for groups and children; onContextItemSelected decides
		// what it deletes.
		menu.setHeaderTitle(R.string.want_to_delete);
		menu.add(0, 0, 0, R.string.delete_bookmark);
	}
	//after context created
	@Override public boolean onContextItemSelected(MenuItem item) {
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item.getMenuInfo();
		int	type = ExpandableListView.getPackedPositionType(info.packedPosition);
		
		// A child entry deletes just that bookmark from the local list, then Comm reloads its
		// bookmark data before the redraw.
		if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
		    
			ArrayList<BookmarkItem> s = children.get(groupPos);
			BookmarkItem bookmark = s.remove(childPos);
			
			Comm.deleteBookmark(bookmark);
			Comm.loadBookmark(this);
			((MyExpandableListAdapter)mAdapter).notifyDataSetChanged();
			return true;
	    }
		else if(type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);			
			MovieInfo	movie = movieGroup.remove(groupPos);
			Comm.deleteBookmarkGroup(movie.data);
			children.remove(groupPos);
			
			Comm.loadBookmark(this);
			((MyExpandableListAdapter)mAdapter).notifyDataSetChanged();
			return true;
	    }
	    // Any other position type returns false so the event is not consumed.
	    return false;
	}

	public class MyExpandableListAdapter extends BaseExpandableListAdapter {
    	public MyExpandableListAdapter(){}

    	public Object getChild(int groupPosition, int childPosition) {
    		return children.get(groupPosition).get(childPosition);
    	}
    	
    	@Override
    	public void notifyDataSetChanged() {
    		super.notifyDataSetChanged();
    	}

    	public long getChildId(int groupPosition, int childPosition) {
    		// Child and group ids are plain positions, matching hasStableIds returning false.
    		return childPosition;
    	}

    	public int getChildrenCount(int groupPosition) {
    		return children.get(groupPosition).size();
    	}

    	/**
    	 * Builds a bare row 64 pixels high, vertically centred and left aligned, with 36 pixels of
    	 * left padding.
    	 */
    	public TextView getGenericView() {
            // Layout parameters for the ExpandableListView
    		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
    				ViewGroup.LayoutParams.FILL_PARENT, 64);

    		TextView textView = new TextView(BookmarkListActivity.this);
    		textView.setLayoutParams(lp);
    		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
    		textView.setPadding(36, 0, 0, 0);
    		return textView;
    	}
    	
    	class MovieListViewHolder {
    		ImageView img;
    		TextView   tvTitle;
    		TextView   tvSize;
    		TextView   filePath;
    		TextView   cur_pos;
		}

    	/**
    	 * Child rows cache no holder; the time text is the millisecond mark divided by 1000 and
    	 * formatted by getDuration.
    	 */
    	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    		LayoutInflater layoutInflater = LayoutInflater.from(BookmarkListActivity.this.getBaseContext());
    		BookmarkItem bookmark = (BookmarkItem) children.get(groupPosition).get(childPosition);
    		if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_bookmark, null);
                
            }
            TextView time = (TextView) convertView.findViewById(R.id.time);
            TextView example = (TextView) convertView.findViewById(R.id.example);
            time.setText(Comm.getDuration((int)bookmark.mark_point / 1000));            
            example.setText(bookmark.example);            
            return convertView;
    	}

    	public Object getGroup(int groupPosition) {
    		return movieGroup.get(groupPosition);
    	}

    	public int getGroupCount() {
    		return movieGroup.size();
    	}

    	public long getGroupId(int groupPosition) {
    		return groupPosition;
    	}

    	@Override
    	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    		LayoutInflater layoutInflater = LayoutInflater.from(BookmarkListActivity.this.getBaseContext());
    		MovieInfo item = (MovieInfo)getGroup(groupPosition);
    		MovieListViewHolder holder;
    		
    		// A new row gets a holder stored in its tag; a recycled row reuses that holder and
    		// skips the lookups.
    		if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_movielist_bookmark, null);
                holder = new MovieListViewHolder();
                holder.img        = (ImageView) convertView.findViewById(R.id.image);
                holder.tvTitle   = (TextView)   convertView.findViewById(R.id.title);
                holder.filePath = (TextView)   convertView.findViewById(R.id.filepath);
                holder.tvSize    = (TextView)   convertView.findViewById(R.id.size);
                holder.cur_pos = (TextView) convertView.findViewById(R.id.cur_pos);
                convertView.setTag(holder);
            } else {
                holder = (MovieListViewHolder) convertView.getTag();
            }
    		holder.tvTitle.setText(item.displayName);
    		// Shows the folder only: the path up to and including its last slash, with the storage
    		// root removed, so /root/Movies/a.mp4 under root /root shows /Movies/.
    		holder.filePath.setText(item.data.substring(0,item.data.lastIndexOf("/") + 1).replace(SDCARD_DIR, ""));
    		
    		// The thumbnail is loaded through ThumbNailMaker, given the movie id, the target view
    		// and the file path.
    		ThumbNailMaker.getInstance(getApplication()).loadBitmap(item.id, holder.img, item.data);
    		return convertView;
    	}

    	public boolean hasStableIds() {
    		return false;
    	}

    	public boolean isChildSelectable(int groupPosition, int childPosition) {
    		return true;
    	}
    }
	
	class VideoImageTask extends AsyncTask<Integer, Integer, Long> {
	    @Override
	    protected void onProgressUpdate(Integer... values) {
	        super.onProgressUpdate(values);
	    }

	    @Override
	    protected void onPostExecute(Long result) {
     		((MyExpandableListAdapter)mAdapter).notifyDataSetChanged();
	        super.onPostExecute(result);
	    }

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }

		@Override
		protected Long doInBackground(Integer... params) {
	        return null;
		}
	}
	//======== Option Menu =========
    public boolean onMenuItemClick(MenuItem menuItem) {
    	// The export item creates a MePlayer_Movie folder on external storage if needed, sorts the
    	// shared list with mode 0, and writes one line per bookmark: file name, tab, time, tab,
    	// then the note with line breaks replaced by two spaces, ending in CRLF.
    	switch (menuItem.getItemId()) {
		case R.id.saveBookmark:
			String dir = Environment.getExternalStorageDirectory() + "/MePlayer_Movie";
			File f = new File(dir);
			if(!f.exists())
				f.mkdir();
			
			long curTime = System.currentTimeMillis();
			// The underscore plus year, month and day digits make one file per day, so FileWriter
			// replaces an export made earlier the same day.
			String dateStr = new SimpleDateFormat("_yyyyMMdd").format(curTime);
			String str;
			String fileName = dir + "/bookmarks"+ dateStr +".txt";
			Comm.sortBookmarkList(0);
			// try-with-resources closes the writer; on IOException the toast text becomes ERROR
			// instead of the saved path.
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileName))) {
				for(int i = 0; i < Comm.bookmarksList.size(); ++i){
					BookmarkItem item = Comm.bookmarksList.get(i);
					str = item.movie_file.substring(item.movie_file.lastIndexOf("/") + 1)
							+ "\t"
							+ Comm.getDuration((int)item.mark_point / 1000 )
							+ "\t"
							+ item.example.replace("\n", "  ")
							+ "\r\n";
					writer.write(str);
				}
				str = "Saved /MePlayer_Movie/bookmarks" + dateStr + ".txt";
			}catch(IOException e){
				Log.d("ME","File Save Error:" + e.getMessage());
				e.printStackTrace();
				str = "ERROR";
			}
			Toast.makeText(BookmarkListActivity.this, str, Toast.LENGTH_LONG).show();
			break;
		}
		// Returns false in every case, including after a save.
		return false;
    }
	
}
