package com.galdabex.meplayer;

/**
 * Landscape player for videos without subtitles; MoviePlayNoCaptionActivity gives any subclass
 * the landscape layout.
 */
public class MoviePlayNoCaptionLandscapeActivity extends MoviePlayNoCaptionActivity {
}
