/*
 * Hosts MovieListActivity inside an ActivityGroup and keeps a stack of shown views so back returns
 * to the previous one. replaceView pushes a view and shows it, and back pops it and shows the one
 * beneath. At the root, back needs a second press within two seconds, which closes the database
 * and finishes. The static group holds the last created instance, which onBackPressed calls.
 */
package com.galdabex.meplayer;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.util.ArrayList;

public class TabGroupOne extends ActivityGroup {
    public ArrayList<View> history;
    public static TabGroupOne group;
    boolean isTwoClickClose = false;
    Toast toast = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        history = new ArrayList<View>();
        group = this;

        Intent it = new Intent(this, MovieListActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
        Window window = getLocalActivityManager().startActivity(
        "List", it);
        replaceView(window.getDecorView());
    }
    public void replaceView(View newView) {
        history.add(newView);
        setContentView(newView);
    }
    public void back() {
    
        if(history.size()>1) {
            history.remove(history.size()-1);
            setContentView(history.get(history.size()-1));
            // After popping, FolderListActivity's adapter, if set, is told its data changed so its
            // list redraws.
            if(FolderListActivity.adapter != null)
                FolderListActivity.adapter.notifyDataSetChanged(); 
        } else {
            if(isTwoClickClose == false){
                toast = Toast.makeText(this, R.string.twoClickClose, Toast.LENGTH_SHORT);
                toast.show();
                isTwoClickClose = true;

                // The two-second timer only clears the flag when it ends; its ticks do nothing.
                new CountDownTimer(2000, 1500){

                    @Override
                    public void onFinish() {
                        isTwoClickClose = false;
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }
                    
                }.start();
            }
            else{
                if(toast != null) toast.cancel();
                Comm.closeDatabase();
                finish();
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        group.back();
        return;
    }
}
