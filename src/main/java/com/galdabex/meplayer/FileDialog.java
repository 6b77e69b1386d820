/*
 * Shows a dialog that browses the device file system, listing subdirectories and .smi or .srt
 * files, and returns the choice in selectedFilePath. onCreate sizes the window, starts at
 * mCurrentPath if a caller set it before the dialog was shown, otherwise at "/", and calls
 * invokePathChanged. That method lists the folder through myFiles and a new adapter. A tap moves
 * up, enters a folder, or stores the file's absolute path and dismisses; Cancel dismisses with
 * selectedFilePath null.
 */
package com.galdabex.meplayer;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FileDialog extends Dialog implements AdapterView.OnItemClickListener{

	public String INIT_PATH;

	private ListView mList;
	private TextView tvCurFldName;
	public String selectedFilePath;
	public String mCurrentPath;
	
	public FileDialog(Context context){
		super(context);
	}
	
	@Override protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.file_dialog);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels;
		int height = displaymetrics.heightPixels;
		
		// Shrinks the longer side by 50 pixels, e.g. a 1080x1920 portrait screen gives a 1080x1870
		// window.
		if(height>width) height -= 50;
		else width -= 50;

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.width = width;
		lp.height = height;
		getWindow().setAttributes(lp);

		setTitle(R.string.open_subtitle);
		
		INIT_PATH = "/";
		
		mList = (ListView)findViewById(R.id.list);
		mList.setOnItemClickListener(this);

		tvCurFldName = (TextView) findViewById(R.id.curfld);
		
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v){
				selectedFilePath = null;
				dismiss();
			}
		});
		// A path assigned before the dialog was shown is kept; otherwise browsing starts at the
		// root.
		if(mCurrentPath == null) mCurrentPath = INIT_PATH;
		
		Log.d("ME", "cur Path="+mCurrentPath);
		invokePathChanged(mCurrentPath);
	}
	
 	/**
 	 * Replaces the adapter each time the folder changes. listFiles returns null for an unreadable
 	 * folder, and myFiles then yields only the up entry, or nothing at the root.
 	 */
 	void invokePathChanged(String curPath){
 		this.mCurrentPath = curPath;
 		File
 			folder 	= new File(curPath),
 			list[]	= folder.listFiles();
 		mList.setAdapter(new MyFileBrowserAdapter(this.getContext(), myFiles(list)));
 		tvCurFldName.setText(mCurrentPath);
 	}
	
	/**
	 * A null entry stands for the parent folder and is added everywhere except INIT_PATH;
	 * FileComparator sorts nulls first, so it stays on top. Names starting with "." are dropped,
	 * and the suffix test is case-sensitive, so "A.SRT" is not listed.
	 */
	File[] myFiles(File list[]){
		ArrayList<File> filteredList = new ArrayList<File>();
		
		//상위 디렉토리 추가
		if(!INIT_PATH.equals(mCurrentPath)) filteredList.add(null);		//start folder not contain back icon.
		
		if(list != null){
			for(File f: list){
				String fileName = f.getName();
				if(fileName.startsWith(".")) continue;
				
				if(f.isDirectory()) filteredList.add(f);
				else if(fileName.endsWith(".smi")) filteredList.add(f);
				else if(fileName.endsWith(".srt")) filteredList.add(f);
			}
		}
		
		File fileList[] = new File[filteredList.size()];
		filteredList.toArray(fileList);
		
		Arrays.sort(fileList, new FileComparator());
		return fileList;
	}
	
	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		File file = (File)mList.getAdapter().getItem(position);
		// A null item is the up entry, so move to the parent of the current folder.
		if(file==null){
			invokePathChanged(new File(mCurrentPath).getParent());
		}
		else if(file.isDirectory()){
			invokePathChanged(file.getPath());
		}
		else{
			selectedFilePath = file.getAbsolutePath();
			this.dismiss();
		}
	}
	
	private static class MyFileBrowserAdapter extends BaseAdapter{

		private Context	 mContext;
		private File[] 	 mFiles;
		
		MyFileBrowserAdapter(Context context, File files[]){
			super();
			mContext 	= context;
			mFiles = files;
		}
		@Override public int getCount(){
			return mFiles.length;
		}
		@Override public File getItem(int position){
			return mFiles[position];
		}

		@Override public long getItemId(int position){
			return position;
		}
		
		/**
		 * Every row first resets its icon to the folder image, because a recycled view may still
		 * carry the subtitle icon from a file row.
		 */
		@Override public View getView(int position, View convertView, ViewGroup parent){
			TextView tvTitle;

			if(convertView == null){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_file, null);
			}

			tvTitle = (TextView) convertView.findViewById(R.id.title);

			ImageView iv = (ImageView) convertView.findViewById(R.id.image);
			
			File item = getItem(position);
			iv.setImageResource(R.drawable.ic_folder);

			if(item == null){
				//이전 폴더명
				tvTitle.setText(R.string.folder_up);
			}
			else {
				tvTitle.setText(item.getName());
				if(!item.isDirectory()){
					iv.setImageResource(R.drawable.btn_subtitle_file);
				}

			}
			return convertView;
		}
	}
	


}
