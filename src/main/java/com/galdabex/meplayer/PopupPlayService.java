package com.galdabex.meplayer;

/**
 * Popup window of the captioned player; PopupPlayServiceNoCaption does the work.
 */
public class PopupPlayService extends PopupPlayServiceNoCaption {
}
