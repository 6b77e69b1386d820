/*
 * Shows a dictionary entry for one word from the shared word list, either by handing the word to
 * an external dictionary app or by loading a web dictionary page in a WebView. onCreate reads the
 * saved DIC_KIND choice and, if an app choice resolves to an installed activity, launches it and
 * finishes before any layout is built. Otherwise the WebView screen is set up, and getDictUrl
 * turns dic_kind plus the current query into the page address. The fields dic_kind, query and pos
 * are shared by the arrow buttons, both dictionary pickers and onResume, and each reload reads
 * them through getDictUrl.
 */
package com.galdabex.meplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

public class DictionaryActivity extends GaldaBexBaseActivity implements View.OnClickListener {
	public static final String SEARCH_COLORDICT = "colordict.intent.action.SEARCH";
	public static final String EXTRA_QUERY = "EXTRA_QUERY";
	public static final String EXTRA_FULLSCREEN = "EXTRA_FULLSCREEN";
	public static final String SEARCH_FORA = "com.ngc.fora.action.LOOKUP";
	
	/**
	 * Stays null when onCreate finishes early by launching an external app.
	 */
	WebView webViewDict;
	String query;
	/**
	 * Index into Comm.wordsList of the word being shown; the arrow buttons move it and wrap around
	 * at both ends.
	 */
	Integer pos;
	private TextToSpeech mTts;
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int CHOOSE_DICT = 101;
	/**
	 * Label of the chosen dictionary; it must equal an entry of R.array.sel_dictionary for the
	 * picker to mark it, and one of the labels in getDictUrl to get a page other than the
	 * fallback.
	 */
	String dic_kind = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		
		if (i != null) {
			int orientation = i.getIntExtra("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			setRequestedOrientation(orientation);
		}
		// With no words there is nothing to look up, and the return keeps the get(pos) below from
		// running.
		if (Comm.wordsList == null || Comm.wordsList.size() == 0) {
			finish();
			return;
		}
		// The "query" extra is a list index, not text; it defaults to 0.
		pos = i.getIntExtra("query", 0);
		query = Comm.wordsList.get(pos).query;

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		dic_kind = sharedPref.getString("DIC_KIND", getResources().getString(R.string.default_dict));
		if (dic_kind.equals("ColorDict")) {
			Intent intent = new Intent(SEARCH_COLORDICT);
			intent.putExtra(EXTRA_QUERY, query);
			intent.putExtra(EXTRA_FULLSCREEN, true);
			if ( isIntentAvailable(this, intent) ){
				startActivity(intent);
				finish();
				return;
			} else {
				new AlertDialog.Builder(this).setMessage(R.string.install_colordict)
				 .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					 @Override
					 public void onClick(DialogInterface dialog, int which) {
						 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.socialnmobile.colordict"));
						 startActivity(intent);
						 finish();
					 }
				 }).setNegativeButton(R.string.alert_dialog_cancel, null).create().show();
			}
			
		} else if (dic_kind.equals("Fora Dictionary")) {
			Intent intent = new Intent(SEARCH_FORA);
			intent.putExtra("HEADWORD", query);
			if ( isIntentAvailable(this, intent) ){
				startActivity(intent);
				finish();
				return;
			} else {
				new AlertDialog.Builder(this).setMessage(R.string.install_fora)
				 .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					 @Override
					 public void onClick(DialogInterface dialog, int which) {
						 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ngc.fora"));
						 startActivity(intent);
						 finish();
					 }
				 }).setNegativeButton(R.string.alert_dialog_cancel, null).create().show();
			}
		
		} else if (dic_kind.equals("내 폰에 설치된 사전") || dic_kind.equals("My dictionary App")) {
			// The intent built below carries no extra, so the word reaches the user's chosen app
			// only through the clipboard.
			ClipboardManager cm = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setText(query);

			String class_name = sharedPref.getString("DICT_PACKAGE", "");
			String activity_name = sharedPref.getString("DICT_CLASS", "");
			Intent intent = new Intent();
			intent.setClassName(class_name, activity_name);
			// If the stored package and class do not resolve, including when either preference is
			// empty, the method falls through to the WebView screen.
			if ( isIntentAvailable(this, intent) ){
				startActivity(intent);
				finish();
				return;
			}
		}

		// Must come before setContentView, which is why the app branches above run first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dictionary);

		// A null listener means no readiness callback; the engine is used only by the speak button
		// and is shut down in onDestroy.
		mTts = new TextToSpeech(this, null);

		webViewDict = (WebView) findViewById(R.id.webdic);
		WebSettings webSettings = webViewDict.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportMultipleWindows(false);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setDomStorageEnabled(true);
		webViewDict.setWebViewClient(new HelloWebViewClient());
		webViewDict.setWebChromeClient(new WebChromeClient());

		findViewById(R.id.btn_s).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mTts.speak(query, TextToSpeech.QUEUE_FLUSH, null);
			}
		});
		findViewById(R.id.btn_l).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pos--;
				// Wraps to the last word; with 5 words, pressing left at pos 0 gives pos 4.
				if (pos < 0) pos = Comm.wordsList.size() - 1;
                query = Comm.wordsList.get(pos).query;
				webViewDict.loadUrl(getDictUrl(query));
			}
		});
		findViewById(R.id.btn_r).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pos++;
				// Wraps to the first word; with 5 words, pressing right at pos 4 gives pos 0.
				if (pos >= Comm.wordsList.size()) pos = 0;
                query = Comm.wordsList.get(pos).query;
				webViewDict.loadUrl(getDictUrl(query));
			}
		});
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		webViewDict.loadUrl(getDictUrl(query));
			
		findViewById(R.id.change_dict).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// A new dialog is built on each press, so getCurSelectedDictNo marks the row for the
			// current dic_kind.
			case R.id.change_dict:
				new AlertDialog.Builder(this).setTitle(R.string.select_dictionary)
					.setSingleChoiceItems(R.array.sel_dictionary, getCurSelectedDictNo(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							String[] presetDic = getResources().getStringArray(R.array.sel_dictionary);
							dic_kind = presetDic[which];

							SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(DictionaryActivity.this);
							SharedPreferences.Editor editor = sharedPref.edit();
							editor.putString("DIC_KIND", dic_kind);
							// The choice is saved before the page reloads, so onResume and the
							// next onCreate pick it up.
							editor.commit();

							webViewDict.loadUrl(getDictUrl(query));
						}
					}).create().show();
				break;
		}
	}
	/**
	 * Indicates whether the specified action can be used as an intent. This
	 * method queries the package manager for installed packages that can
	 * respond to an intent with the specified action. If no suitable package is
	 * found, this method returns false.
	 * 
	 * @param context
	 *            The application's environment.
	 * @param intent
	 *            The Intent action to check for availability.
	 * @return True if an Intent with the specified action can be sent and
	 *         responded to, false otherwise.
	 */
	public static boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		// MATCH_DEFAULT_ONLY limits results to activities with the default category, the ones
		// startActivity can reach with this intent.
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		if (resolveInfo.size() > 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView's page history first and closes the screen only once
		// there is none left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webViewDict.canGoBack()) {
			webViewDict.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Picks up a choice made in ConfigActivity; the page on screen is not reloaded here, so
		// the new choice applies from the next load.
		dic_kind = sharedPref.getString("DIC_KIND", getResources().getString(R.string.default_dict));
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (mTts != null) {
			mTts.shutdown();
		}

		super.onDestroy();
	}
	
	/**
	 * Matches dic_kind against the preset labels and picks that site's search URL prefix, then
	 * appends the URL-encoded word; any unmatched label, including the app choices, gets the last
	 * prefix. For example, the query "ice cream" is appended as "ice%20cream".
	 */
	private String getDictUrl(String query) {
		return (dic_kind.equals("NAVER") ? "https://en.dict.naver.com/#/search?query=" : 
					dic_kind.equals("DAUM") ? "https://m.dic.daum.net/search.do?q=" :
					dic_kind.equals("Google") ? "https://translate.google.com/?text=" :
					dic_kind.equals("Yahoo Japan") ? "https://dic.yahoo.co.jp/search/dsearch?dic_id=ejje&p=" :
					dic_kind.equals("Yahoo TW") ? "https://tw.dictionary.search.yahoo.com/search?p=" :
					dic_kind.equals("Google zh-TW") ? "https://tw.dictionary.search.yahoo.com/search?p=" :
					dic_kind.equals("Collins") ? "https://www.collinsdictionary.com/dictionary/english/" :
					dic_kind.equals("Freedictionary.org") ? "http://www.freedictionary.org/?Query=" :
					dic_kind.equals("NAVER(어학사전)") ? "https://m.search.naver.com/search.naver?where=m_ldic&query=" :
					dic_kind.equals("NAVER(일본어)") ? "https://ja.dict.naver.com/search.nhn?query=" :
					dic_kind.equals("NAVER(중국어)") ? "https://zh.dict.naver.com/#/search?range=all&query=" :
					dic_kind.equals("NAVER(러시아어)") ? "https://dict.naver.com/rukodict/#/search?query=" :
					dic_kind.equals("NAVER(스페인어)") ? "https://dict.naver.com/eskodict/#/search?query=" :
					dic_kind.equals("NAVER(프랑스어)") ? "https://dict.naver.com/frkodict/#/search?query=" :
					dic_kind.equals("NAVER(독일어)") ? "https://dict.naver.com/dekodict/#/search?query=" :
					dic_kind.equals("NAVER(베트남어)") ? "https://dict.naver.com/vikodict/#/search?query=" :
					dic_kind.equals("NAVER(터키어)") ? "https://dict.naver.com/trkodict/#/search?query=" :
																			  				"https://endic.naver.com/search.nhn?query=") + Uri.encode(query);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_dict, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.config:
				startActivity(new Intent(this, ConfigActivity.class));
				break;
			case R.id.dictionary:
				// Goes through the activity's managed dialogs, so the dialog comes from
				// onCreateDialog with CHOOSE_DICT.
				showDialog(CHOOSE_DICT);
				break;
			default:
				return false;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	  return super.onPrepareOptionsMenu(menu);
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	  super.onPrepareDialog(id, dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case CHOOSE_DICT:
				// Same picker as the change_dict button, but here the page reloads before the
				// choice is saved.
				dialog = new AlertDialog.Builder(DictionaryActivity.this).setTitle(R.string.select_dictionary)
						.setSingleChoiceItems(R.array.sel_dictionary, getCurSelectedDictNo(), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								String[] presetDic = getResources().getStringArray(R.array.sel_dictionary);
								dic_kind = presetDic[which];

								webViewDict.loadUrl(getDictUrl(query));

								SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(DictionaryActivity.this);
								SharedPreferences.Editor editor = sharedPref.edit();
								editor.putString("DIC_KIND", dic_kind);
								editor.commit();
							}
						}).create();
				break;
			default:
				dialog = null;
		}
		return dialog;
	}
	/**
	 * Returns the position of dic_kind in R.array.sel_dictionary, or -1 when it is not listed,
	 * which leaves no row marked in the choice dialog.
	 */
	private int getCurSelectedDictNo() {
		String[] dicList = getResources().getStringArray(R.array.sel_dictionary);
		for (int x=0; x< dicList.length; x++) {
			if (dic_kind.equals(dicList[x])) {
				return x;
			}
		}
		return -1;
	}

	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The "http" prefix also matches https; those pages load inside this WebView, and
			// other schemes go to whatever app handles ACTION_VIEW, with a failed launch ignored.
			if (url.startsWith("http")) {
				view.loadUrl(url);
			} else {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} catch (Exception e) {	}
			}
			return true; // 자신이 직접 처리
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Hides the progress view shown in onPageStarted.
			findViewById(R.id.progress).setVisibility(View.INVISIBLE);  
		}

		@Override 
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			// This holds the key code; only the press, not the release, moves a page.
			final int action = event.getKeyCode();

			if (action == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) { // go back when left arrow is clicked on remote
				if (view.canGoBack()) {
					view.goBack();
					return true;
				}
			} else if (action == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) { // go forward when right arrow is clicked on remote
				if (view.canGoForward()) {
					view.goForward();
					return true;
				}
			}
			// Keys not taken above are left for the WebView to handle.
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			findViewById(R.id.progress).setVisibility(View.VISIBLE);  
			 
			super.onPageStarted(view, url, favicon);
		}
	}
}
