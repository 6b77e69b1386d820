/*
 * Shows a list of video files, either those in one remembered folder or all except folders marked
 * unchecked, and starts playback, audio-only playback, deletion or study-history reset from it.
 * onCreate first handles launcher requests: it answers a create-shortcut request, or jumps
 * straight to a player when an EXTRA_KEY extra arrives and a last-played path exists. Otherwise it
 * builds the shown list from the shared catalogue in Comm, sorts it, binds it to MovieListAdapter2
 * and starts VideoImageTask to detect subtitle files. The list object, mPosition and sort_order
 * are shared state. Long-press sets mPosition before any file dialog reads it, and each sort
 * rearranges the one list the adapter holds.
 */
package com.galdabex.meplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class MovieListActivity extends GaldaBexBaseActivity {
	/**
	 * Set in onCreate and handed out by getInstance; stays null until the first onCreate runs.
	 */
	static MovieListActivity mActivity = null;
	static ArrayList<MovieInfo> moviesList;
	
	final private static int FILE_OPTION_DLG = 1;
	final private static int FILE_DELETE_ALERT = 2;
	final private static int FILE_INFO_DLG = 3;
	private static final int RESET_STUDY_HISTORY_ALERT = 4;
	public static final int SORT_OPTION_DLG = 11;

	MovieListAdapter2 adapter2;
	/**
	 * Row index chosen by the last long-press, -1 before any; the file dialogs and their buttons
	 * all read moviesList at this index.
	 */
	int mPosition = -1;
	/**
	 * Path of the video opened last, loaded from LAST_PLAYED and updated on each row click; rows
	 * matching it are highlighted.
	 */
	static String lastPlayed;
	/**
	 * Sort mode 0 to 3 as listed in the sort dialog, persisted under SORT_ORDER; any other value
	 * sorts by name ascending.
	 */
	int sort_order = 0;
	/**
	 * Label shown above the list: the last folder's final path segment, or the "all videos" string
	 * when empty.
	 */
	public static String fldName = "";
	SharedPreferences pref2;
	Cursor c;
	static String SDCARD_DIR;
	Handler mHandler = new Handler();
	BroadcastReceiver killReceiver;
	static MovieListActivity getInstance() {
		return mActivity;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Comm.openDatabase(this);
		
		mActivity = this;

		Intent intent = getIntent();
		String action = intent.getAction();
		// A launcher create-shortcut request only needs a result intent, so the activity finishes
		// before registering the receiver, leaving killReceiver null.
		if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			setupShortcut();
			finish();
			return;
		}
		
		IntentFilter filter;
		// The receiver finishes this activity whenever a "kill" broadcast arrives, until onDestroy.
		filter = new IntentFilter("kill");
		registerReceiver(killReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!intent.getAction().equals("kill")) {
					return;
				}
				MovieListActivity.this.finish();
			}
		}, filter);		
		
		SDCARD_DIR = Environment.getExternalStorageDirectory().getPath() ;
		pref2 = getSharedPreferences("MOVIE_ENGLISH", MODE_PRIVATE);
		lastPlayed = pref2.getString("LAST_PLAYED", "");
		sort_order = pref2.getInt("SORT_ORDER", 0);
		
		String action2 = intent.getStringExtra("EXTRA_KEY");
		// With an EXTRA_KEY extra the list is skipped and a player opens; if nothing was played
		// yet, the extra is ignored and the list loads normally.
		if (action2 != null) { 
			if (lastPlayed.length() > 0) { 
				Intent i = null;
				if( PreferenceManager.getDefaultSharedPreferences(this).getBoolean("START_LAND", false))
					i = new Intent(this, MoviePlayLandscapeActivity.class);
				else
					i = new Intent(this, MoviePlayActivity.class);

				// RESUME_PLAY reopens the last played path; any other extra value is itself parsed
				// as the video URI.
				if (action2.equals("RESUME_PLAY"))i.setDataAndType(Uri.parse(lastPlayed), "video/*");
				else i.setDataAndType(Uri.parse(action2), "video/*");
				startActivity(i);
				finish();
				return;
			}
		}
		
		setContentView(R.layout.movielist);
		ListView list = (ListView)findViewById(R.id.list);
		list.setFastScrollEnabled(true);
		
		// The catalogue is loaded only once; moviesList is assigned here only in that case,
		// otherwise it keeps its earlier static value.
		if(Comm.moviesList.size() == 0) {
			Comm.loadMoviesList(this);
			moviesList = Comm.moviesList;
		}
		// The filtered list is built into Comm.showList unless moviesList already is that list, so
		// a recreated activity reuses it.
		if(moviesList != Comm.showList) {
			String lastFldPath = PreferenceManager.getDefaultSharedPreferences(
					getBaseContext()).getString("LAST_SHOW_FLD", "");
			if (lastFldPath.length() > 0) {
				for (int k = 0; k < Comm.moviesList.size(); k++) {
					MovieInfo file = Comm.moviesList.get(k);
					try {
						// The folder is everything before the last slash, e.g.
						// "/sdcard/Movies/a.mp4" gives "/sdcard/Movies"; a path without a slash
						// throws and the file is skipped.
						String fldPath = file.data.substring(0, file.data
								.lastIndexOf("/"));
						if (fldPath.equals(lastFldPath))
							Comm.showList.add(file);
					} catch (Exception ex) {
					}
				}
				// For "/sdcard/Movies" the last slash is at 7, so the label starts at 8 and reads
				// "Movies"; with no slash, -1 becomes 0 and the whole path is used.
				int index = lastFldPath.lastIndexOf("/");
				index++;
				if (index >= 0)
					fldName = lastFldPath.substring(index);
			} else {
				// UNCHECKED_FLD holds folder paths separated by semicolons; wrapping the folder in
				// semicolons matches whole entries only, so ";/sdcard/A;" is not found inside
				// ";/sdcard/AB;".
				String unchecked_flds = pref2
						.getString("UNCHECKED_FLD", "");
				for (int k = 0; k < Comm.moviesList.size(); k++) {
					MovieInfo file = Comm.moviesList.get(k);
					try {
						String fldPath = ";"
								+ file.data.substring(0, file.data
										.lastIndexOf("/")) + ";";
						if (!unchecked_flds.contains(fldPath))
							Comm.showList.add(file);
					} catch (Exception ex) {
						// Unlike the folder branch above, a file whose folder cannot be cut out is
						// kept here.
						Comm.showList.add(file);
					}
				}
			}
			moviesList = Comm.showList;
		}
		if(moviesList.size() == 0) {
			((TextView)findViewById(R.id.text_nomedia)).setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		}
		
		// Sorting happens before the adapter is created, so the first drawing already follows the
		// saved order.
		sortMovieList();
		adapter2 = new MovieListAdapter2(this, moviesList);
		list.setAdapter(adapter2);
		
		// Runs once per onCreate; it sets subtitleType on the same MovieInfo objects the adapter
		// shows.
		VideoImageTask vit = new VideoImageTask();
		vit.execute();
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row click loads the chosen file into Comm's shared playback fields, which the
				// player activities read; the file option dialog reuses this listener.
				Comm.clearMoviePlayData();
				MovieInfo fileInfo = moviesList.get(position);
				Comm.listPos = position;
				Comm.videoPath = fileInfo.data;
				Comm.title = fileInfo.title;
				Comm.media_type = "";
				Comm.duration = fileInfo.duration;
				Comm.lastVideoPos = 0;				
				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(MovieListActivity.this);
				MovieListActivity.lastPlayed = Comm.videoPath;
				Intent intent;
				// START_LAND forces the landscape player; otherwise the current window shape
				// chooses, portrait player only when the decor view is taller than wide.
				if (pref.getBoolean("START_LAND", false))
					intent = new Intent(MovieListActivity.this, MoviePlayLandscapeActivity.class);
				else if(MovieListActivity.this.getWindow().getDecorView().getHeight() > MovieListActivity.this.getWindow().getDecorView().getWidth())
					intent = new Intent(MovieListActivity.this, MoviePlayActivity.class);
				else
					intent = new Intent(MovieListActivity.this, MoviePlayLandscapeActivity.class);
				startActivity(intent);
			}
		});
		
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				MovieListActivity.this.mPosition = position;
				Comm.listPos = position;
				MovieListActivity.this.showDialog(FILE_OPTION_DLG);
				return true;
			}
		});
		
		findViewById(R.id.showFld).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// With more than one activity in the tab group's history, the folder list is
				// already underneath, so going back returns to it; otherwise a folder list is
				// started inside the group and its view swapped in.
				if (TabGroupOne.group.history.size() > 1) {
					TabGroupOne.group.back();
				} else {
					Intent intent = new Intent(getBaseContext(), FolderListActivity.class);
					View view = TabGroupOne.group.getLocalActivityManager().startActivity(
									"FolderListActivity",
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
					TabGroupOne.group.replaceView(view);
				}
			}
		});
		
		if(fldName.length() == 0)
			fldName = getResources().getString(R.string.all_videos);
		((TextView)(findViewById(R.id.fldName))).setText(fldName);
		((TextView)(findViewById(R.id.fldName))).setSelected( true );
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		long lastEventUpdateTime = pref.getLong("lastEventUpdateTime", 0);
		long curTime = System.currentTimeMillis();
		// Twelve hours in milliseconds, 43,200,000; only when more time than that has passed since
		// the stored timestamp is it refreshed and the study-time sum logged.
		final long NOTI_TIME = 12 * 3600 * 1000;
		if(curTime - lastEventUpdateTime > NOTI_TIME) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putLong("lastEventUpdateTime", curTime);
			editor.commit();
			DLog.d("totalStudyTime=" + Comm.getStudyTimeSum());
			MePlayerApp me = (MePlayerApp)getApplication();
		}
	}
	
	protected void onResume() {
		// Redrawing on return picks up saved positions, study times, subtitle types and the
		// last-played highlight that changed while away; the null check covers the early-return
		// paths.
		if( adapter2 != null ) 
			adapter2.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Null when onCreate returned before registering, as in the shortcut case.
		if( killReceiver != null )
			unregisterReceiver(killReceiver);
		super.onDestroy();
	}
	
    /**
     * Returns true only for the three handled menu ids, so other items stay unhandled.
     */
    public boolean onMenuItemClick(MenuItem item) {
    	switch(item.getItemId()){
    	case R.id.sort:
    		this.showDialog(SORT_OPTION_DLG);
    		return true;
    	case R.id.config:
        	startActivity(new Intent(this, ConfigActivity.class));
        	return true;
    	case R.id.dictionary:
    		startActivity(new Intent(this, DictHistoryActivity.class));
    		return true;
    	}
    	return false;
    }
	/**
	 * Sorts in place through an array and refills the same list, because the adapter holds this
	 * list object and must see the new order.
	 */
	private void sortMovieList() {
		MovieInfo[] list = new MovieInfo[moviesList.size()];
		moviesList.toArray(list);
		// Arrays.sort on objects is stable, so for the folder orders a name sort first leaves
		// files inside each folder alphabetical, e.g. "/v/b.mp4" stays before "/v/c.mp4".
		if(sort_order >= 2)
			Arrays.sort(list, new MyComparatorFirst());
		Arrays.sort(list, new MyComparator());
		moviesList.clear();
		for(MovieInfo tmp : list) {
			moviesList.add(tmp);
		}
	}
	class MyComparatorFirst implements Comparator<MovieInfo> {
		public int compare(MovieInfo item1, MovieInfo item2) {
				return item1.displayName.compareToIgnoreCase(item2.displayName);
		}
	}
	
	class MyComparator implements Comparator<MovieInfo> {
		public int compare(MovieInfo object1, MovieInfo object2) {
			String displayName1;
			String displayName2;
			// Any exception, such as a null name or a path without a slash, makes the two items
			// compare as equal.
			try{				
				if(sort_order == 0) {
					return object1.displayName.compareToIgnoreCase(object2.displayName);
				} else if(sort_order == 1) {
					return object2.displayName.compareToIgnoreCase(object1.displayName);
				} else if(sort_order == 2) {
					displayName1 = object1.data.substring(0, object1.data.lastIndexOf("/"));
					displayName2 = object2.data.substring(0, object2.data.lastIndexOf("/"));					
					return displayName1.compareToIgnoreCase(displayName2);
				} else if(sort_order == 3) {
					displayName1 = object1.data.substring(0, object1.data.lastIndexOf("/"));
					displayName2 = object2.data.substring(0, object2.data.lastIndexOf("/"));					
					return displayName2.compareToIgnoreCase(displayName1);
				} else
					return object1.displayName.compareToIgnoreCase(object2.displayName);
			}
			catch( Exception ex ) {
				return 0;
			}
		}
	};
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The delete, info and reset dialogs show the selected file's name, baked in when the
		// dialog is created. Removing them forces a fresh build for the next selection, at the
		// cost of this instance.
		if(id == FILE_DELETE_ALERT)  {
			removeDialog(FILE_DELETE_ALERT);
		}
		else if(id == FILE_INFO_DLG) {
			removeDialog(FILE_INFO_DLG);
		}
		else if(id == RESET_STUDY_HISTORY_ALERT) {
			removeDialog(RESET_STUDY_HISTORY_ALERT);
		}
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case SORT_OPTION_DLG:
			// Dialogs are built on getParent(), the activity hosting this one in the tab group;
			// the checked item starts at the current sort_order.
			return new AlertDialog.Builder(getParent())
			.setTitle(R.string.menu_sort)
			.setSingleChoiceItems(R.array.sel_sort_order, sort_order, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							sort_order = whichButton;
							SharedPreferences.Editor editor = pref2.edit();
							editor.putInt("SORT_ORDER", sort_order);
							editor.commit();
							
							sortMovieList();
							adapter2.notifyDataSetChanged();
							dialog.dismiss();
						}
					}
			)
			.setNegativeButton(android.R.string.cancel, null)
			.create();
		case FILE_OPTION_DLG:
			return new AlertDialog.Builder(getParent())  
            .setTitle(R.string.select_file_options)  
            .setItems(R.array.sel_file_options, 
            		new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int whichButton) {
            				dialog.dismiss();
            				if (whichButton == 0) {
								ListView list = (ListView)MovieListActivity.this.findViewById(R.id.list);
								// Only the position matters to the click listener, so a null view
								// and id 0 are passed.
								list.getOnItemClickListener().onItemClick(list, null, mPosition, 0);
							} 
            				else if (whichButton == 1) {
            					// If another file is playing as audio, its position is saved under
            					// its path before stopping; choosing the file already playing does
            					// nothing.
            					if(Comm.mp != null && Comm.mp.isPlaying()) {
	    	            			if(Comm.mp3Path.equals(moviesList.get(mPosition).data))
	    	            				return;
	    	            			
	    	            			SharedPreferences pref2 = getSharedPreferences("MOVIE_ENGLISH", MODE_PRIVATE);
	    	    					SharedPreferences.Editor editor = pref2.edit();
	    	    					editor.putInt(Comm.mp3Path, Comm.mp.getCurrentPosition());
	    	    					editor.commit();
	    	    					
	    	            			Comm.mp.stop();
	    	            			Comm.mp.release();
	    	            		}
            					// Clearing the player, its notification and the service ensures
            					// that Mp3Service starts fresh for the new path set just below.
            					Comm.mp = null;
                				Comm.mp3Path = "";
                				NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                				nm.cancel(Comm.ID_NOTI_PLAYMP3);
                				Intent manageCallServiceIntent = new Intent(MovieListActivity.this, Mp3Service.class);
                				stopService(manageCallServiceIntent);
                				
                				Comm.mp3Path = moviesList.get(mPosition).data;
                				Comm.lastVideoPos = 0;
                				Comm.title = moviesList.get(mPosition).title;
                				
        						boolean isContinue = PreferenceManager.getDefaultSharedPreferences(
        								MovieListActivity.this).getBoolean("PLAY_CONTINUE", true);
        						SharedPreferences pref2 = getSharedPreferences("MOVIE_ENGLISH", MODE_PRIVATE);
        						if (isContinue) {
        							// With PLAY_CONTINUE on, which is the default, playback
        							// resumes from the position saved under this path, 0 if none.
        							Comm.lastVideoPos = pref2.getInt(Comm.mp3Path, 0);
        						}
        						Intent intent = new Intent(MovieListActivity.this, Mp3Service.class);
        						// From Android O on, a background-started service must be started
        						// as a foreground service.
        						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        							startForegroundService(intent);
        					    }
        					    else {
        					    	startService( intent );
        					    }
                				adapter2.notifyDataSetChanged();
                				
							} 
            				else if (whichButton == 2) {
								showDialog(RESET_STUDY_HISTORY_ALERT);
							}
            				else if (whichButton == 3) {
								showDialog(FILE_DELETE_ALERT);
							} 
            				else {
            					showDialog(FILE_INFO_DLG);
            				}
            			}
            		}
            )   
            .create();
		case FILE_DELETE_ALERT:
			return new AlertDialog.Builder(getParent())  
			.setTitle(R.string.delete)
			.setMessage(moviesList.get(mPosition).displayName + "\n" + getString(R.string.delete_file))
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							File f = new File(moviesList.get(mPosition).data);
							Log.d("ME", "Selected=" + moviesList.get(mPosition).data);
							
							if(f.exists()) {
								// The MediaStore row is removed, and the item dropped from the
								// shown list and the catalogue, only after the file itself was
								// deleted. A failed delete leaves everything unchanged.
								if(f.delete()) {
									int ret = MovieListActivity.this.getContentResolver().delete(
								            Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/" + moviesList.get(mPosition).id), null, null);
							        Log.d("ME", "Delete file count=" + ret);
				        			// The item removed by index from the shown list is then
				        			// removed by identity from the full catalogue, keeping the two
				        			// lists in step.
				        			Comm.moviesList.remove(MovieListActivity.moviesList.remove(mPosition));
			        				adapter2.notifyDataSetChanged();
								}
							}
						}
					}
			)
			.setNegativeButton(android.R.string.cancel, null)
			.create();
		case FILE_INFO_DLG: 
			return new AlertDialog.Builder(getParent())
			.setTitle(R.string.file_info)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setMessage(moviesList.get(mPosition).displayName + "\n" )
			.setPositiveButton(android.R.string.ok, null)
			.create();
		case RESET_STUDY_HISTORY_ALERT:
			return new AlertDialog.Builder(getParent())  
			.setTitle(R.string.reset_study_history)
			.setMessage(moviesList.get(mPosition).displayName + "\n" + getString(R.string.conform_reset_study_history))
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Clears the stored study time for this path; the row then hides its
							// study-time line because the time no longer exceeds 3000.
							Comm.DeleteStudyTime(moviesList.get(mPosition).data);
		        			adapter2.notifyDataSetChanged();
						}
					}
			)
			.setNegativeButton(android.R.string.cancel, null)
			.create();
		}
		// Reached only for an unknown id, returning null so no dialog is shown.
		return dialog;
	}
	
	class MovieListAdapter2  extends ArrayAdapter<MovieInfo>{
		public MovieListAdapter2(Context context, ArrayList<MovieInfo> objects) {
			super(context, 0, objects);
		}
		
		/**
		 * Recycled rows keep their MovieListViewHolder in the view tag, so the lookups run only
		 * when a row is first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
	        MovieInfo item = getItem(position);
	        LayoutInflater inflater = LayoutInflater.from(getContext());
	        final MovieListViewHolder holder;
	        if (convertView == null) {
	        	convertView = inflater.inflate(R.layout.item_movielist, null);
	        	holder = new MovieListViewHolder();
	        	holder.img = (ImageView) convertView.findViewById(R.id.image);
	        	holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
	        	holder.filePath = (TextView) convertView.findViewById(R.id.filepath);
	        	holder.tvSize = (TextView) convertView.findViewById(R.id.size);
	        	holder.cur_pos = (TextView) convertView.findViewById(R.id.cur_pos);
	        	holder.tvStudyTime = (TextView) convertView.findViewById(R.id.studyTime);
                convertView.setTag(holder);
	        } else {
	        	holder = (MovieListViewHolder) convertView.getTag();
	        }
	        
			// The img tag's src is the subtitle type, which ImageGetter turns into a badge; before
			// the background scan fills it, or when nothing was found, the default drawable is
			// shown.
			holder.tvTitle.setText(Html.fromHtml(item.displayName + "  <img src=\"" + item.subtitleType + "\" />", new ImageGetter(), null));
	        holder.tvSize.setText(Comm.getDuration(item.duration/1000));
	        
	        ThumbNailMaker.getInstance(getContext()).loadBitmap(item.id, holder.img, item.data);
			
			// Saved playback positions are stored in milliseconds keyed by file path; 2000 ms or
			// less shows as 00:00.
			int cur_pos = pref2.getInt(item.data, 0);
			if( cur_pos > 2000 )
				holder.cur_pos.setText(Comm.getDuration(cur_pos/1000));
			else
				holder.cur_pos.setText("00:00");
			if( item.data.equals(lastPlayed)) {
				// Recycled rows may carry an old highlight, so every row gets a background: a tint
				// for the last played file, transparent otherwise.
				if( Comm.BackgroundTheme == 0 )
					convertView.setBackgroundColor(0xfff0f9f3);
				else
					convertView.setBackgroundColor(getResources().getColor(R.color.dark_gray));
			} else
				convertView.setBackgroundColor(0x00ffffff);
			
			ProgressBar progress = (ProgressBar)convertView.findViewById(R.id.progress);
			// Integer percent of the saved position, e.g. 30000 of a 120000 ms video gives 25; a
			// zero duration shows 0 to avoid dividing by it.
			if( item.duration > 0 )
				progress.setProgress(cur_pos*100/item.duration);
			else
				progress.setProgress(0);
			
			try{
				// The study line appears only for videos with a detected subtitle type and more
				// than 3000 ms of stored study time.
				if(item.subtitleType == null || item.subtitleType.length() <= 1) {
					holder.tvStudyTime.setVisibility(View.GONE);
				}
				else {
					int time = Comm.getStudyTime(item.data);
					if(time > 3000) {
						holder.tvStudyTime.setVisibility(View.VISIBLE); 
						// The bracketed figure is study time divided by 93 percent of the
						// duration, truncated, e.g. 186000 over 100000 ms gives 2.
						holder.tvStudyTime.setText(getString(R.string.studytime) + Comm.getDuration(time/1000) 
								+ "  ( " + (int)( time / (item.duration*0.93) )  + getString(R.string.complete));
					}
					else
						holder.tvStudyTime.setVisibility(View.GONE);
				}
			}
			catch(Exception e) {
				holder.tvStudyTime.setVisibility(View.GONE);
			}
			
			return convertView;
	    }
	     
		class  MovieListViewHolder {
			ImageView img;
	        TextView tvTitle;
	        TextView filePath;
	        TextView tvSize;
	        TextView cur_pos;
	        TextView tvStudyTime;
	    }
		
		public class ImageGetter implements Html.ImageGetter {
	        
			@Override
			public Drawable getDrawable(String source) {
				int id;
	 
				if (source.equals("smi")) {
					id = R.drawable.smi;
				}
				else if (source.equals("srt")) {
					id = R.drawable.srt;
				}
				else if (source.equals("ted")) {
					id = R.drawable.ted;
				}
				else {
					id = R.drawable.trans;
				}
	 
				Drawable d = getResources().getDrawable(id);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				return d;
			}
		};
	};
	
	class VideoImageTask extends AsyncTask<Integer, Integer, Long> {
		// A copy made with the task, so sorting or deleting in the list meanwhile does not disturb
		// the scan.
		ArrayList<MovieInfo> movies = moviesList == null ? null : new ArrayList<MovieInfo>(moviesList);
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		protected Long doInBackground(Integer... params) {
			if( movies == null )
				return null;

			try {
				for(int i=0; i<movies.size(); i++) {
					MovieInfo item = movies.get(i);
					item.subtitleType = getSubtitleType(item.data);
				}
			}
			catch(Exception e) {
			}
			
			return null;
		}
		
		// Looks for a subtitle file next to the video; an .html file counts as "ted"
		private String getSubtitleType(String fileName) {
			try {
				// The checks run in a fixed order and the first existing file wins, so a video
				// with both .smi and .srt reports "smi".
				String subFileName = Comm.withExtension(fileName, ".smi");
				File f = new File(subFileName);
				if (f.exists())
					return "smi";
				
				subFileName = Comm.withExtension(fileName, ".srt");
				f = new File(subFileName);
				if (f.exists())
					return "srt";
				
				subFileName = Comm.withExtension(fileName, ".ted");
				f = new File(subFileName);
				if (f.exists())
					return "ted";
				
				subFileName = Comm.withExtension(fileName, ".html");
				f = new File(subFileName);
				if (f.exists())
					return "ted";
			} catch (Exception e) {
			}
			// Returned both when no subtitle file exists and when a check throws.
			return "";
		}
	};
	
	private void setupShortcut() {
		// The shortcut relaunches this activity with EXTRA_KEY set to RESUME_PLAY, which onCreate
		// turns into playing the last played file.
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.setClassName(this, getClass().getName());
		shortcutIntent.putExtra("EXTRA_KEY", "RESUME_PLAY");
		
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, this.getString(R.string.meresume2));  
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.icon_lately));
        
		setResult(RESULT_OK, intent);
	}
	
	@Override
	public void onBackPressed() {	
		// Back is handled by the tab group, which shows its previous activity instead of finishing
		// this one.
		TabGroupOne.group.back();
	}
}
