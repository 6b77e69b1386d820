/*
 * Lists every video the media store reports, sorts it by a saved preference, and returns a
 * launcher shortcut for the video the user taps. onCreate queries the store and copies the rows
 * into the static moviesList. It then closes the cursor, sorts the list and binds it to
 * MovieListAdapter2. VideoImageTask then tags each entry with a subtitle kind off the UI thread
 * and refreshes the adapter. A tap builds the shortcut as the activity result and finishes, so the
 * result goes to whichever caller started this activity for a result.
 */
package com.galdabex.meplayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class MovieListActivityforShortcut extends GaldaBexBaseActivity {

	final private static int FILE_OPTION_DLG = 1;
	final private static int FILE_DELETE_ALERT = 2;
	final private static int FILE_INFO_DLG = 3;
	final private static int SORT_OPTION_DLG = 11;

	/**
	 * Static, so it outlives any one activity instance; onCreate empties and refills it each time,
	 * and the adapter and the background task both read it.
	 */
	static ArrayList<MovieInfo> moviesList = new ArrayList<MovieInfo>();
	Cursor movieCursor;
	
	int mPosition = -1;
	/**
	 * Path of the last played file, read from LAST_PLAYED; the row whose path equals it gets a
	 * yellow title.
	 */
	String lastPlayed;
	/**
	 * From SORT_ORDER: 0 title A–Z, 1 title Z–A, 2 folder A–Z, 3 folder Z–A; any other value sorts
	 * like 0.
	 */
	int sort_order=0;
	SharedPreferences pref;
	MovieListAdapter2 adapter;

	Handler mHandler = new Handler();
	
	static String SDCARD_DIR; 
	static Bitmap noVideoFrame;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Removed from the folder path each row displays.
		SDCARD_DIR = Environment.getExternalStorageDirectory().getPath();
		pref = getSharedPreferences("MOVIE_ENGLISH", MODE_PRIVATE);
		lastPlayed = pref.getString("LAST_PLAYED", "");
		sort_order = pref.getInt("SORT_ORDER",0);
		
		noVideoFrame = BitmapFactory.decodeResource(getResources(), R.drawable.img_moviephoto_none);
		
		setContentView(R.layout.movielist);

		Toast.makeText(this, getString(R.string.selectamovie), Toast.LENGTH_LONG).show();
		

		ListView list = (ListView) findViewById(R.id.list);

		// Rows arrive ordered by title, but sortMovieList re-sorts them by sort_order afterwards.
		movieCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
				new String[] {
				MediaStore.Video.Media._ID,
				MediaStore.Video.Media.TITLE,
				MediaStore.Video.Media.DATA,
				MediaStore.Video.Media.DATE_ADDED,
				MediaStore.Video.Media.DISPLAY_NAME,
				MediaStore.Video.Media.SIZE,
				MediaStore.Video.Media.DURATION,
				MediaStore.Video.Media.MIME_TYPE,
			}, 
			null, 
			null, 
			MediaStore.Video.Media.TITLE+" ASC"
		);

		// A null cursor shows the empty message and returns before any adapter or click handler is
		// set up.
		if(movieCursor==null) {
			((TextView)findViewById(R.id.text_nomedia)).setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
			return;
		}

		// An empty result shows the message too but carries on, so an empty adapter is still
		// attached.
		if(movieCursor.getCount()==0) {
			((TextView)findViewById(R.id.text_nomedia)).setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		}
		
		movieCursor.moveToFirst();

		// Cleared first so rows from an earlier onCreate aren't added a second time to the static
		// list.
		if(moviesList.size()>0)
			moviesList.clear();

		// The count check keeps the do-while from reading a row when moveToFirst found none.
		if(moviesList.size()==0 && movieCursor.getCount()>0) {
			do {
				MovieInfo mi = new MovieInfo(
						movieCursor.getInt( movieCursor.getColumnIndex(MediaStore.Video.Media._ID) ),
						movieCursor.getString( movieCursor.getColumnIndex(MediaStore.Video.Media.TITLE) ),
						movieCursor.getString( movieCursor.getColumnIndex(MediaStore.Video.Media.DATA) ),
						movieCursor.getString( movieCursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME) ),
						movieCursor.getInt( movieCursor.getColumnIndex(MediaStore.Video.Media.DURATION) )
				);

				moviesList.add(mi);

			} while (movieCursor.moveToNext());
			
			
		}
		
		// Every needed column has been copied into MovieInfo objects, so the cursor can be closed
		// before the list is shown.
		movieCursor.close();

		sortMovieList();

		adapter = new MovieListAdapter2(this, moviesList);

		list.setAdapter( adapter );
		
		// Started only after the adapter exists, because its onPostExecute calls
		// adapter.notifyDataSetChanged.
		new VideoImageTask().execute();

		list.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
					// pos indexes moviesList directly; this matches the rows because the adapter
					// wraps this same list.
					MovieInfo mi = moviesList.get(pos);
					
		            // The shortcut opens MovieListActivity with the video's path in EXTRA_KEY and
		            // shows the video's title; setResult then finish hands it to the caller.
		            Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		        
		            shortcutIntent.setClassName(MovieListActivityforShortcut.this, "com.galdabex.meplayer.MovieListActivity");
		            shortcutIntent.putExtra("EXTRA_KEY",mi.data);

		            final Intent intent = new Intent();
		            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mi.title);
		            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(MovieListActivityforShortcut.this, R.drawable.icon_list));

		           
		            setResult(RESULT_OK, intent);
		            finish();										
								
				}
			}
		);

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Starts from noVideoFrame and keeps it when getThumbnail throws a NullPointerException or
	 * IllegalArgumentException; otherwise returns whatever getThumbnail returns.
	 */
	private Bitmap getVideoFrameNew(int id) {
		Bitmap bitmap = noVideoFrame;
		try {
			bitmap = MediaStore.Video.Thumbnails.getThumbnail(
				getContentResolver(), 
			    id, 
			    MediaStore.Video.Thumbnails.MICRO_KIND, 
			    null
			);
		} catch(NullPointerException e) {
		} catch(java.lang.IllegalArgumentException e) {
		}
		return bitmap;
	}

	/**
	 * Case-insensitive title order, used as the first pass before a folder sort.
	 */
	class MyComparatorFirst implements Comparator<MovieInfo> {
		 
		@Override
		public int compare(MovieInfo lhs, MovieInfo rhs) {			
				return lhs.title.compareToIgnoreCase(rhs.title);
			}
	}
	
	/**
	 * Reads sort_order on every compare. Folder modes compare the text before the last slash, e.g.
	 * "/sdcard/Movies/a.mp4" gives "/sdcard/Movies", so files in one folder compare equal.
	 */
	class MyComparator implements Comparator<MovieInfo> {
		 
		@Override
		public int compare(MovieInfo lhs, MovieInfo rhs) {			
			if(sort_order==0)
				return lhs.title.compareToIgnoreCase(rhs.title);
			else if(sort_order==1)
				return rhs.title.compareToIgnoreCase(lhs.title);
			else if(sort_order==2)
				return lhs.data.substring(0, lhs.data.lastIndexOf("/")).compareToIgnoreCase(rhs.data.substring(0, rhs.data.lastIndexOf("/")));
			else if(sort_order==3)
				return rhs.data.substring(0, rhs.data.lastIndexOf("/")).compareToIgnoreCase(lhs.data.substring(0, lhs.data.lastIndexOf("/")));
			else
				return lhs.title.compareToIgnoreCase(rhs.title);
		}
	}

	/**
	 * Sorts an array copy and refills the same list object, so the adapter that wraps it sees the
	 * new order without being replaced.
	 */
	private void sortMovieList() {
		int len = moviesList.size();

		MovieInfo data[] = new MovieInfo[len];

		moviesList.toArray(data);
		
		// folder sorts are stable, so pre-sort by title to order files within a folder
		if(sort_order>=2) 
			Arrays.sort(data, new MyComparatorFirst());
		
		Arrays.sort(data, new MyComparator());

		moviesList.clear();

		for(int i=0; i<len; i++){
			moviesList.add(data[i]);
		}
	}
	
	/**
	 * Builds a result shortcut that reopens this same activity with EXTRA_KEY "RESUME_PLAY",
	 * labelled with the meresume string; unlike the item click, it does not call finish.
	 */
	private void setupShortcut() {

            Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
            
            shortcutIntent.setClassName(this, getClass().getName());
            shortcutIntent.putExtra("EXTRA_KEY","RESUME_PLAY");

            final Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.meresume));
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.icon_list));

           
            setResult(RESULT_OK, intent);

	}
	  

	/**
	 * Builds rows from item_movielist and keeps a MovieListViewHolder in each row's tag, so reused
	 * rows skip the findViewById lookups.
	 */
	class MovieListAdapter2 extends ArrayAdapter<MovieInfo> {

		public MovieListAdapter2(Context context, ArrayList<MovieInfo> movieInfo) {
			super(context, 0, movieInfo);
		}

		class MovieListViewHolder {
			ImageView img;
			TextView tvTitle, tvSize, filePath, cur_pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = LayoutInflater.from(getContext());
			MovieListViewHolder holder; // view lookup cache stored in tag

			final MovieInfo movie = getItem(position);

			// Check if an existing view is being reused, otherwise inflate the view
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_movielist, null);
				holder = new MovieListViewHolder();
				holder.img = (ImageView)convertView.findViewById(R.id.image);
				holder.tvTitle = (TextView)convertView.findViewById(R.id.title);
				holder.filePath = (TextView)convertView.findViewById(R.id.filepath);
				holder.tvSize = (TextView)convertView.findViewById(R.id.size);
				holder.cur_pos = (TextView)convertView.findViewById(R.id.cur_pos);
				convertView.setTag(holder);
			} else {
				holder = (MovieListViewHolder) convertView.getTag();
			}

			// Alternating row shades: even positions 0xFF3B3B3B, odd positions 0xFF262626.
			if(position%2==0)
				convertView.setBackgroundColor(0xFF3B3B3B);
			else 
				convertView.setBackgroundColor(0xFF262626);

			holder.tvTitle.setText(movie.displayName);
			// Keeps the folder part with its trailing slash and strips the storage root, e.g.
			// "/storage/emulated/0/Movies/a.mp4" with root "/storage/emulated/0" shows "/Movies/".
			String filePath = movie.data.substring(0, movie.data.lastIndexOf("/")+1);
			filePath = filePath.replace(SDCARD_DIR, "");
			holder.filePath.setText(filePath);
			// Durations are milliseconds; Comm.getDuration receives whole seconds.
			holder.tvSize.setText(Comm.getDuration(movie.duration/1000));

			ThumbNailMaker.getInstance(getContext()).loadBitmap(movie.id, holder.img, movie.data);	

			// Saved playback position in milliseconds, stored in the same preferences under the
			// file's path; 0 when none is stored.
			int pos2 = pref.getInt(movie.data, 0);

			// Two seconds or less counts as unwatched, e.g. 1500 shows "00:00" while 65000 shows
			// Comm.getDuration(65).
			if(pos2>2000) {
				holder.cur_pos.setText(Comm.getDuration(pos2/1000));
			}else{
				holder.cur_pos.setText("00:00");
			}


			if(movie.data.equals(lastPlayed)) {
				holder.tvTitle.setTextColor(Color.YELLOW);
			}else {
				holder.tvTitle.setTextColor(Color.WHITE);
			}
			
			ProgressBar pb  = (ProgressBar)convertView.findViewById(R.id.progress);
			// Percent watched, e.g. 45000 ms of a 90000 ms video gives 50. The guard avoids
			// dividing by zero; a video without a duration shows none.
			if(movie.duration>0) {
				pb.setProgress((pos2*100)/movie.duration);
			}else pb.setProgress(0);

			return convertView;
		}
	}


	/**
	 * Fills in each movie's subtitleType on a background thread while the list reads the same
	 * objects on the UI thread. It walks a copy of the list made with the task, so a new onCreate
	 * can clear and refill the list meanwhile.
	 */
	class VideoImageTask extends AsyncTask<Integer, Integer, Long> {
		/**
		 * The copy is taken when the task is constructed, on the UI thread in onCreate, after
		 * sorting.
		 */
		ArrayList<MovieInfo> movies = new ArrayList<MovieInfo>(moviesList);


		@Override
		protected Long doInBackground(Integer... params) {
			for(int i=0; i<movies.size(); i++) {
				MovieInfo mi = movies.get(i);
				mi.subtitleType = getSubtitleType(mi.data);

			}

			return null;
		}

		/**
		 * Looks for a file with the same base name, built by Comm.withExtension, trying .smi,
		 * .srt, .ted, then .html. The first one that exists decides the kind, and .html yields
		 * "ted". If none exists or an exception is thrown, the result is "".
		 */
		private String getSubtitleType(String data) {
			try {
				String smiFilePath = Comm.withExtension(data, ".smi");
				File file = new File(smiFilePath);
				if(file.exists()) return "smi";
				
				String srtFilePath = Comm.withExtension(data, ".srt");
				file = new File(srtFilePath);
				if(file.exists()) return "srt";

				String tedFilePath = Comm.withExtension(data, ".ted");
				file = new File(tedFilePath);
				if(file.exists()) return "ted";

				String htmlFilePath = Comm.withExtension(data, ".html");
				file = new File(htmlFilePath);
				if(file.exists()) return "ted";
			} catch (Exception e) {
			}
			return "";
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(Long result) {
			// Runs on the UI thread once every entry is tagged, so visible rows are redrawn with
			// the new values.
			adapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	
	 
};
