package com.galdabex.meplayer.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Replaces Robolectric's fake TabSpec shadow so that the framework's own TabSpec runs. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
