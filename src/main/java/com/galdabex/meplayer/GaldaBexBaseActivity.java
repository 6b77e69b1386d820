/*
 * Base activity that picks the light or dark theme from Comm.BackgroundTheme and gets a
 * FirebaseAnalytics instance that subclasses can use.
 */
package com.galdabex.meplayer;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class GaldaBexBaseActivity extends Activity {

	public FirebaseAnalytics mFirebaseAnalytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the views created
        // afterwards.
        if (Comm.BackgroundTheme == 0)
            setTheme(R.style.AppTheme);
        else
            setTheme(R.style.myDarkTheme);
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

	@Override
	protected void onStart() {
		super.onStart();

		@SuppressWarnings("unused")
		MePlayerApp application = (MePlayerApp) getApplication();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
