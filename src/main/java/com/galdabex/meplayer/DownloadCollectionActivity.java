/*
 * Lists downloadable collections read from the Firestore "topics" collection and opens
 * DownloadMovieActivity for the one tapped. onCreate starts the query and then sets up the list
 * with its adapter; the query's completion callback fills downItemList and refreshes the adapter.
 * The adapter builds each row from a DownloadItemInfo, reusing views through a holder and loading
 * images with Picasso. Tapping a row passes that item's collection and title as extras.
 */
package com.galdabex.meplayer;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;

public class DownloadCollectionActivity extends GaldaBexBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	ListView listViewDownItem;
	DownloadItemListAdapter adapter;

	public static String DOWNLOAD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
	private DownloadManager downloadManager;
	private DownloadManager.Request request;

	ArrayList<DownloadItemInfo> downItemList = new ArrayList<>();
	FirebaseFirestore db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_movie);
		
		listViewDownItem = (ListView) findViewById(R.id.listDownItem);
		db = FirebaseFirestore.getInstance();
		// The callback runs on the main thread after onCreate returns, so adapter is already set
		// when it calls notifyDataSetChanged.
		db.collection("topics")
				.get()
				.addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
					@Override
					public void onComplete(Task<QuerySnapshot> task) {
						if (task.isSuccessful()) {
							for (QueryDocumentSnapshot document : task.getResult()) {
								Map<String, Object> map =  document.getData();
								DownloadItemInfo info = new DownloadItemInfo();
								// A document lacking collection, title, desc or img_url makes get
								// return null, and toString then throws; that document is skipped
								// and left out of the list.
								try {
									info.collection = map.get("collection").toString();
									info.title = map.get("title").toString();
									info.desc = map.get("desc").toString();
									info.img_url = map.get("img_url").toString();
									if (map.containsKey("desc_pro")) {
										// A desc_pro value, when present, replaces desc.
										info.desc = map.get("desc_pro").toString();
									}
									// Each "..." becomes a period and a line break; "Intro...More"
									// turns into "Intro.\nMore".
									info.desc = info.desc.replace("...", ".\n");
									downItemList.add(info);
								} catch (NullPointerException e) {
									e.printStackTrace();
								}
							}
						} else {
							DLog.d("Error getting documents :" + task.getException());
						}
						// Runs on failure too, when the list may still be empty.
						adapter.notifyDataSetChanged();
					}
				});
		
		adapter = new DownloadItemListAdapter(this, downItemList);
		listViewDownItem.setAdapter(adapter);
		listViewDownItem.setOnItemClickListener(this);
	}

	/**
	 * Holds the row tapped last.
	 */
	DownloadItemInfo info = null;
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		info = downItemList.get(position);
		
		Intent intent = new Intent(this, DownloadMovieActivity.class);
		intent.putExtra("collection", info.collection);
		intent.putExtra("title", info.title);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			default:
				break;
		}
	}


	@Override
	public void onResume() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		super.onResume();
	}	
	class DownloadItemListAdapter extends ArrayAdapter<DownloadItemInfo> {
		public DownloadItemListAdapter(Context context, ArrayList<DownloadItemInfo> resource) {
			// Resource id 0 is unused, since getView inflates item_download itself.
			super(context, 0, resource);
		}
		
		class DownloadItemViewHolder {
			ImageView img;
			TextView tvTitle;
			TextView tvDesc;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			DownloadItemInfo item = getItem(position);
			DownloadItemViewHolder holder;

			// A recycled row keeps its holder in the view tag, so findViewById runs only once per
			// inflated row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_download, null);
				
				holder = new DownloadItemViewHolder();
				holder.img = (ImageView) convertView.findViewById(R.id.image);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
				holder.tvDesc = (TextView) convertView.findViewById(R.id.desc);

				convertView.setTag(holder);
			} else {
				holder = (DownloadItemViewHolder) convertView.getTag();
			}
			
			holder.tvTitle.setText(item.title);
			holder.tvDesc.setText(item.desc);
			if (item.img_url != null && item.img_url.length() > 0) {
				Picasso.get().load(item.img_url).into(holder.img);
			} else {
				// Cancelling keeps a pending load started for an earlier item in this recycled row
				// from landing after the image is cleared.
				Picasso.get().cancelRequest(holder.img);
				holder.img.setImageBitmap(null);
			}

			return convertView;
		}
	}
}
