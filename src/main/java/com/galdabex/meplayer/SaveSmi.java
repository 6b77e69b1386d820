/*
 * Writes subtitle lines as a SAMI document: a fixed header, one SYNC entry for each TimeText with
 * a non-empty class, then the closing tags. The DocumentFile overload opens the file's URI through
 * the content resolver and delegates to the stream overload; both return false on any exception.
 */
package com.galdabex.meplayer;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import java.io.OutputStream;
import java.util.ArrayList;

public class SaveSmi {
    public static boolean saveToSmiFile(Context context, DocumentFile file, ArrayList<TimeText> textlist)
    {
			try {
                OutputStream os = context.getContentResolver().openOutputStream(file.getUri());
                return saveToSmiFile(context, os, textlist);
            }
			catch(Exception e)	{
                e.printStackTrace();
				return false;
			}
    }
    public static boolean saveToSmiFile(Context context, OutputStream os, ArrayList<TimeText> textlist)
    {
			// try-with-resources on the passed stream closes it whether the write succeeds or
			// fails.
			try (os) {
				os.write("<SAMI>\n<HEAD>\n<!--\nThis file was edited by by MePlayerMovie App for synchronize to mp4 and subtitles.\n-->\n</HEAD>\n<BODY>\n".getBytes());
				for (TimeText tt: textlist)
				{
                    String  cls = tt.cls;
                    if (cls == null || cls.length() <= 0)
                    	continue;
					// Example: time 1500, class X and text with a line break between a and b write
					// <SYNC Start=1500><P Class=X>, then a<br>b on the next line.
					String	str = "<SYNC Start=";
					str += tt.time;
					str += "><P Class=";
					str += cls;
					str += ">\n";
					if (tt.text.length() > 0)
                        str += tt.text.replace("\n", "<br>") + "\n";
                    // getBytes encodes with the platform default charset.
                    os.write(str.getBytes());
                }
				os.write("</BODY>\n</SAMI>".getBytes());
			}
			catch(Exception e)	{
                e.printStackTrace();
				return false;
			}
		return true;
	}
}
