/*
 * Shows the shared search history held in Comm.wordsList and lets the user look up new words or
 * delete old ones. A new lookup first appends the word with Comm.addNewWord, then starts
 * DictionaryActivity for a result; when it returns, the input field is cleared and the list and
 * count are refreshed. Tapping a history row opens DictionaryActivity with that row's index. When
 * launched to create a shortcut, it only returns a shortcut intent and finishes. The dictionary
 * choice made from the menu is saved under DIC_KIND, the same key the settings screen uses.
 */
package com.galdabex.meplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class DictHistoryActivity extends GaldaBexBaseActivity {
	private static final int CHOOSE_DICT = 101;
	private static final int WORDITEM_LONGCLICK = 1;
	
	/**
	 * Set to the most recently created instance in onCreate; getInstance returns null until then.
	 */
	static DictHistoryActivity mActivity;
	static DictHistoryActivity getInstance()
	{
		return mActivity;
	}

	/**
	 * This field points at the shared Comm.wordsList itself, so changes made through Comm appear
	 * here after notifyDataSetChanged.
	 */
	ArrayList<WordItem> 	wl = Comm.wordsList;
	WordsListAdapter		wlAdapter;
	EditText et;
	TextView 				tvSearchWords;
	/**
	 * Holds the long-pressed row for the delete dialog, which is created once and reused, so the
	 * position cannot be passed in when the dialog is built.
	 */
	int posLongClick = -1;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;

		// In the shortcut case no layout is set up, so the adapter and input field stay null.
		if (Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
			setupShortcut();
			finish();
			return;
		} else {
			setContentView(R.layout.dict_history);
			tvSearchWords = (TextView) findViewById(R.id.tvSearchWords);
		}

		// History is loaded only when the shared list is empty, so an already filled list is not
		// loaded a second time.
		if( wl.size() == 0 )
			Comm.loadDictHistory(this);
		
		View btn = findViewById(R.id.btn);
		et = (EditText) findViewById(R.id.txt1);
		et.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(et, 0);
		
		ListView list1 = (ListView) findViewById(R.id.list);

		wlAdapter = new WordsListAdapter(DictHistoryActivity.this, wl);
        list1.setAdapter(wlAdapter);

		list1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
				WordItem wi = wl.get(i);
				Intent it = new Intent(DictHistoryActivity.this, DictionaryActivity.class);
				it.putExtra("SCREEN_ORIENTATION", getResources().getConfiguration().orientation);
				// Passes the row index, not the word text, under "query".
				it.putExtra("query", i);
				DictHistoryActivity.this.startActivity(it);
			}
		});

		list1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				posLongClick = position;
				showDialog(WORDITEM_LONGCLICK);
				return true;
			}
		});
		
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = et.getText().toString();
				// Input that is empty after trimming starts no lookup.
				if (text.trim().length() == 0)
					return;
				
				Intent it = new Intent(DictHistoryActivity.this, DictionaryActivity.class);
				it.putExtra("SCREEN_ORIENTATION", getResources().getConfiguration().orientation);
				// The word is appended to the shared list, with an empty second argument, before
				// the lookup screen starts.
				Comm.addNewWord(text, "");
				// onActivityResult does the same refresh whatever the request code or result.
				startActivityForResult(it, 1);
			}
		});
		
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        Log.d("ME", "onEditorAction:" + actionId);
		        // Hardware enter (IME_NULL) and several keyboard actions are all treated as a
		        // search.
		        if(actionId == EditorInfo.IME_NULL 
		        || actionId == EditorInfo.IME_ACTION_UNSPECIFIED 
		        || actionId == EditorInfo.IME_ACTION_DONE 
				|| actionId == EditorInfo.IME_ACTION_SEARCH  
		        || actionId == EditorInfo.IME_ACTION_NEXT 
		        || actionId == EditorInfo.IME_ACTION_GO) {
		        	// the key-up half of an enter press is consumed without searching again
		        	if (event != null && event.getAction() == KeyEvent.ACTION_UP) 
		        	{
		        		handled = true;
		        	}	            
		                
			        else
			        {
			        	String text = et.getText().toString();
			        	if (text.trim().length() == 0)
			        		return handled;
				        
				        Intent it = new Intent(DictHistoryActivity.this, DictionaryActivity.class);
						it.putExtra("SCREEN_ORIENTATION", getResources().getConfiguration().orientation);
			        	Comm.addNewWord(text, "");
						startActivityForResult(it, 1);
			        	handled = true;
			        }
		        }
		        return handled;
		    }
		});
		tvSearchWords.setText(getString(R.string.searched_words) + " : " + Comm.wordsList.size());
	}

	@Override
	public void onBackPressed() {
    	Intent intent = getIntent();
    	
    	if (intent != null && intent.getIntExtra("FROM_PLAY", 0) == 1)
    	{
    		super.onBackPressed();
    	}
    	else
		if (TabRoot.tabHost != null)
		{
			TabRoot.tabHost.setCurrentTab(0);
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Clears the input and refreshes the list and count, since the lookup may have added an
		// entry.
		et.setText("");
		wlAdapter.notifyDataSetChanged();
		tvSearchWords.setText(getString(R.string.searched_words) + " : " + Comm.wordsList.size());
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		
		// The adapter is null in the shortcut case, so the refresh is skipped then.
		if (wlAdapter != null)
			wlAdapter.notifyDataSetChanged();

		super.onResume();
	}

	@Override
	protected void onPause() {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		
		super.onPause();
	}

	/**
	 * The dictionary item opens the choice dialog and returns true; the save item shows whatever
	 * text saveDictHistoryFile returns and then falls through to return false.
	 */
	public boolean onMenuItemClick(MenuItem item) {
		switch( item.getItemId() )
		{
		case R.id.dictionary:
			showDialog(CHOOSE_DICT);
			return true;
			
		case R.id.saveFindWords:
			Toast.makeText(DictHistoryActivity.this, Comm.saveDictHistoryFile(), Toast.LENGTH_LONG).show();
			break;
		}
		return false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		switch (id) {
		case WORDITEM_LONGCLICK:
			return new AlertDialog.Builder(DictHistoryActivity.this)
							.setTitle(R.string.want_to_delete)
							.setPositiveButton(R.string.alert_dialog_ok,
											new DialogInterface.OnClickListener() {
								public void onClick(
												DialogInterface dialog,
												int which) {

									// The entry at the saved position is removed from the shared
									// list, and the removed item is passed to deleteWordTable.
									Comm.deleteWordTable(Comm.wordsList.remove(posLongClick));
									wlAdapter.notifyDataSetChanged();
									tvSearchWords.setText(getString(R.string.searched_words) + " : " + Comm.wordsList.size());

								}
							})
							.setNegativeButton(R.string.alert_dialog_cancel,
											new DialogInterface.OnClickListener() {
								public void onClick(
												DialogInterface dialog,
												int which) {

								}
							}).create();

		case CHOOSE_DICT:
			return new AlertDialog.Builder(this).setTitle(R.string.select_dictionary).setSingleChoiceItems(
					R.array.sel_dictionary, getCurSelectedDictNo(), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int item) {
							dialog.dismiss();
							final String datas[] = getResources().getStringArray(R.array.sel_dictionary);
							SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(DictHistoryActivity.this);
							SharedPreferences.Editor editor = pref.edit();
							// The label text itself is stored rather than its index, so
							// getCurSelectedDictNo finds the choice again by matching the text.
							editor.putString("DIC_KIND", datas[item]);
							editor.commit();
						}
					}).create();
		}
		return dialog;
	}
	
	/**
	 * Returns the index of the stored DIC_KIND label in the sel_dictionary array, or -1 when
	 * nothing is stored or the stored text matches no entry.
	 */
	private int getCurSelectedDictNo()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(DictHistoryActivity.this);
		String sel_dict_no = pref.getString("DIC_KIND", "");
		
		if (sel_dict_no.equals(""))
			return -1;
		
		String[] choise_str = getResources().getStringArray(R.array.sel_dictionary);
		for (int i = 0 ; i < choise_str.length ; i++ )
		{
			if (sel_dict_no.equals(choise_str[i]))
				return i;
		}
		return -1;
	}


	/**
	 * Builds a result that names this activity as the shortcut target, with its label and icon,
	 * and sets RESULT_OK; onCreate then finishes the activity.
	 */
	private void setupShortcut() {
		
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.setClassName(this, getClass().getName());
		

		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.medic));
	  Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon_medic);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);


		setResult(RESULT_OK, intent);
	}
}
