/*
 * Converts an HTML-like subtitle file into timed text entries. The first line is a label for the
 * file; each later line holding "<a href" yields one entry. The entry's time comes from the number
 * inside the href quotes plus 15300, and its text lies between '>' and "</a>", which may span
 * several lines. Entries go onto the shared Comm.timeTextArray, and the label is added to
 * Comm.clsList.
 */
package com.galdabex.meplayer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TedHtmlToText {
    public static ArrayList<TimeText> getConvertedList(String filePath) throws IOException {
        // This is the shared list, not a new one, so entries are appended after whatever it
        // already holds, and the caller gets the same list back.
        ArrayList<TimeText> list = Comm.timeTextArray;
        int time = 0;
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
        // The file must have at least one line: an empty file makes readLine return null and trim
        // throws.
        String cls = br.readLine().trim();
        // combine multiple lines to the single line
        while (true) {
            String line = br.readLine();
            if(line == null) break;
            if(line.trim().length() == 0) continue;

            if(line.contains("<a href")){
                // For '<a href="#1200">Hi</a>', indexStart is 9 and indexEnd is 14, so the
                // substring is "#1200"; that parses to 1200 and becomes a time of 16500.
                int indexStart = line.indexOf('"', 0) + 1;
                int indexEnd = line.indexOf('"', indexStart + 1);

                try {
                    // If the number does not parse, time keeps its previous value (0 before the
                    // first entry), so the entry reuses the last timestamp.
                    time = Integer.parseInt(line.substring(indexStart, indexEnd).replace("#", "")) + 15300;
                } catch (NumberFormatException e) {
                }
                int indexStartText = line.indexOf('>', indexStart);
                int indexEndText = line.indexOf("</a>", indexStartText + 1);
                // When "</a>" is on the same line, the text between the tags is taken directly.
                // Otherwise the text after '>' is joined with the following lines by "\n" until a
                // line holding "</a>". If the file ends first, that text is dropped.
                if(indexStartText  >= 0 && indexEndText > 0) {
                    String rightText = line.substring(indexStartText + 1, indexEndText);
                    list.add(new TimeText(time, rightText, cls));
                }else
                {
                    String rightText = line.substring(indexStartText + 1);
                    while(true){
                        String txt = br.readLine();
                        if (txt == null) break;
                        int end = txt.indexOf("</a>", 0);
                        // "</a>" may start the line, so index 0 counts as found.
                        if(end >= 0){
                            rightText += "\n" + txt.substring(0, end);
                            list.add(new TimeText(time, rightText, cls));
                            break;
                        }
                        rightText += "\n" + txt;
                    }
                }
            }
        }

        br.close();
        // The label is appended without a duplicate check, so converting two files with the same
        // first line adds it twice.
        Comm.clsList.add(cls);
        return list;
    }
}
