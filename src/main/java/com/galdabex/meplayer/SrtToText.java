/*
 * Reads a SubRip file into timed cues appended to the shared Comm.timeTextArray, with the charset
 * guessed from its first 1024 bytes. Each block is an optional counter line, a time line and text
 * lines up to a blank line. Every block adds its text cue and, when its end is later than its
 * start, a blank cue at the end time. Gaps after a blank cue are nudged before each add, and the
 * class "SRT" goes into Comm.clsList.
 */
package com.galdabex.meplayer;

import android.util.Log;

import com.ibm.icu.text.CharsetDetector;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class SrtToText
{
	public static ArrayList<TimeText> getConvertedList(String subFilePath) throws IOException
	{
	    CharsetDetector detector = new CharsetDetector();
	    FileInputStream fileInputStream = new FileInputStream(subFilePath);
	    byte[] bytes = new byte[1024];
	    fileInputStream.read(bytes, 0, bytes.length);
	    detector.setText(bytes);
	    String charSet = detector.detect().getName();
	    Log.d("ME", "Detector=" + detector.detect().getName()); 
	    fileInputStream.close();
	    
	    ArrayList<TimeText> tasks = Comm.timeTextArray;

	    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(subFilePath), charSet));
	    String line;

	    int start = 0;
	    int end = 0;
	    int lastStart = 0;
	    
	    while((line = reader.readLine()) != null)
	    {
	        if(line.trim().length() == 0) continue; 
	        
	        // line 1, segment counter
	        try
	        {
	            // A line that parses as a number is the block counter, and the line after it is
	            // taken as the time line.
	            Integer.parseInt(line);
	            line = reader.readLine();
	        }
	        catch(NumberFormatException ex)
	        {
                // no counter, this line is taken as the time line
	        }
	        // line 2, start -> end	        
	        
	        StringTokenizer tokenizer = new StringTokenizer(line, " ->");
	        if (tokenizer.hasMoreTokens()) 
	        {
	            start = parseTime(tokenizer.nextToken());
	            // A start of 0 or a failed parse (-1) drops this line, and the loop carries on
	            // with the next line.
	            if(start > 0)
	            {
	                if (tokenizer.hasMoreTokens()) 
	                {
	                    end = parseTime(tokenizer.nextToken());
	                }
	            }
	            else
	            {
	                continue;
	            }
            }
            
	        // line 3...n, subtitle text
	        String sOut = "";
	        while((line = reader.readLine()) != null)
	        {
	            if (line.equals(""))
	            {
	                break;
	            }
	            else
	            {
	                sOut += "\n" + line;
	            }
	        }
	        sOut = sOut.trim();
                if(tasks.size() > 0){ 
                    // A blank end cue less than a second before this start is removed and the
                    // start moves back half the gap, so end 4000 and start 4500 give 4250. A
                    // longer gap moves the blank 200 ms later and this start 200 ms earlier.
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
	    	if (sOut.contains("<"))
		        sOut = sOut.replaceAll("<(/)?([a-zA-Z]*)(\\s[a-zA-Z]*=[^>]*)?(\\s)*(/)?>", "");
				
		    sOut = sOut.replace("{\\a6}","");
		    tasks.add(new TimeText(start, sOut, "SRT"));
		    if(end > start){		    
		        tasks.add(new TimeText(end, "", "SRT"));
		        lastStart = end;
		    }else
		        lastStart = start;
	    }
	    reader.close();
	    // "SRT" is added on every call, whether or not it is already listed.
	    Comm.clsList.add("SRT");
	    return tasks;
	}
	
	/**
	 * Splits on ':', ' ' and ',' into hours, minutes, seconds and milliseconds: '01:02:03,004'
	 * gives 3723004, and a non-numeric field gives -1.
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
}
