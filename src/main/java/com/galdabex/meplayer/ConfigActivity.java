/*
 * Builds the settings screen from the setting XML and wires each preference to a handler. List
 * preferences copy their chosen entry label into the summary. The font-size and recording-rate
 * entries open seek-bar dialogs that save to the default shared preferences only when OK is
 * pressed, and a few entries open outside pages in a viewer. Every handler uses the one
 * SharedPreferences read in onCreate, and the recording rate is also copied into Comm.rec_time.
 * Pressing back either leaves normally or switches TabRoot's tab host to its first tab, depending
 * on how the screen was launched.
 */
package com.galdabex.meplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class ConfigActivity extends PreferenceActivity {  
	/**
	 * Default font sizes used when the FONT_SIZE and FONT_SIZE_PORT keys are unset; they are later
	 * parsed with Integer.parseInt, so they must stay numeric text.
	 */
	public static String FONT_SIZE_LAND = "22";
	public static String FONT_SIZE_PORT = "18";
	
    /**
     * Cache of launcher activities, filled only by loadApps and null until then.
     */
    private List<ResolveInfo> mApps;
    
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        if (intent != null){
        	// The caller may force an orientation; without the extra the screen follows the
        	// sensor.
        	this.setRequestedOrientation(intent.getIntExtra("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR));
        }

        // The preferences must be loaded before the findPreference calls below, because most of
        // those results are used without a null check.
        addPreferencesFromResource(R.xml.setting);
        // This single instance is used by the dialog and dismiss handlers created below.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ConfigActivity.this);
        Preference p;
        
        try
        {
            String pkgName = getPackageName();
            // If the package lookup throws, the catch leaves APP_VER with its XML summary and no
            // click handler.
            String versionName = getPackageManager().getPackageInfo(pkgName, 0).versionName; 
        	p = findPreference("APP_VER");
        	p.setSummary(versionName);
        	p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent goMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));   
					startActivity(goMarket); 
					return true;
				}});
        }
        catch(android.content.pm.PackageManager.NameNotFoundException e)
        {
        }
        
        ListPreference lp = (ListPreference)findPreference("LIST_PLAY_NEXT");
        // Shows the label of the stored choice as the summary before the user changes anything.
        lp.setSummary(lp.getEntry());
        lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ListPreference lp = (ListPreference)preference;
				// The change listener runs before the framework stores newValue, so getEntry would
				// still return the old label; setting the value first makes the summary show the
				// new choice.
				lp.setValue(newValue.toString());
				
				preference.setSummary(lp.getEntry());
				return true;
			}		
        });
        
        lp = (ListPreference)findPreference("DIC_KIND");
        lp.setSummary(lp.getEntry());
        lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ListPreference lp = (ListPreference)preference;
				lp.setValue(newValue.toString());				
				preference.setSummary(lp.getEntry());
				
				// The comparison is on the entry value, so it only matches if the values of the
				// two dictionary-app choices are exactly these Korean and English texts.
				if (newValue.toString().equalsIgnoreCase("내 폰에 설치된 사전") || 
					newValue.toString().equalsIgnoreCase("My dictionary App"))
				{
					AppSelectDialog AppChooseDlg = new AppSelectDialog(ConfigActivity.this);
					AppChooseDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							AppSelectDialog dg = (AppSelectDialog)dialog;
							// mInfo stays null when the dialog is dismissed without picking an
							// app, and then the stored DICT_PACKAGE and DICT_CLASS keep their old
							// values.
							if (dg.mInfo != null)
							{
								SharedPreferences.Editor editor = prefs.edit();
								// Both the package and the activity class are stored so that a
								// specific activity of the chosen app can be addressed.
								editor.putString("DICT_PACKAGE", dg.mInfo.activityInfo.packageName);
								editor.putString("DICT_CLASS", dg.mInfo.activityInfo.name);			
								editor.commit();
							}
						}
					});
					AppChooseDlg.show();
				}

				return true;
			}		
        });
        
        final Preference font = findPreference("FONT_SIZE");
        // The size is stored as a string and parsed here, so a non-numeric stored value would
        // throw NumberFormatException.
        font.setSummary("Font Size "  + Integer.parseInt(prefs.getString("FONT_SIZE", FONT_SIZE_LAND)));
        font.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
		        LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.progress_fontsize_dlg, null);
				final SeekBar progress = (SeekBar)layout.findViewById(R.id.progress);
				// The bar runs from 0 to 50 and is offset by 10, giving sizes 10 to 60; a stored
				// 22 becomes progress 12.
				progress.setMax(50);
				progress.setProgress(Integer.parseInt(prefs.getString("FONT_SIZE", FONT_SIZE_LAND)) - 10);

				final TextView textView = (TextView)layout.findViewById(R.id.text);
				textView.setText("size " + (progress.getProgress() + 10));
				// The preview label is drawn at the size being chosen, so the user sees the effect
				// before saving.
				textView.setTextSize(progress.getProgress() + 10);
				
				SeekBar.OnSeekBarChangeListener listen = new SeekBar.OnSeekBarChangeListener(){

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {						
						textView.setText("size " + (seekBar.getProgress() + 10));
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {						
						textView.setText("size " + (seekBar.getProgress() + 10));
						// Both the number and the preview size follow the thumb while it is
						// dragged.
						textView.setTextSize(seekBar.getProgress() + 10);
					}
					
				};
				
				progress.setOnSeekBarChangeListener(listen);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.this).setTitle(
						R.string.landscape_textsize).setView(layout).setPositiveButton(
						R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int button) {
								// The progress is turned back into a size, so progress 12 saves
								// "22"; closing the dialog without OK saves nothing.
								int val = progress.getProgress() + 10;
						    	SharedPreferences.Editor editor = prefs.edit();
						    	editor.putString("FONT_SIZE", String.valueOf(val));
								editor.commit();
								font.setSummary("Font Size "  + val);
								
							}
						});
				builder.create().show();		
				// Returning false leaves the click unmarked as handled, so the preference's
				// default click handling still runs.
				return false;
			}		
        });
        
        // This is the portrait counterpart of the block above, with the same 10 to 60 mapping and
        // a default of 18.
        final Preference font_port = findPreference("FONT_SIZE_PORT");
        font_port.setSummary("Font Size "  + Integer.parseInt(prefs.getString("FONT_SIZE_PORT", FONT_SIZE_PORT)));
        font_port.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
		        LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.progress_fontsize_dlg, null);
				final SeekBar progress = (SeekBar)layout.findViewById(R.id.progress);
				progress.setMax(50);
				progress.setProgress(Integer.parseInt(prefs.getString("FONT_SIZE_PORT", FONT_SIZE_PORT)) - 10);

				final TextView textView = (TextView)layout.findViewById(R.id.text);
				textView.setText("size " + (progress.getProgress() + 10));
				textView.setTextSize(progress.getProgress() + 10);
				
				SeekBar.OnSeekBarChangeListener listen = new SeekBar.OnSeekBarChangeListener(){

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {						
						textView.setText("size " + (seekBar.getProgress() + 10));
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {						
						textView.setText("size " + (seekBar.getProgress() + 10));
						textView.setTextSize(seekBar.getProgress() + 10);
					}
					
				};
				
				progress.setOnSeekBarChangeListener(listen);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.this).setTitle(
						R.string.portrait_textsize).setView(layout).setPositiveButton(
						R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int button) {
								int val = progress.getProgress() + 10;
						    	SharedPreferences.Editor editor = prefs.edit();
						    	editor.putString("FONT_SIZE_PORT", String.valueOf(val));
								editor.commit();
								font_port.setSummary("Font Size "  + val);
								
							}
						});
				builder.create().show();		
				return false;
			}		
        });
        
        lp = (ListPreference)findPreference("REPEAT_COUNT");
        lp.setSummary(lp.getEntry());
        lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ListPreference lp = (ListPreference)preference;
				lp.setValue(newValue.toString());
				
				preference.setSummary(lp.getEntry());
				return true;
			}		
        });
        
        lp = (ListPreference)findPreference("HIDE_WORD");              
        lp.setSummary(lp.getEntry());
        // A final copy is kept so the stored value can still be read further down, after lp has
        // been reassigned.
        final ListPreference lp_word = lp;
        lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ListPreference lp = (ListPreference)preference;
				lp.setValue(newValue.toString());
				
				preference.setSummary(lp.getEntry());

				// A value of "0" disables the CHECKBTN_SHOW option and any other value enables it;
				// the check at load time below applies the same rule.
				if(newValue.equals("0")){
					Preference p = ConfigActivity.this.findPreference("CHECKBTN_SHOW");
					p.setEnabled(false);
				}else{
					Preference p = ConfigActivity.this.findPreference("CHECKBTN_SHOW");
					p.setEnabled(true);
				}
				
				return true;
			}		
        });
               
        lp = (ListPreference)findPreference("LIST_BACK_COLOR");
        lp.setSummary(lp.getEntry());
        lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ListPreference lp = (ListPreference)preference;
				lp.setValue(newValue.toString());
				
				// This setting takes effect only after a restart, so both the summary and a toast
				// say so.
				preference.setSummary(lp.getEntry() + "\n" + ConfigActivity.this.getString(R.string.after_restart));

				Toast.makeText(getBaseContext(), R.string.after_restart, Toast.LENGTH_LONG).show();
				return true;
			}		
        });
        
        Preference cafeAccess = findPreference("CAFE");
        // CAFE may be absent from the XML, so its handler is attached only when the preference
        // exists.
        if( cafeAccess != null)
        {
        	cafeAccess.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent viewMovie = new Intent(android.content.Intent.ACTION_VIEW, 
								Uri.parse("http://community.example/board/1")); 
					startActivity(viewMovie);
					return false;
				}		
	        });
        }
        
        CheckBoxPreference cp = (CheckBoxPreference)findPreference("CHECKBTN_SHOW");
        // Sets the starting enabled state of CHECKBTN_SHOW from the stored HIDE_WORD value, using
        // the same rule as the change listener.
        if(!lp_word.getValue().equals("0")){
        	cp.setEnabled(true);
        }
        else{
        	cp.setEnabled(false);
        }
        
        lp = (ListPreference)findPreference("RECORD_VOLUME");
        lp.setSummary(lp.getEntry());
        lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ListPreference lp = (ListPreference)preference;
				lp.setValue(newValue.toString());
				
				preference.setSummary(lp.getEntry());
				return true;
			}		
        });
        
        lp = (ListPreference)findPreference("ABRepeatHow");
        lp.setSummary(lp.getEntry());
        lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ListPreference lp = (ListPreference)preference;
				lp.setValue(newValue.toString());
				
				preference.setSummary(lp.getEntry());
				return true;
			}		
        });
         
        // pref is effectively final, so the OK handler below can capture it.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ConfigActivity.this);
        // The default rate is 120 percent.
        Comm.rec_time = pref.getInt("REC_TIME", 120);
        
		Preference rec = findPreference("REC_TIME");
		rec.setSummary(Comm.rec_time + "%");
        if( rec != null)
        {
        	rec.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
				@Override
				public boolean onPreferenceClick(final Preference rec) { 				
			        LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
					View layout = inflater.inflate(R.layout.progress_dlg, null);
					final SeekBar progress = (SeekBar)layout.findViewById(R.id.progress);
					// The bar runs from 0 to 120 and is offset by 80, giving 80% to 200%; the
					// default of 120 becomes progress 40.
					progress.setMax(120);
					progress.setProgress(Comm.rec_time - 80);
					final TextView textView = (TextView)layout.findViewById(R.id.timerate);
					textView.setText((progress.getProgress() + 80) + "%");
					
					SeekBar.OnSeekBarChangeListener listen = new SeekBar.OnSeekBarChangeListener(){

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {						
							textView.setText((seekBar.getProgress() + 80) + "%");
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {						
							textView.setText((seekBar.getProgress() + 80) + "%");
						}
						
					};
					
					progress.setOnSeekBarChangeListener(listen);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.this).setTitle(
							R.string.rec_time_title).setMessage(
							R.string.rec_time_desc).setView(layout).setPositiveButton(
							R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int button) {
						        	SharedPreferences.Editor editor = pref.edit();
						        	// Unlike the font sizes, the rate is stored as an int, and it
						        	// is copied into Comm.rec_time so other code sees the new rate
						        	// without reading preferences again.
						        	editor.putInt("REC_TIME", progress.getProgress() + 80);
									editor.commit();
									Comm.rec_time = progress.getProgress() + 80;
									rec.setSummary(Comm.rec_time + "%");
								}
							});
					builder.create().show();		
					return false;
				}		
	        });
        }
        
        Preference reset = findPreference("RESET");
        if( reset != null)
        {
        	reset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// RESET only shows a toast and changes no settings.
					Toast.makeText(ConfigActivity.this, "Comming soon !", Toast.LENGTH_SHORT).show();
					return true;
				}		
	        });
        }
    }

    @Override
	public void onBackPressed() {
    	Intent intent = getIntent();
    	
    	// FROM_PLAY set to 1 means the screen was opened from playback, so back closes it
    	// normally; otherwise, when a tab host exists, back switches to tab 0 instead of leaving.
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
    
	/**
	 * Asks the package manager for launcher activities only while the cache is null or empty, so
	 * later calls reuse the first result.
	 */
	private void loadApps() {
		if (mApps == null || mApps.size() == 0) {
		    final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	
		    final PackageManager pm = getPackageManager();
		    mApps = pm.queryIntentActivities(mainIntent, 0);
		}
	}
	

}
