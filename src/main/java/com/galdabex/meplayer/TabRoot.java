/*
 * Root screen that hosts four activity tabs (movie list group, bookmarks, dictionary history,
 * settings) in a TabHost. onCreate applies the light or dark theme from the LIST_BACK_COLOR
 * preference and records the choice in Comm.BackgroundTheme. It then asks for
 * WRITE_EXTERNAL_STORAGE, and only when that is granted does start() build the layout and tabs.
 * start() also acts on optional "url"/"msg" intent extras and wires the header buttons. The "more"
 * button shows a popup menu picked by the current tab, and menu clicks are forwarded to the
 * matching tab activity's instance. onDestroy empties the shared static lists held in Comm.
 */
package com.galdabex.meplayer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;
import java.util.Locale;

// 최상위 홈   Root 는 TabHost를 가진다.
public class TabRoot extends TabActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Set to this instance in onCreate so other classes can reach the root activity; it keeps
     * referring to it until another instance replaces it.
     */
    public static Activity rootActivity = null;
    public static final int MARKET = 1;
    public static final int TSTORE = 2;
    public static final int APP_STORE = 2;
    public static final int OLLEH = 3;
    public static final int UPLUS = 4;
    public static final int NAVER = 5;

    /**
     * Stays null until start() runs after the permission grant, so nothing that reads it may run
     * before that callback.
     */
    public static TabHost tabHost = null;
    public static Boolean licensed = true;
    public static final String RUNOKCOUNT = "RUNOK";
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    private static final byte[] SALT = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        rootActivity = this;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference is stored as a string and parsed here, so a non-numeric value throws
        // NumberFormatException; "0" selects the light theme and any other number the dark one.
        int listbk = Integer.parseInt(pref.getString("LIST_BACK_COLOR", "0"));
        if(listbk == 0){
            Comm.BackgroundTheme = 0;
            setTheme(R.style.AppTheme);
        }else {
            setTheme(R.style.myDarkTheme);
            Comm.BackgroundTheme = 1;
        }
        // setTheme is called before super.onCreate and before any content view exists, so the
        // chosen theme applies to every view this activity creates.
        super.onCreate(savedInstanceState);
        // On grant the UI is built; on denial a toast lists the denied permissions and the
        // activity finishes, so the tabs never appear without the permission.
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                start();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                Toast.makeText(TabRoot.this, getString(R.string.permission_denied) + "\n"+deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
                finish();
            }
        };

        // check() works asynchronously, so start() runs later from the listener; code placed after
        // this call cannot assume the layout or tabHost exists.
        new TedPermission(this)
                .setPermissionListener(permissionlistener)
                .setRationaleMessage(getString(R.string.rationale_message))
                .setDeniedMessage(getString(R.string.denied_message))
                .setGotoSettingButtonText(getString(R.string.setting))
                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .check();
    }
    //-----------------------
    protected void start() {
        // From here the tabs are built, which is why this work is deferred until the storage
        // permission is granted.
        setContentView(R.layout.tab_root);
        tabHost = getTabHost();//여기서(TabRoot.java : tab_root.xml) TAB가 이루어진다.
        tabHost.setup();

        // Lollipop and newer get custom indicator views with a selection underline; older versions
        // get plain text indicators with the same four tabs in the same order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            makeTabHostSDK21plus();
        } else {
            makeTabHostSDK20below();
        }

        tabHost.setCurrentTab(0);

        CommonMethod.GetlPreference(this, RUNOKCOUNT);

        Intent intent = getIntent();
        if (intent != null) {
            final String url = intent.getStringExtra("url");
            final String msg = intent.getStringExtra("msg");
            Log.d("ME", "getStringExtra(url) = " + url);
            Log.d("ME", "getStringExtra(msg) = " + msg);
            // With a non-empty msg, a dialog appears, and OK opens url only if one was given
            // (msg="x", url=null just closes). With no msg but a url, the url opens at once. The
            // dialog is not cancelable, so the back key cannot dismiss it.
            if (msg != null && msg.length() > 0) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.notice)
                        .setMessage(msg)
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (url != null && url.length() > 0) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(intent);
                                }
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel, null)
                        .setCancelable(false)
                        .create()
                        .show();
            } else if (url != null && url.length() > 0) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        }
        findViewById(R.id.tvGoStudyHistory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(TabRoot.this, StudyHistoryActivity.class);
                startActivity(i);
            }
        });
        findViewById(R.id.btn_more).setOnClickListener(this);
        findViewById(R.id.btn_download).setOnClickListener(this);

        // The download button stays visible only when the device language is Korean ("ko",
        // compared ignoring case).
        if(!"ko".equalsIgnoreCase(Locale.getDefault().getLanguage())){
            findViewById(R.id.btn_download).setVisibility(View.GONE);
        }
    }
    //-----------------------
    void makeTabHostSDK21plus(){
        // Each indicator's tag is set to the same string as its tab spec id; the tab-change
        // listener below relies on that match to find which underline to show.
        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_widget, null);
        tabIndicator.setTag("tab1");
        TextView txt = (TextView) tabIndicator.findViewById(R.id.txt);
        txt.setText(this.getResources().getText(R.string.movie));
        View curLine = tabIndicator.findViewById(R.id.curLine);
        // Only the first tab's underline starts visible, which matches setCurrentTab(0) in
        // start().
        curLine.setVisibility(View.VISIBLE);
        tabHost.addTab(tabHost.newTabSpec("tab1")
                .setIndicator(tabIndicator)
                .setContent(new Intent(this, TabGroupOne.class)));

        tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_widget, null);
        tabIndicator.setTag("tab2");
        txt = (TextView) tabIndicator.findViewById(R.id.txt);
        txt.setText(this.getResources().getText(R.string.bookmark));
        // The bookmark tab's intent carries FLAG_ACTIVITY_CLEAR_TOP, unlike the other three tabs.
        tabHost.addTab(tabHost.newTabSpec("tab2")
                .setIndicator(tabIndicator)
                .setContent(new Intent(this, BookmarkListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));

        tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_widget, null);
        tabIndicator.setTag("tab3");
        txt = (TextView) tabIndicator.findViewById(R.id.txt);
        txt.setText(this.getResources().getText(R.string.dictionary));
        tabHost.addTab(tabHost.newTabSpec("tab3")
                .setIndicator(tabIndicator)
                .setContent(new Intent(this, DictHistoryActivity.class)));


        tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_widget, null);
        tabIndicator.setTag("tab4");
        txt = (TextView) tabIndicator.findViewById(R.id.txt);
        txt.setText(this.getResources().getText(R.string.setting));
        tabHost.addTab(tabHost
                .newTabSpec("tab4")
                .setIndicator(tabIndicator)
                .setContent(new Intent(this, ConfigActivity.class)));


        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {

        }

        // Only the selected tab shows its underline
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                DLog.d( "sel tabid = " + tabId);
                // Every indicator's tag is compared with the selected tab id: the match shows its
                // curLine, and every other indicator hides its curLine with INVISIBLE, so the tab
                // keeps its size.
                for(int i = 0; i < tabHost.getTabWidget().getChildCount(); i++){
                    View tab_ind = tabHost.getTabWidget().getChildTabViewAt(i);
                    String tag = tab_ind.getTag().toString();
                    if(tag.equalsIgnoreCase(tabId)){
                        tab_ind.findViewById(R.id.curLine).setVisibility(View.VISIBLE);
                    }else{
                        tab_ind.findViewById(R.id.curLine).setVisibility(View.INVISIBLE);
                    }
                }

            }
        });
    }
    //---------------------------------------
    void makeTabHostSDK20below(){
        // Text-only indicators are used here and no change listener is set, since these indicators
        // have no underline view.
        tabHost.addTab(tabHost
                .newTabSpec("tab1")
                .setIndicator(getResources().getText(R.string.movie))
                .setContent(new Intent(this, TabGroupOne.class)));

        tabHost.addTab(tabHost
                .newTabSpec("tab2")
                .setIndicator(getResources().getText(R.string.bookmark))
                .setContent(new Intent(this, BookmarkListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));

        tabHost.addTab(tabHost
                .newTabSpec("tab3")
                .setIndicator(getResources().getText(R.string.dictionary))
                .setContent(
                        new Intent(this, DictHistoryActivity.class)
                ));

        tabHost.addTab(tabHost
                .newTabSpec("tab4")
                .setIndicator(getResources().getText(R.string.setting))
                .setContent(
                        new Intent(this, ConfigActivity.class)
                ));

    }
    /**
     * The static lists in Comm outlive the activity, so they are emptied here before the activity
     * goes away, and MovieListActivity's static list is dropped.
     */
    @Override
    protected void onDestroy() {
        if(Comm.wordsList != null){
            Comm.wordsList.clear();
        }
        if(Comm.bookmarksList != null){
            Comm.bookmarksList.clear();
        }
        if(Comm.moviesList != null){
            Comm.moviesList.clear();
        }
        if(Comm.foldersList != null){
            Comm.foldersList.clear();
        }
        if(Comm.showList != null){
            Comm.showList.clear();
        }
        MovieListActivity.moviesList = null;

        super.onDestroy();
    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    //----------------------------------------
    private void showAlertDailog(String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(msg);
        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (!licensed) {
                    finish();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.btn_more:{
                // The menu follows the visible tab: 0 uses menu_movielist, 1 uses menu_bookmark, 2
                // uses menu_dict_list, and any other index (3, settings) falls back to
                // R.menu.menu.
                int tabIndex = tabHost.getCurrentTab();
                int menuId = R.menu.menu;
                if(tabIndex == 0)
                    menuId = R.menu.menu_movielist;
                else if(tabIndex == 1)
                    menuId = R.menu.menu_bookmark;
                else if(tabIndex == 2)
                    menuId = R.menu.menu_dict_list;

                PopupMenu popup = new PopupMenu(this, v);
                getMenuInflater().inflate(menuId, popup.getMenu());
                popup.setOnMenuItemClickListener(this);
                popup.show();

                break;}
            case R.id.btn_download:{
                Intent i = new Intent(this, DownloadCollectionActivity.class);
                startActivity(i);
                break;}
        }
    }


    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Each action is forwarded by item id to the activity that owns it, through that class's
        // static getInstance(); unknown ids return false so the event is not consumed.
        switch (menuItem.getItemId()){
            case R.id.sort:
                MovieListActivity.getInstance().onMenuItemClick(menuItem);
                return true;
            case R.id.saveBookmark:
                BookmarkListActivity.getInstance().onMenuItemClick(menuItem);
                return true;
            // Both ids fall through to the dictionary history activity.
            case R.id.saveFindWords:
            case R.id.dictionary:
                DictHistoryActivity.getInstance().onMenuItemClick(menuItem);
                return true;
            case R.id.studyHistory:
                Intent i = new Intent(this, StudyHistoryActivity.class);
                startActivity(i);
                return true;
        }
        return false;
    }
}
