/*
 * Lists downloadable movies read from a Firestore collection and lets the user play, buy or
 * download them. onCreate binds the Play billing service and loads each document of the collection
 * named by the "collection" extra into downItemList, which backs the list adapter. Tapping a row
 * plays the file if it already exists under DOWNLOAD_DIR/Movies. Otherwise the row's bill_type
 * decides: paid rows need the in-app item whose SKU is the collection name, checked through
 * checkInappItem and bought through buy and onActivityResult. A confirmed download enqueues the
 * subtitle and the movie with DownloadManager, using the tapped row kept in the info field.
 */
package com.galdabex.meplayer;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadMovieActivity extends GaldaBexBaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
	/**
	 * Billing interface; null until onServiceConnected runs and again after a disconnect, so calls
	 * on it before then throw and land in the callers' catch blocks.
	 */
	IInAppBillingService mService;

    /**
     * Evaluated once when the class loads; every movie and subtitle path is built as DOWNLOAD_DIR
     * + "/Movies/" + path + "/" + file name.
     */
    public static String DOWNLOAD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();

    FirebaseFirestore db;
    private DownloadManager downloadManager;
    private DownloadManager.Request request;

	ListView listViewDownItem;
	DownloadItemListAdapter adapter;
	/**
	 * Name of the Firestore collection and also the in-app SKU that is checked and bought, so one
	 * purchase covers every paid row of the list.
	 */
	private String collection;
	ArrayList<DownloadItemInfo> downItemList = new ArrayList<DownloadItemInfo>();

	/**
	 * Returns true at once when isPurchased is already set, without asking the service. Otherwise
	 * it asks Play billing (API version 3) for owned in-app items and scans the item list for a
	 * case-insensitive match with sku, reading the data and signature lists at the same index. A
	 * match sets isPurchased and stores true under "INAPP_" + sku in default preferences, e.g.
	 * "INAPP_movies". A non-zero RESPONSE_CODE, no match, or any exception, such as mService still
	 * being null, yields false.
	 */
	public boolean checkInappItem(String sku){

	    if(isPurchased) return true;
        try {
            Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if(response == 0) {
                ArrayList<String> purchaseList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> dataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                String token = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                for (int i = 0; i < purchaseList.size(); ++i) {
                    String data = dataList.get(i);
                    String signature = signatureList.get(i);
                    String sku_new = purchaseList.get(i);
                    DLog.d("Data="+data);
                    DLog.d("signature="+signature);
                    DLog.d("sku="+sku_new);
                    if(sku_new.equalsIgnoreCase(sku)){
                        isPurchased = true;

                        SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
                        Editor edit = defaultPref.edit();
                        edit.putBoolean("INAPP_"+sku, true);
                        edit.commit();

                        return true;
                    }
                }
                return false;
            }
            return false;
        } catch(Exception e){
            e.printStackTrace();
            DLog.d("구매체크실패");

            isPurchased = false;
        }
        return false;
    }

    /**
     * Parses the purchaseToken field from the JSON purchase data returned by the service. A
     * non-zero response, an empty list or any exception, including a JSON parse error, gives an
     * empty string.
     */
    public String getInappToken(String sku){
        try {
            Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if(response == 0) {
                ArrayList<String> purchaseList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> dataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                String token = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                // Only the first owned purchase is used
                if (dataList.size() > 0) {
                    String data = dataList.get(0);
                    String signature = signatureList.get(0);
                    String sku_new = purchaseList.get(0);
                    DLog.d("Data="+data);
                    DLog.d("signature="+signature);
                    DLog.d("sku="+sku_new);
                    sku_new.equalsIgnoreCase(sku);
                    JSONObject jo = new JSONObject(data);
                    String purchaseToken = jo.getString("purchaseToken");
                    return purchaseToken;
                }
                return "";
            }
            return "";
        } catch(Exception e){
            e.printStackTrace();
            DLog.d("구매체크실패");
        }
        return "";
    }

    /**
     * Does nothing when the collection SKU is already owned. Otherwise it asks the service for a
     * purchase PendingIntent and launches it with request code 1001, which onActivityResult
     * matches. Failures, such as a missing BUY_INTENT, are only logged.
     */
    public void buy(){

        if(checkInappItem(collection)) return;

        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), collection, "inapp", "YOUR_LICENSE_PUBLIC_KEY");
            PendingIntent pendingIntent =  (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
            startIntentSenderForResult(pendingIntent.getIntentSender(),1001, new Intent(), Integer.valueOf(0),
                    Integer.valueOf(0), Integer.valueOf(0));
        } catch(Exception e){
            e.printStackTrace();
            DLog.d("구매실패");
        }
    }





    /**
     * Handles the purchase flow started by buy. On RESULT_OK the productId from
     * INAPP_PURCHASE_DATA becomes the preference key suffix, matching what checkInappItem stores,
     * and isPurchased is set so later taps skip the service query. Malformed JSON throws before
     * any state changes, and other result codes are ignored.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE",0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");

                    isPurchased = true;

                    Toast.makeText(DownloadMovieActivity.this, "아이템을 구매하셨습니다. 30일내에 다운로드 해 주세요.", Toast.LENGTH_LONG).show();
                    SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
                    Editor edit = defaultPref.edit();
                    edit.putBoolean("INAPP_"+sku, true);
                    edit.commit();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    DLog.d("구매실패");
                }
            }

        }
    }


	/**
	 * Receives the binder from the bindService call in onCreate; purchase checks work only after
	 * onServiceConnected has run.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		    mService = null;

		}
		@Override
		public void onServiceConnected(ComponentName name, 
		IBinder service) {
		    mService = IInAppBillingService.Stub.asInterface(service);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_movie);
		
		// The explicit package makes the intent resolve only within the Play Store app. Binding is
		// asynchronous, so mService stays null until mServiceConn is called.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		

		
		listViewDownItem = (ListView) findViewById(R.id.listDownItem);
		
		Intent intent = this.getIntent();
		collection = intent.getStringExtra("collection");
        String title = intent.getStringExtra("title");
        if(title != null && !title.isEmpty()) {
            TextView tvTitle = (TextView)findViewById(R.id.title);
            tvTitle.setText("- " + title);
        }

  		db = FirebaseFirestore.getInstance();
  		// Falls back to "movies" when no collection extra is given; this default also becomes the
  		// SKU.
  		if(collection == null || collection.length() == 0)
            collection = "movies";

  		// Loads every document asynchronously. The listener runs later on the main thread, after
  		// the adapter below has been assigned, and refreshes the list whether or not the query
  		// succeeded.
  		db.collection(collection).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                DownloadItemInfo info = new DownloadItemInfo();

                                Map<String, Object> map = document.getData();
                                // All eight fields are required: a missing one makes map.get
                                // return null, toString throws, and that document is skipped
                                // without being added.
                                try {
                                    info.title = map.get("title").toString();
                                    info.subtitle = map.get("subtitle").toString();
                                    info.desc = map.get("desc").toString();
                                    info.img_url = map.get("img_url").toString();
                                    info.down_url = map.get("down_url").toString();
                                    info.smi_url = map.get("smi_url").toString();
                                    info.path = map.get("path").toString();
                                    info.bill_type = map.get("bill_type").toString();

                                    // Optional "_pro" fields override desc and bill_type when
                                    // present.
                                    if(map.containsKey("desc_pro"))
                                        info.desc = map.get("desc_pro").toString();

                                    if(map.containsKey("bill_type_pro"))
                                        info.bill_type = map.get("bill_type_pro").toString();

                                    // Turns each "..." into a period and line break, e.g. "Part
                                    // 1...Part 2" becomes "Part 1.\nPart 2".
                                    info.desc = info.desc.replace("...", ".\n");

                                    downItemList.add(info);
                                } catch (NullPointerException e){
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            DLog.d("Error getting documents :"+task.getException());
                        }
                        adapter.notifyDataSetChanged();
                    }
                });

		adapter = new DownloadItemListAdapter(this, downItemList);
		listViewDownItem.setAdapter(adapter);
		listViewDownItem.setOnItemClickListener(this);
	}

	/**
	 * Row last tapped. onItemClick sets it, and showDownloadAskDlg and downloadVideo read it
	 * later, so those must not run before a tap.
	 */
	DownloadItemInfo info = null;
	int amount = 0;


	/**
	 * Ownership cache for this activity; once true, checkInappItem answers without querying
	 * billing.
	 */
	private boolean isPurchased = false;
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Whether the file exists decides between playing and downloading; this path matches the
        // movie destination used in downloadVideo.
        info = downItemList.get(position);
        File file = new File(DOWNLOAD_DIR+"/Movies/"+info.path+"/"+info.title);
        if(file.exists()){
            // Passes the bare absolute path as the URI, with no file scheme, to the player
            // activity named by a class string.
            Uri uri = Uri.parse(file.getAbsolutePath());

            Intent intent = new Intent();
            intent.setClassName(getPackageName(), getPackageName()+".MoviePlayActivity");
            intent.setDataAndType(uri, "video/*");
            startActivity(intent);
        } else {
            // Both "inapp" and "ad" rows require the collection purchase. If it is owned, the
            // download prompt opens directly; otherwise a notice opens whose OK button starts buy.
            // A bill_type other than these and "free" makes the tap do nothing.
            if(info.bill_type.equalsIgnoreCase("inapp") || info.bill_type.equalsIgnoreCase("ad")){

                if(checkInappItem(collection)) showDownloadAskDlg();
                else {

                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("인앱 구매후 다운로드 할 수 있습니다. \n구매 후 30일 이내에 다운로드 하셔야 합니다. \n다운로드 된 파일은 기기에 보관 됩니다. 필요시 백업 해 주세요.\n구매 30일 이후에 다시 다운로드할 경우 재구매 하셔야 됩니다.\n감사합니다.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                    buy();
                                }})
                            .setNegativeButton(android.R.string.cancel, null).create().show();


                }

                return;
            } else if(info.bill_type.equalsIgnoreCase("free")){
                showDownloadAskDlg();
                return;
            }
        }
	}

    /**
     * Confirmation prompt for the row in info; OK starts both downloads and resets amount to 0.
     */
    public void showDownloadAskDlg(){
        new AlertDialog.Builder(this)
                .setMessage(info.title+"\n다운로드 하시겠습니까?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        downloadVideo();
                        amount = 0;
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).create().show();
    }
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		}
	}
	
	@Override
	public void onResume(){
		// Redraws the rows each time the activity returns to the foreground.
		if(adapter != null)
			adapter.notifyDataSetChanged();
		super.onResume();
	}


    /**
     * Adapts downItemList itself, so items added by the Firestore listener appear after
     * notifyDataSetChanged. Resource id 0 is passed because getView inflates item_download
     * directly.
     */
    class DownloadItemListAdapter extends ArrayAdapter<DownloadItemInfo>{

		public DownloadItemListAdapter(Context context,
									   ArrayList<DownloadItemInfo> items) {
			super(context, 0, items);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	       LayoutInflater inflater = LayoutInflater.from(getContext());
	       DownloadItemInfo item = getItem(position);

	       DownloadItemViewHolder holder = null;
	       // Recycled rows reuse the holder stored in the view tag instead of looking up their
	       // child views again.
	       if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_download, null);
				holder = new DownloadItemViewHolder();
				holder.img = (ImageView)convertView.findViewById(R.id.image);
				holder.tvTitle = (TextView)convertView.findViewById(R.id.title);
				holder.tvDesc = (TextView)convertView.findViewById(R.id.desc);
				
				convertView.setTag(holder);
			}
			else {
				holder = (DownloadItemViewHolder)convertView.getTag();
			}
			holder.tvTitle.setText(item.title);
			holder.tvDesc.setText(item.desc);
			// Clearing the image when there is no URL stops a recycled row from keeping the
			// picture of the row it last showed.
			if(item.img_url != null && item.img_url.length() > 0)
                Picasso.get().load(item.img_url).into(holder.img);
			else
				holder.img.setImageBitmap(null);
			return convertView;
		}

		class DownloadItemViewHolder {
            ImageView img;
            TextView tvTitle;
			TextView tvDesc;
		}
	}


    /**
     * Enqueues two DownloadManager requests for info: first the subtitle from smi_url, saved as
     * <path>/<subtitle>, then the movie from down_url, saved as <path>/<title>, both under
     * DOWNLOAD_DIR/Movies. For example, path "drama" and title "a.mp4" put the movie at
     * DOWNLOAD_DIR/Movies/drama/a.mp4, which onItemClick later finds and plays. Does nothing while
     * no row has been tapped.
     */
    public void downloadVideo() {
        downloadManager = (DownloadManager) this.getSystemService(DOWNLOAD_SERVICE);

        if(info != null){
            // Subtitle file first, then the movie itself
            Uri Download_Uri = Uri.parse(this.info.smi_url);

            request = new DownloadManager.Request(Download_Uri);
            request.setTitle(info.title);
            request.setDestinationUri(Uri.parse("file://"+ DOWNLOAD_DIR + "/Movies/"+this.info.path+"/"+info.subtitle));

            // Creates Movies and its path subfolder before the first enqueue, so the destination
            // folders exist when the downloads start.
            File mymovieFolder = new File(DOWNLOAD_DIR+"/Movies");
            mymovieFolder.mkdirs();
            mymovieFolder = new File(DOWNLOAD_DIR+"/Movies/"+this.info.path);
            mymovieFolder.mkdirs();
            downloadManager.enqueue(request);

            Download_Uri = Uri.parse(this.info.down_url);
            request = new DownloadManager.Request(Download_Uri);
            request.setTitle(info.title);
            request.setDestinationUri(Uri.parse("file://"+ DOWNLOAD_DIR + "/Movies/"+this.info.path+"/"+info.title));
            // Only the movie request is marked visible in the system downloads list.
            request.setVisibleInDownloadsUi(true);
            downloadManager.enqueue(request);

            Toast.makeText(this, "다운로드가 시작되었습니다.\n상태바를 확인 해 주세요.\n다운로드 완료 후 재생해 주세요.", Toast.LENGTH_LONG).show();

            //Logging
            Bundle bundle = new Bundle();
            // Records a "download" analytics event keyed by the row's path and title.
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, this.info.path);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, this.info.title);
            mFirebaseAnalytics.logEvent("download", bundle);

        }
    }
}
