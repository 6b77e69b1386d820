/*
 * Lists video folders and opens the videos of one folder, or of all visible folders, in the tab
 * group's MovieListActivity. onCreate sorts Comm.foldersList and computes folder depths before the
 * adapter binds it, then loads the last played path and the unchecked-folder string from the
 * "MOVIE_ENGLISH" preferences. Both launch paths refill the shared Comm.showList, hand it to
 * MovieListActivity's static fields and then replace the tab group's view. The adapter's
 * checkboxes edit the unchecked string, and the all-videos button filters on that string.
 */
package com.galdabex.meplayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class FolderListActivity extends GaldaBexBaseActivity {

	static FolderListAdapter adapter;
	SharedPreferences pref2;

	/**
	 * Semicolon-wrapped paths joined end to end, e.g. ";/a;;/b;", so contains(";/a;") matches a
	 * whole path and never a prefix such as "/ab".
	 */
	String uncheckedFlds;//all the unchecked unwanted folders

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.movielist);
		
		// Runs before the adapter is built so that rows appear in sorted order with their
		// indentation depths ready.
		Comm.sortFoldersList();
		Comm.makeFoldersRelativeDepths();
		pref2 = getSharedPreferences("MOVIE_ENGLISH", Context.MODE_PRIVATE);

		MovieListActivity.lastPlayed = pref2.getString("LAST_PLAYED", "");
		uncheckedFlds = pref2.getString("UNCHECKED_FLD", "");

		ListView list = (ListView) findViewById(R.id.list);
		list.setFastScrollEnabled(true);
		adapter = new FolderListAdapter(this, Comm.foldersList);

		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter2, View arg1,
					final int position, long arg3) {
				// Cleared first because MovieListActivity receives this same list object, so
				// leftover entries from an earlier launch would show.
				Comm.showList.clear();

				String fldName = Comm.foldersList.get(position).data;
				
				SharedPreferences defPref = PreferenceManager
						.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor e = defPref.edit();
				e.putString("LAST_SHOW_FLD", fldName);
				e.commit();

				for (int i = 0; i < Comm.moviesList.size(); i++) {
					MovieInfo movies = Comm.moviesList.get(i);
					try {
						// Keeps only movies whose parent path equals the folder exactly, e.g.
						// "/sdcard/Movies/a.mp4" gives "/sdcard/Movies", so files in subfolders do
						// not match.
						if ((movies.data.substring(0, 
								movies.data.lastIndexOf("/"))).equals(fldName)) {
							Comm.showList.add(movies);
						}
					}
					catch (Exception e2) {} // if "/" is not found (e.g movie is in the root fld) so do nothing
				}

				// Passes the shared list by reference, not a copy.
				MovieListActivity.moviesList = Comm.showList;
				MovieListActivity.fldName = Comm.foldersList.get(position).displayName;

				Intent intent = new Intent(getBaseContext(), MovieListActivity.class);
		   		// History is cleared so the new movie list becomes the only entry in the tab
		   		// group.
		   		TabGroupOne.group.history.clear();
		   		final Window window = TabGroupOne.group.getLocalActivityManager()
	                .startActivity("MovieListActivity", intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	            final View view = window.getDecorView();
	            TabGroupOne.group.replaceView(view);
			}
		});

		// With no folders, the no-media text replaces the list.
		if (Comm.foldersList.size() == 0) {
			findViewById(R.id.text_nomedia).setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		}

		TextView title = (TextView) findViewById(R.id.fldName);
		title.setText(R.string.folders);

		Button showall = (Button) findViewById(R.id.showFld);
		showall.setText(R.string.view_all_videos);
		showall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

		   		TabGroupOne.group.history.clear();
				Comm.showList.clear();
				for (int i = 0; i < Comm.moviesList.size(); i++) {
					MovieInfo movies = Comm.moviesList.get(i);
					try {
						String folderPath = movies.data.substring(0, 
								movies.data.lastIndexOf("/"));
						
						// if not unchecked (so visible)
						if (!uncheckedFlds.contains( ";" + folderPath + ";")) {
							Comm.showList.add(movies);
						}
					}
					catch (Exception e) {
						// A path with no slash cannot be in an unchecked folder, so it is always
						// listed.
						Comm.showList.add(movies);
					}
				}

				MovieListActivity.moviesList = Comm.showList;
				MovieListActivity.fldName = getResources().getString(R.string.all_videos);

				Intent intent = new Intent(getBaseContext(), MovieListActivity.class);
				final Window window = TabGroupOne.group.getLocalActivityManager()
		                .startActivity("MovieListActivity", intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				final View view = window.getDecorView();
				TabGroupOne.group.replaceView(view);

				SharedPreferences defPref = PreferenceManager
						.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor e = defPref.edit();
				// Showing all videos leaves no folder remembered as the last shown.
				e.remove("LAST_SHOW_FLD");
				e.commit();

			}
		});

	}

	@Override
    public void onBackPressed() {
   		TabGroupOne.group.back();
	}

	class FolderListAdapter extends ArrayAdapter<Folder> {

		public FolderListAdapter(Context context, List<Folder> objects) {
			super(context, 0, objects);
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = LayoutInflater.from(getContext());
			final Folder folder = getItem(position);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_folder, null);
			}

			TextView name = (TextView) convertView.findViewById(R.id.title);
			TextView count = (TextView) convertView.findViewById(R.id.count2);
			TextView spaces = (TextView) convertView.findViewById(R.id.text_space);
			CheckBox chkBox = (CheckBox) convertView.findViewById(R.id.check);

			// With no slash, lastslash is -1 and the whole display name is shown.
			int lastslash = folder.displayName.lastIndexOf("/");
			name.setText( folder.displayName.substring(lastslash+1) );
			count.setText(Integer.toString(folder.count));
			
			String space = "";
			// Depth 2 gives " .  . " as the indentation prefix.
			for (int i=0; i < folder.depths; i++) {
				space += " . ";
			}
			spaces.setText(space);

			// Highlights the folder that holds the last played file, compared ignoring case. A
			// path whose only slash is at index 0, or that has no slash, gets no highlight.
			if (MovieListActivity.lastPlayed.lastIndexOf("/") > 0) {
				if (folder.data.equalsIgnoreCase(MovieListActivity.lastPlayed.substring(0, MovieListActivity.lastPlayed.lastIndexOf("/")))) {
					convertView.setBackgroundColor(0xFFF0F9F3);
				}
				else {
					convertView.setBackgroundColor(0x00FFFFFF);
				}
			}
			else {
				convertView.setBackgroundColor(0x00FFFFFF);
			}

			if (uncheckedFlds.contains( ";" + folder.data + ";")) {
				chkBox.setChecked(false);
			}
			else {
				chkBox.setChecked(true);
			}

			// Set on every bind because a recycled row would otherwise keep the listener for its
			// previous folder.
			chkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// isChecked already shows the new state: checking removes the folder's token,
					// unchecking appends it, and the whole string is then saved.
					if ( ((CheckBox) v).isChecked() )
						uncheckedFlds = uncheckedFlds.replace(";" + folder.data + ";", "");
					else
						uncheckedFlds += ";" + folder.data + ";";

					SharedPreferences.Editor e = pref2.edit();
					e.putString("UNCHECKED_FLD", uncheckedFlds);
					e.commit();
				}
			});

			return convertView;
		}

	}

	@Override
	protected void onResume() {
		// Redraws the rows on return so the highlight and check states use the current field
		// values.
		adapter.notifyDataSetChanged();
		super.onResume();
	}

}
