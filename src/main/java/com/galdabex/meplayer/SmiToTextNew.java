/*
 * Turns a SAMI subtitle file into timed cues appended to the shared Comm.timeTextArray, and
 * records each P class it finds in Comm.clsList. ICU's CharsetDetector guesses the charset from
 * sampled bytes, and then the file is read line by line. Each SYNC line ends the cue before it:
 * the text gathered since the earlier SYNC is flushed, with its time nudged around blank cues. The
 * new line's start time, class and first text are then taken up, and cleanText turns the gathered
 * markup into shown text.
 */
package com.galdabex.meplayer;

import com.ibm.icu.text.CharsetDetector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringEscapeUtils;

public class SmiToTextNew
{
	public static ArrayList<TimeText> getConvertedList(String subFilePath)
	{
	    // Cues go into the shared list as it stands; this method does not clear it, so earlier
	    // entries stay in front.
	    ArrayList<TimeText> tasks = Comm.timeTextArray;
	    
	    try
	    {
	        String charSet = "";
	        CharsetDetector detector = new CharsetDetector();
	        FileInputStream fileInputStream = new FileInputStream(subFilePath);
	        byte[] bytes = new byte[2048];
	        int len = fileInputStream.read(bytes, 0, bytes.length);
	        detector.setText(bytes);
	        charSet = detector.detect().getName();
	        DLog.d("Detector=" + detector.detect().getName());
	        // An ISO-8859 or Big5 guess is checked again on up to four later samples, each
	        // skipping a quarter of the file length past where the last read stopped, so a
	        // 40000-byte file is sampled near bytes 12048, 24096 and on. Sampling stops at the
	        // first guess that is not ISO-8859; a Big5 guess does not stop it, and a read past the
	        // end keeps the last guess.
	        if(charSet.contains("ISO-8859") || charSet.contains("Big5")){
	            File subFile = new File(subFilePath);
	            long subFileLen = subFile.length();
	            for(int i=0; i<4; i++){
	                fileInputStream.skip(subFileLen/4);
	                len = fileInputStream.read(bytes, 0, bytes.length);
	                if(len > 0){
	                    detector.setText(bytes);
	                    charSet = detector.detect().getName();
	                    DLog.d("Detector_" + i + " =" + detector.detect().getName());
	                    if(!charSet.contains("ISO-8859")) break;
	                }
	            }	            
	        }        
            DLog.d("Detector=" + detector.detect().getName() );
            fileInputStream.close();
            
		    // The file is opened again from its start with the guessed name; a name Java cannot
		    // map raises UnsupportedEncodingException, an IOException, so the method returns null.
		    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(subFilePath), charSet));
		    String line;
		    boolean isSync = false;
		    int start = 0;
		    int lastStart = 0;
		    String cls = "";
		    String sOut = "";
            boolean isMePlayer = false;
		    while((line = reader.readLine()) != null)
		    {
                // Once this marker line is seen, gap nudging is skipped for every later cue, so
                // their times stay as written.
                if(line.contains("MePlayerMovie App"))
                    isMePlayer = true;
		        if(line.toUpperCase().contains("<SYNC"))
		        {
		            try
		            {
		                // start still holds the previous SYNC's time and sOut that cue's text;
		                // while start is 0, as before the first SYNC, nothing is flushed.
		                if(start != 0)
		                {
		                    if (!isMePlayer && tasks.size() > 0){
		                        // diff is the gap between the cue being flushed and the one before
		                        // it. Under a second after a blank cue, the blank is removed and
		                        // this cue moves back half the gap: lastStart 5000 and start 5600
		                        // give 5300. A longer gap moves the blank 200 ms later and this
		                        // cue 200 ms earlier, so 5000 and 8000 become 5200 and 7800.
		                        int diff = start-lastStart;
		                        if(diff < 1000){
                                    if(tasks.get(tasks.size() -1).text.length() == 0){
                                        tasks.remove(tasks.size() - 1);
                                        start -= (diff/2);
                                    }
                                }else{
                                    if(tasks.get(tasks.size() -1).text.length() == 0){
                                        tasks.get(tasks.size() -1).time+=200;
                                        start-=200;
                                    }
							    }
		                    }
		                    tasks.add(new TimeText(start, cleanText(sOut), cls));
		                    // A start pushed below zero is still stored, followed by a blank cue
		                    // at 0, and lastStart becomes 0.
		                    if(start < 0){
		                        tasks.add(new TimeText(0, "", cls));
		                        lastStart = 0;
		                    }else
		                        lastStart = start;

		                    sOut = "";
		                }
		                try
		                {
		                    int t = line.indexOf(">");
		                    try
		                    {
		                        // For '<SYNC Start=1000><P Class=X>' the digits between the first
		                        // '=' and the first '>' give 1000.
		                        start = Integer.parseInt(line.substring(line.indexOf("=") + 1,  t));
		                    }
		                    catch(NumberFormatException ex)
		                    {
		                        DLog.d("line=" + line);
		                        // Fallback: the line is cut to begin at the SYNC tag, whatever its case,
		                        // and t is taken again from the cut line.
		                        line = line.substring(line.toUpperCase().indexOf("<SYNC"));
		                        t = line.indexOf(">");
		                        String numPart = line.substring(line.indexOf("=") + 1, t);
		                        // Non-digits become spaces and the first run of digits is taken,
		                        // so 'Start="1000"' gives 1000; with no digits the split yields an
		                        // empty string and the parse below fails.
		                        numPart = numPart.replaceAll("[^0-9]", " ").trim();
		                        String arLine[] = numPart.split(" ");
		                        try
		                        {
		                            start = Integer.parseInt(arLine[0]);
		                        }
		                        catch(NumberFormatException ex2)
		                        {
		                            start = lastStart + 1;
		                        }
		                    }

		                    // The class is the value after the first '=' in the P tag, up to its
		                    // '>'. A SYNC line without a P tag keeps the previous class.
		                    String t1 = line.substring(line.toUpperCase().indexOf("<P")+1);
                            if(line.toUpperCase().contains("<P") && t1.indexOf("=") > 0){
                                cls = t1.substring(t1.indexOf("=") + 1, t1.indexOf(">"));
		            		    if(cls.length() > 0) addCls(cls);
                            }
		                    // The text is what follows the second '>', dropping the SYNC tag and
		                    // the tag after it: '<SYNC Start=1000><P Class=X>Hello' leaves
		                    // 'Hello'.
		                    sOut = line.substring(line.indexOf(">") + 1,line.length());

		                    try
		                    {
		                        sOut = sOut.substring(sOut.indexOf(">") + 1, sOut.length());
		                    }
		                    catch(Exception ex)
		                    {

		                    }
		                }
		                catch(Exception ex)
		                {

		                }
		            }
		            catch(Exception ex)
		            {

		            }
		            isSync = true;
		        }
		        else if(isSync)
		        {
		            // Lines after a SYNC are joined with no separator; breaks come only from br
		            // tags in cleanText.
		            sOut += line;
		        }
		        
		    }
		    // The last cue is added with its own text, which is blank when a closing blank cue ends
		    // the file.
		    tasks.add(new TimeText(start, cleanText(sOut), cls));
		    reader.close();
	        if(Comm.clsList.size() == 0)
	            Comm.clsList.add("default"); // for smi files without a P class
		    return tasks;
	    }
	    catch(IOException ex)
	    {
	        DLog.d("SmiToTextNew Exception" + ex.getMessage());
	    }
	    // Null is returned when opening or reading the file fails with an IOException.
	    return null;
	}
	
	/**
	 * Splits on ':', ' ' and ',' and reads up to four fields as hours, minutes, seconds and
	 * milliseconds: '00:01:02,500' gives 62500. Fewer fields are read from hours down, so '5' is
	 * five hours; a non-numeric field gives -1 and empty input 0.
	 */
	static int parseTime(String timecodeStr) 
	{
	    int times = 0;
	    StringTokenizer tokenizer = new StringTokenizer(timecodeStr, ": ,");
	    try
	    {
		    if (tokenizer.hasMoreTokens()) 
		    {
		        times = Integer.parseInt(tokenizer.nextToken()) * 3600000;
		        if (tokenizer.hasMoreTokens()) 
		        {
		            times += Integer.parseInt(tokenizer.nextToken()) * 60000;
		            if (tokenizer.hasMoreTokens()) 
		            {
		                times += Integer.parseInt(tokenizer.nextToken()) * 1000;
		                if (tokenizer.hasMoreTokens())
		                {
		                     times += Integer.parseInt(tokenizer.nextToken());
		                }
		            }
		        }
		    }
	    }
	    catch(NumberFormatException ex)
	    {
	        times = -1;
	    }
	    return times;

	}	 

	/**
	 * A cue's text as shown: br tags become line breaks, other tags and non-breaking spaces are
	 * dropped, HTML entities are decoded and the ends are trimmed.
	 */
	static String cleanText(String sOut)
	{
		// Only the exact lowercase '<br>' becomes a break; spellings such as '<BR>' or '<br/>' are
		// removed by the tag pattern below.
		sOut = sOut.replace("<br>", "\n");
		if (sOut.contains("<"))
			sOut = sOut.replaceAll("<(/)?([a-zA-Z]*)(\\s[a-zA-Z]*=[^>]*)?(\\s)*(/)?>", "");
		if(sOut.contains("&"))
			sOut = sOut.replace("&nbsp;", "").replace("&nbsp", "");
		sOut = StringEscapeUtils.unescapeHtml4(sOut);
		return sOut.trim();
	}

    /**
     * Adds cls to Comm.clsList only when no equal string is already there, keeping first-seen
     * order.
     */
    static void addCls(String cls){
        boolean found = false;
        for(int i=0; i<Comm.clsList.size();i++)
        {
            if(Comm.clsList.get(i).equals(cls)){
                found = true;
                break;
            }
        }
        if(!found) Comm.clsList.add(cls);
    }
}
