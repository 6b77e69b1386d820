/*
 * One subtitle entry: a time, its text, and the label (cls) of the subtitle source it came from.
 */
package com.galdabex.meplayer;

public class TimeText {
    public int time;
    public String text;
    public String cls;
    int time2;
    String text2;
    boolean isRepeat = false;
    boolean isHide = false;

    public TimeText(int time, String text, String cls) {
        this.time = time;
        this.text = text;
        this.cls = cls;
    }

    /**
     * Shows the time and text only, omitting the label.
     */
    @Override
    public String toString() {
        return time + " - " + text;
    }
}
