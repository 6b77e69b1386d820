package com.galdabex.meplayer.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import com.galdabex.meplayer.MovieListActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's Activity shadow keeps the first dialog of an id whatever removeDialog does; the
 * movie list runs the framework's own managed dialogs instead, as on a device.
 */
@Implements(value = MovieListActivity.class, isInAndroidSdk = false)
public class RealManagedDialogs extends ShadowActivity {
    /**
     * The MovieListActivity this shadow is attached to.
     */
    @RealObject
    Activity real;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(FrameworkDialogs.class, real).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(FrameworkDialogs.class, real).removeDialog(id);
    }

    @ForType(Activity.class)
    interface FrameworkDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
