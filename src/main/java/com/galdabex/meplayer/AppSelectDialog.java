/*
 * Shows the device's launchable apps in a full-screen list dialog and records which one the user
 * taps. onCreate sizes the window, loads the app list into mApps through loadApps, and attaches
 * the inner adapter, which reads the same mApps list for every row. onItemClick stores the tapped
 * entry in the public mInfo field and dismisses, so a caller reads mInfo after the dialog closes.
 * The cancel button only dismisses, leaving mInfo as it was.
 */
package com.galdabex.meplayer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class AppSelectDialog extends Dialog implements AdapterView.OnItemClickListener {
	public Context mContext;
	private ListView mList;	
	private List<ResolveInfo> mApps;
	/**
	 * The chosen app, written only by onItemClick; cancelling does not touch it.
	 */
	public ResolveInfo mInfo;
	
	/**
	 * Matches activities declaring ACTION_MAIN with CATEGORY_LAUNCHER, the entries a home launcher
	 * lists; it must run before the adapter is attached, because getCount reads mApps.
	 */
	private void loadApps() {
	    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
	    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    mApps = mContext.getPackageManager().queryIntentActivities(mainIntent, 0);
	}
    public AppSelectDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.file_dialog);     	

    	DisplayMetrics dm = new DisplayMetrics();    	
    	getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);    	
    	int h = dm.heightPixels;
    	int w = dm.widthPixels;
    	WindowManager.LayoutParams params = new WindowManager.LayoutParams();    	
    	// Takes 50 pixels off the longer side only, so a 1080x1920 portrait screen gives a
    	// 1080x1870 window and a 1920x1080 landscape one gives 1870x1080.
    	if(h > w) 
    		h -= 50;
    	else
    		w -= 50;
    	// Copies the current attributes first so that only width and height change when they are
    	// set back on the window.
    	params.copyFrom(getWindow().getAttributes());     	
    	params.width = w;      	
    	params.height = h; 
    	getWindow().setAttributes(params);
        setTitle(R.string.select_dict_app);
        TextView tv = (TextView)findViewById(R.id.curfld);
        tv.setText(R.string.select_dict_app_summary);
        mList = (ListView)findViewById(R.id.list);

        mList.setOnItemClickListener(this);        
      //cancel button click
        findViewById(R.id.cancel).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
    	});
        // Loading happens before setAdapter so mApps is non-null when the list first asks the
        // adapter for its count.
        loadApps();
        mList.setAdapter(new AppsAdapter());
    }

    @Override    
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// The adapter maps list positions one-to-one onto mApps, so the click position indexes it
    	// directly.
    	mInfo = mApps.get(position);
        dismiss();
    }

	public class AppsAdapter extends BaseAdapter {
		//count
	    @Override
		public final int getCount() { 
			return mApps.size(); 
		}
		//id
	    @Override
		public final long getItemId(int position) { 
	    	return position; 
	    }
		//get item		
	    @Override
		public final Object getItem(int position) { 
	    	return mApps.get(position); 
	    }
		//get view
	    @Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        // Recycled rows are reused, but their child views are looked up again on each call
	        // rather than cached.
	        if (convertView == null) {
	            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_file, null);
	        }
	        TextView titleView = (TextView) convertView.findViewById(R.id.title);
	        ImageView iv = (ImageView)convertView.findViewById(R.id.image);
	        ResolveInfo info = mApps.get(position);
	        // Icon and label are loaded from the package manager on every bind, not stored.
	        Drawable drawable = info.activityInfo.loadIcon(mContext.getPackageManager());
	        iv.setImageDrawable(drawable);
	        titleView.setText(info.loadLabel(mContext.getPackageManager()));
	        return convertView;
	    }
	}//class AppsAdapter	
}
