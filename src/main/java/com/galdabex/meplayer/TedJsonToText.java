/*
 * Converts a JSON subtitle file into timed text entries on the shared Comm.timeTextArray. The
 * whole file is read into one JSONObject holding an int "introDuration" and a "subtitle" array of
 * language objects, each with "captions" and "langDisplayName". Each caption's start is shifted by
 * introDuration. Blank entries mark gaps of more than 300 after the previous caption and the end
 * of each language. Any exception makes the method return null, though entries already appended
 * stay in the shared list.
 */
package com.galdabex.meplayer;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TedJsonToText {
    public static ArrayList<TimeText> getConvertedList(String filePath)  {
        ArrayList<TimeText> list = Comm.timeTextArray;

        FileInputStream fis;
        try {
            fis = new FileInputStream(filePath);
            BufferedReader rd = new BufferedReader(new InputStreamReader(fis));
            StringBuffer sb = new StringBuffer();

            String str;
            while ((str = rd.readLine()) != null) {
                sb.append(str).append("\r\n");
            }
            rd.close();
            JSONObject jo = new JSONObject(sb.toString());
            int introDuration = jo.getInt("introDuration");
            JSONArray jArr = jo.getJSONArray("subtitle");

            int time = 0;
            // lastEnd is not reset between languages, so a language's first caption is measured
            // against where the previous language ended.
            int lastEnd = 0;
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject language = (JSONObject) jArr.get(i);

                JSONArray captions = language.getJSONArray("captions");
                String cls = language.getString("langDisplayName");
                Comm.clsList.add(cls);
                for (int j = 0; j < captions.length(); j++) {
                    JSONObject cap = (JSONObject) captions.get(j);

                    time = cap.getInt("startTime") + introDuration;
                    // Example: with lastEnd 5000 and time 5600, the gap of 600 exceeds 300, so a
                    // blank entry lands at 5100 and lastEnd becomes 5100. With time 5200, the gap
                    // of 200 adds no blank.
                    if(time - lastEnd > 300)
                        list.add(new TimeText(lastEnd += 100, "", cls));
                    list.add(new TimeText(time, cap.getString("content"), cls));
                    lastEnd = time + cap.getInt("duration");
                }
                // A closing blank entry follows each language's last caption, 100 after that
                // caption's end.
                list.add(new TimeText(lastEnd + 100, "", cls));
            }
        } catch (Exception e) {
            try {
                Log.d("ME", "error=" + e.toString());
                e.printStackTrace();
                // Returning null drops the list reference, but labels added to Comm.clsList and
                // entries already in Comm.timeTextArray before the failure remain.
                return null;
            }catch (Exception e2){
                Log.d("ME", "TedJsonToText Exception" + e2.getMessage());
                return null;
            }
        }
        Log.d("ME", "TedJsonToText OK OK");
        return list;
    }

    /**
     * Adds a label only when no existing entry equals it, scanning the whole list each time.
     */
    static void addCls(String text){

        for(int i = 0; i < Comm.clsList.size(); i++){
            if(Comm.clsList.get(i).equals(text)) return;
        }
        Comm.clsList.add(text);
    }
}
