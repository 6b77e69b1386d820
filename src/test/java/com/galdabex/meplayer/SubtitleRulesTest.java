/*
 * Tests that write and read subtitle files through the public readers and writer, and that check
 * the caption rules in Comm the player uses: which cue is current for a video position, how often
 * a line repeats, and how words are hidden. The readers and rules share Comm's static fields,
 * among them timeTextCur, curTextPos, repeatCount, totalRepeatCount, clsList and hide_word. The
 * play data is therefore cleared before each test and again between two reads within one test. The
 * rule tests set the fields they rely on directly.
 */
package com.galdabex.meplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The subtitle files as public calls, and the caption rules that the player rests on. */
@RunWith(RobolectricTestRunner.class)
public class SubtitleRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        Comm.clearMoviePlayData();
    }

    static ArrayList<TimeText> lines(int... times) {
        ArrayList<TimeText> list = new ArrayList<TimeText>();
        for (int t : times)
            list.add(new TimeText(t, "line " + t, "ENCC"));
        return list;
    }

    @Test
    public void samiWrittenBySaveSmiReadsBackTheSame() throws Exception {
        // The list covers a two-row text, two classes at the same time (1000 ms, ENCC then KRCC)
        // and empty cues that end a line. Reading back must give the same time, class and text at
        // each index.
        ArrayList<TimeText> written = new ArrayList<TimeText>(Arrays.asList(
                new TimeText(1000, "First line\nsecond row", "ENCC"),
                new TimeText(1000, "Cheot jul", "KRCC"),
                new TimeText(2500, "", "ENCC"),
                new TimeText(2600, "Third", "ENCC"),
                new TimeText(4000, "", "ENCC")));
        File smi = folder.newFile("out.smi");
        assertTrue(SaveSmi.saveToSmiFile(RuntimeEnvironment.getApplication(), new FileOutputStream(smi), written));

        ArrayList<TimeText> read = SmiToTextNew.getConvertedList(smi.getPath());

        // The classes are kept in the order they were first seen.
        assertEquals(Arrays.asList("ENCC", "KRCC"), Comm.clsList);
        for (int i = 0; i < written.size(); i++) {
            assertEquals(written.get(i).time, read.get(i).time);
            assertEquals(written.get(i).cls, read.get(i).cls);
            assertEquals(written.get(i).text, read.get(i).text);
        }
    }

    @Test
    public void findCurTextPosFollowsTheVideoForwardAndBack() {
        Comm.timeTextCur = lines(0, 5000, 9000, 12000);
        Comm.curTextPos = 0;
        // 6000 falls between the cues at 5000 and 9000, giving index 1. 20000 (the long overload)
        // is past the last cue, giving 3. Exactly 9000 gives 2, so a cue's start counts as inside
        // it.
        Comm.findCurTextPosByVideoPosition(6000);
        assertEquals(1, Comm.curTextPos);
        Comm.findCurTextPosByVideoPosition(20000L);
        assertEquals(3, Comm.curTextPos);
        Comm.findCurTextPosByVideoPosition(9000);
        assertEquals(2, Comm.curTextPos);
        // Moving back to 6000 returns to index 1, so the search works backwards as well as
        // forwards.
        Comm.findCurTextPosByVideoPosition(6000);
        assertEquals(1, Comm.curTextPos);
        // A starting position of 7, past the 4 cues, still ends at the right index for 9500.
        Comm.curTextPos = 7;
        Comm.findCurTextPosByVideoPosition(9500);
        assertEquals(2, Comm.curTextPos);
        // With no cue list, the position resets to 0.
        Comm.timeTextCur = null;
        Comm.findCurTextPosByVideoPosition(9500);
        assertEquals(0, Comm.curTextPos);
    }

    @Test
    public void repeatCountsFollowTheLineLengthByMode() {
        // Index 0 is an empty placeholder cue, and index 1 holds the 25-character line that the
        // expected counts below are for.
        Comm.timeTextCur = new ArrayList<TimeText>(Arrays.asList(new TimeText(0, "", ""),
                new TimeText(10, "This sentence is 25 chars", "ENCC")));
        Comm.curTextPos = 1;
        // The rows line up by index. Mode -2 gives a total of 5 and getRepeatCount -5; -1 gives 4
        // and -3; 0 gives 2 and -1; 4 gives 4 and 1. getRepeatCountV2 itself returns 1 each time
        // and leaves its count in Comm.totalRepeatCount.
        int[] modes = { -2, -1, 0, 4 };
        int[] v2 = { 5, 4, 2, 4 };
        int[] v1 = { -5, -3, -1, 1 };
        for (int i = 0; i < modes.length; i++) {
            Comm.repeatCount = modes[i];
            assertEquals(1, Comm.getRepeatCountV2());
            assertEquals("mode " + modes[i], v2[i], Comm.totalRepeatCount);
            assertEquals("mode " + modes[i], v1[i], Comm.getRepeatCount());
        }
        // On the empty cue at 0, and at position 9 past the end of the list, the total falls back
        // to 1 even in mode -2.
        Comm.curTextPos = 0;
        Comm.repeatCount = -2;
        Comm.getRepeatCountV2();
        assertEquals(1, Comm.totalRepeatCount);
        Comm.curTextPos = 9;
        Comm.getRepeatCountV2();
        assertEquals(1, Comm.totalRepeatCount);
    }

    @Test
    public void readersSmoothTheGapsAroundBlankCues() throws Exception {
        // Blank cues (&nbsp;) sit at 2000, 4000 and 7000. The 600 ms gap from the blank at 2000 to
        // Two at 2600 yields a single cue, Two at 2300. The 2000 ms gap from 4000 to 6000 keeps
        // the blank, moved to 4200, and brings Three forward to 5800. The final blank stays at
        // 7000.
        File smi = AppHost.write(folder.getRoot(), "gaps.smi", "<SAMI><BODY>\n<SYNC Start=1000><P Class=ENCC>One\n"
                + "<SYNC Start=2000><P Class=ENCC>&nbsp;\n<SYNC Start=2600><P Class=ENCC>Two\n"
                + "<SYNC Start=4000><P Class=ENCC>&nbsp;\n<SYNC Start=6000><P Class=ENCC>Three\n"
                + "<SYNC Start=7000><P Class=ENCC>&nbsp;\n</BODY></SAMI>\n");
        ArrayList<TimeText> read = SmiToTextNew.getConvertedList(smi.getPath());
        assertEquals(Arrays.asList(1000, 2300, 4200, 5800, 7000), times(read));
        assertEquals("Two", read.get(1).text);

        Comm.clearMoviePlayData();
        // The same cues written as SRT, where end times 2000, 4000 and 7000 take the place of the
        // blank cues, must give the same times.
        File srt = AppHost.write(folder.getRoot(), "gaps.srt", "1\n00:00:01,000 --> 00:00:02,000\nOne\n\n2\n00:00:02,600 --> 00:00:04,000\nTwo\n\n"
                + "3\n00:00:06,000 --> 00:00:07,000\nThree\n\n");
        read = SrtToText.getConvertedList(srt.getPath());
        assertEquals(Arrays.asList(1000, 2300, 4200, 5800, 7000), times(read));

        Comm.clearMoviePlayData();
        // The last cue has no blank line after it, yet its text must still be read, one place
        // before the final entry that marks its end.
        File unended = AppHost.write(folder.getRoot(), "unended.srt",
                "1\n00:00:01,000 --> 00:00:02,000\nFirst\n\n2\n00:00:05,000 --> 00:00:06,000\nLast line\n");
        read = SrtToText.getConvertedList(unended.getPath());
        assertEquals("Last line", read.get(read.size() - 2).text);
    }

    @Test
    public void tagsSpreadOverLinesKeepEachCueWithItsTimeAndClass() throws Exception {
        // SYNC and P on separate lines, lowercase tags and a quoted start value must all give the
        // same cues, times and class.
        File smi = AppHost.write(folder.getRoot(), "layouts.smi", "<SAMI><BODY>\n<SYNC Start=1000>\n<P Class=ENCC>First line of the file here.\n"
                + "<SYNC Start=2500><P Class=ENCC>Second line of the file.\n"
                + "<sync start=\"4000\"><p class=ENCC>Third line of the file.\n"
                + "<SYNC Start=6000><P Class=ENCC>Last line with text\n</BODY></SAMI>\n");
        ArrayList<TimeText> read = SmiToTextNew.getConvertedList(smi.getPath());
        assertEquals(Arrays.asList("ENCC"), Comm.clsList);
        assertEquals(Arrays.asList(1000, 2500, 4000, 6000), times(read));
        assertEquals("Second line of the file.", read.get(1).text);
        assertEquals("Last line with text", read.get(3).text);

        Comm.clearMoviePlayData();
        // In this talk HTML the first link's text runs over two rows and is followed by more text.
        // The links at #1000 and #5000 must give exactly 2 cues.
        File html = AppHost.write(folder.getRoot(), "talk.html", "English\n<p><a href=\"#1000\">Two rows\nof link text\n</a> and more</p>\n"
                + "<p><a href=\"#5000\">Next</a></p>\n");
        read = TedHtmlToText.getConvertedList(html.getPath());
        assertEquals(2, read.size());
        assertEquals("Next", read.get(1).text);
    }

    /**
     * Returns the start times of a cue list, in order, for comparing with expected lists.
     */
    static ArrayList<Integer> times(ArrayList<TimeText> list) {
        ArrayList<Integer> out = new ArrayList<Integer>();
        for (TimeText t : list)
            out.add(t.time);
        return out;
    }

    @Test
    public void samiInAKoreanCharsetIsDetectedAndDecoded() throws Exception {
        StringBuilder body = new StringBuilder("<SAMI><BODY>\n");
        String korean = "\uC548\uB155\uD558\uC138\uC694 \uC624\uB298\uC740 \uB0A0\uC528\uAC00 \uC815\uB9D0 \uC88B\uB124\uC694";
        // Twenty identical cues are encoded in a charset other than UTF-8, with no declaration in
        // the file; the reader must detect it and decode the text unchanged.
        for (int i = 1; i <= 20; i++)
            body.append("<SYNC Start=").append(i * 1000).append("><P Class=KRCC>").append(korean).append('\n');
        body.append("</BODY></SAMI>\n");
        File smi = folder.newFile("ko.smi");
        Files.write(smi.toPath(), body.toString().getBytes("EUC-KR"));

        ArrayList<TimeText> read = SmiToTextNew.getConvertedList(smi.getPath());
        assertEquals(korean, read.get(0).text);
    }

    @Test
    public void hideWordsNewHidesWholeWordsAndKeepsPunctuation() {
        // The activity is only built, not created. hideWordsNew is called on it directly through
        // its MoviePlayActivity2 type.
        MoviePlayActivity2 player = Robolectric.buildActivity(MoviePlayActivity.class).get();
        // At level 0 the text comes back unchanged.
        Comm.hide_word = 0;
        assertEquals("Hi, you!", player.hideWordsNew("Hi, you!"));
        // At level 10 each letter of a Latin word becomes an underscore and the two-character word
        // in escapes becomes OO, while spaces and punctuation stay.
        Comm.hide_word = 10;
        assertEquals("__, ___! OO.", player.hideWordsNew("Hi, you! \uC548\uB155."));
    }
}
