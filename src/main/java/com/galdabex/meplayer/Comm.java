/*
 * Keeps the player's shared state in static fields: the video and folder lists read from the
 * MediaStore, the subtitle timelines with the caption, repeat and A-B settings, and a SQLite
 * database on external storage. The database holds a word history, bookmarks and a per-day study
 * table. openDatabase must run before the insert, update and delete helpers, because they use the
 * db handle without checking it; the read helpers check for null or a closed handle and return 0,
 * null or a negative code instead. loadMoviesList fills moviesList and foldersList. Playback code
 * sets timeTextCur and curTextPos, and the repeat and position helpers read that pair.
 */
package com.galdabex.meplayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every member is static, so all callers in the process share one copy of these lists, settings
 * and the database handle.
 */
public class Comm {

	/**
	 * Set by loadFoldersList to the external storage path plus a trailing slash; it is stripped
	 * from folder paths to form their display names.
	 */
	static String SDCARD_DIR;
	static final String PREF_MOVIE_ENGLISH = "MOVIE_ENGLISH";
	static final String PREF_DICHISTORY = "DICHISTORY";
	static String title;
	static ArrayList<MovieInfo> moviesList = new ArrayList<MovieInfo>();
	/**
	 * Holds one entry per distinct parent directory of a listed video, with a count that grows for
	 * each further video in the same directory.
	 */
	static ArrayList<Folder> foldersList = new ArrayList<Folder>();
	static ArrayList<MovieInfo> showList = new ArrayList<MovieInfo>();

	static int BackgroundTheme = 0;

	static ArrayList<WordItem> wordsList = new ArrayList<WordItem>();
	static ArrayList<BookmarkItem> bookmarksList = new ArrayList<BookmarkItem>();
	static ArrayList<String> clsList = new ArrayList<String>(); // i : js[i]
	static ArrayList<TimeText> timeTextArray = new ArrayList<TimeText>();
	static ArrayList<TimeText> timeTextArray2 = new ArrayList<TimeText>();
	static ArrayList<TimeText> timeTextArrayAll = new ArrayList<TimeText>();

	/**
	 * Points at whichever timeline is active and is null until playback code sets it;
	 * getRepeatCount, getRepeatCountV2 and findCurTextPosByVideoPosition all index it with
	 * curTextPos.
	 */
	static ArrayList<TimeText> timeTextCur = null;

	static String media_type;
	static String videoPath;
	static String mp3Path = "";
	static String subtitle_ted = ""; // short_transcript
	static int lastVideoPos = 0;
	static int curTextPos = 0;
	static int duration = 0;
	static boolean isRepeatAfterMe = false;
	static int repeatCount = 1; //반복횟수
	// repeatCount > 0, 고정횟수 반복
	// repeatCount == 0, 문장 길이에 따라 적게
	// repeatCount == -1, 문챵 길이에 따라 적당히
	// repeatCount == -2, 문장 길이에 따라 충분히
	public static int totalRepeatCount = 1;
	static int curRepeat = 1;// 현재 진행사항
	static boolean isPlaying = false;
	static int caption_class = -1;
	// 0=원어, 1=번역, 2=단어, -2=원어(첫단계),-3=원어+번역(한줄), 3=원어+번역, 4=원어+번역+단어,
	// 5=blind
	static boolean isShowCaption = true;
	
	static int tts_how = 1; // 0:none, 1: Android 2:Naver
	static int rec_time = 120;// 녹음시간
	static boolean vibrate = true;
	static boolean blankSkip = false;
	static boolean autoScroll = true;


	static int clsCaption = 1; // 0=원어, 1=번역, 2=단어
	
	static int abrpt_state = 0;
	/**
	 * -1 marks an A or B point that is not set; clearMoviePlayData puts both back to -1.
	 */
	static int abrpt_a = -1, abrpt_b = -1;
	
	static int hide_word = 0; // 0 : 일정부분 감추기, 1: 명사 감추기, 2: 절반 감추기
	
	/**
	 * The file lives in MePlayer_Movie/DB under external storage; importDB also uses this name for
	 * the file it copies there.
	 */
	private static final String DATABASE_NAME = "meplayer.db";
	private static final String TABLE_WORDS = "tbl_words";
	/**
	 * The schema does not make query unique, so updates and deletes keyed on query reach every row
	 * that holds the same word.
	 */
	private static final String CREATE_WORDS_TABLE = "CREATE TABLE " + TABLE_WORDS
			+ " (  id INTEGER PRIMARY KEY AUTOINCREMENT , query VARCHAR"
			+ ", date DATETIME, example VARCHAR);";
	private static final String TABLE_BOOKMARK = "tbl_bookmark";
	/**
	 * A single bookmark row is identified by movie_file together with mark_point, as
	 * deleteBookmark shows.
	 */
	private static final String CREATE_BOOKMARK_TABLE = "CREATE TABLE " + TABLE_BOOKMARK
			+ " (  id INTEGER PRIMARY KEY AUTOINCREMENT , movie_file VARCHAR"
			+ ", mark_point INTEGER, date DATETIME, example VARCHAR);";
	
	static MediaPlayer mp = null;

	static final int ID_NOTI_PLAYMP3 = 1;

	static int fromList = 1;
	static int listPos = -1;
	/**
	 * Stays null until openDatabase runs; closeDatabase closes it but keeps the reference, so
	 * openDatabase sees it closed and reopens it.
	 */
	private static SQLiteDatabase db;

	/**
	 * d is in seconds. For example, 3725 gives "1:02:05" and 125 gives "02:05"; the hour field
	 * appears only from 3600 upward.
	 */
	public static String getDuration(int d) {
		if (d >= 3600) {
			return String.format("%d:%02d:%02d", d / 3600, (d / 60) % 60, d % 60);
		} else {
			return String.format("%02d:%02d", (d / 60) % 60, d % 60);
		}
	}

	/**
	 * Same formatting as the int overload, so values above the int range still format without
	 * overflow.
	 */
	public static String getDuration(long d) {
		if (d >= 3600) {
			return String.format("%d:%02d:%02d", d / 3600, (d / 60) % 60, d % 60);
		} else {
			return String.format("%02d:%02d", (d / 60) % 60, d % 60);
		}
	}

	public static void closeDatabase() {
		if (db != null && db.isOpen()) {
			db.close();	
		}
	}
	
	/**
	 * Copies the app-private dict.db into targetPath as meplayer.db and then deletes the private
	 * file, but only when targetPath is writable. Any failure, such as a missing dict.db, is
	 * printed and swallowed.
	 */
	public static void importDB(Context mContext, File targetPath) {

	    try {
	        if (targetPath.canWrite()) {
	            File currentDB = mContext.getDatabasePath("dict.db");
	            File backupDB = new File(targetPath, DATABASE_NAME);

	            // try-with-resources closes both channels before the delete below runs.
	            try (FileChannel src = new FileInputStream(currentDB).getChannel();
	                    FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
	                dst.transferFrom(src, 0, src.size());
	            }
	            
	            // Reached only if the copy block finished without an exception, so a failed copy
	            // leaves the source file in place.
	            currentDB.delete();
	        }
	    } catch (Exception e) {
	         e.printStackTrace();
	    }
	}	
	
	/**
	 * The path with its file name's extension swapped for ext, or with ext added when the name
	 * has none; e.g. "/a.mp4/b.mp4" with ".smi" gives "/a.mp4/b.smi".
	 */
	static String withExtension(String path, String ext) {
		// The optional group is a dot followed by characters that are neither dot nor slash,
		// anchored at the end, so it can never reach into a directory name. For example,
		// "/dir/name." with ".smi" gives "/dir/name.smi". ext is used as a replacement string, so
		// a $ or backslash in it is treated specially.
		return path.replaceFirst("(\\.[^./]*)?$", ext);
	}

	/**
	 * Does nothing while a handle is open. Otherwise it makes MePlayer_Movie and its DB folder one
	 * level at a time, opens or creates the database file and then makes sure the tables exist.
	 */
	public static void openDatabase(Context mContext) {
		if (db == null || db.isOpen() == false) {		
			String dataDir1 = Environment.getExternalStorageDirectory()+"/MePlayer_Movie";
			File f = new File(dataDir1);
			if (!f.exists())
				f.mkdir();
			dataDir1 = Environment.getExternalStorageDirectory()+"/MePlayer_Movie/DB";
			f = new File(dataDir1);
			if (!f.exists())
			{
				f.mkdir();
				// The import runs only when the DB folder is created just now; if the folder
				// already exists without a database file, a new empty database is created instead.
				importDB(mContext, f);
			}
						
			String dbPath = Environment.getExternalStorageDirectory()+"/MePlayer_Movie/DB";
			File dbFile = new File(dbPath + "/" + DATABASE_NAME);
			db = SQLiteDatabase
					.openOrCreateDatabase(dbFile, null);
			createTablesIfNotExist();			
		}
	}

	/**
	 * Runs at most once per process while data is loaded: if either list already has items, it
	 * returns without touching the database. Otherwise it reads up to the 1000 newest words and
	 * every bookmark, ordered by mark_point.
	 */
	public static void loadDictHistory(Context mContext) {
		openDatabase(mContext);
		if (wordsList.size() > 0 || bookmarksList.size() > 0)
			return;	// 이미 불려왔으면 더 이상 작업하지 않음.

		Cursor c = db.rawQuery("select query, date, example from "
				+ TABLE_WORDS + " order by date desc  limit 1000", null);
		while (c.moveToNext()) {
			WordItem w = new WordItem("");
			w.query = c.getString(0);
			w.date = c.getLong(1);
			w.example = c.getString(2);
			wordsList.add(w);
		}
		c.close();
		
		// The four column names go in as one comma-joined string, which still yields a select of
		// four columns, so cursor indexes 0 to 3 line up with the reads below.
		c = db.query(TABLE_BOOKMARK, new String[] { "movie_file, mark_point, date, example" },
		        null, null, null, null, "mark_point asc");

		while (c.moveToNext()) {
			BookmarkItem w = new BookmarkItem();
			w.movie_file = c.getString(0);
			w.mark_point = c.getLong(1);
			w.date = c.getLong(2);
			w.example = c.getString(3);
			bookmarksList.add(w);			
		}
		c.close();

	}

	/**
	 * Unlike loadDictHistory, this always clears the list and reloads every bookmark.
	 */
	public static void loadBookmark(Context mContext) {
		if (bookmarksList.size() > 0) // 전부 지우고 다시 가져온다.
			bookmarksList.clear();
		
		openDatabase(mContext);
		Cursor c = db.query(TABLE_BOOKMARK, new String[] { "movie_file, mark_point, date, example" },
		        null, null, null, null, "mark_point asc");

		while (c.moveToNext()) {
			BookmarkItem w = new BookmarkItem();
			w.movie_file = c.getString(0);
			w.mark_point = c.getLong(1);
			w.date = c.getLong(2);
			w.example = c.getString(3);
			bookmarksList.add(w);			
		}
		c.close();
	}

	/**
	 * The first two statements have no IF NOT EXISTS, so on an existing database they throw and
	 * the empty catch ignores them. The ALTER adds dictation_cnt to an older study table; where
	 * the column already exists, including on a fresh table, it fails and the error is dropped.
	 */
	private static void createTablesIfNotExist() {
		// 어휘 테이블
		try {
			db.execSQL(CREATE_WORDS_TABLE);
		} catch (SQLException e) {
		}
		// 북마크 테이블
		try {
			db.execSQL(CREATE_BOOKMARK_TABLE);
		} catch (SQLException e) {
		}
		//영화별 학습시간
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS study (regdate DATETIME NOT NULL ,moviename VARCHAR NOT NULL , studytime INTEGER NOT NULL , " +
					"dictation_cnt INTEGER NOT NULL DEFAULT 0,  PRIMARY KEY (regdate, moviename))");
		} catch (SQLException e) {
		}
		
		// 이미 테이블이 있을 경우에는 아랫 문장을 수행한다.
		try {
			db.execSQL("ALTER TABLE study ADD COLUMN dictation_cnt INTEGER NOT NULL DEFAULT 0");
		} catch (SQLException e) {
		}
		
	}

	/**
	 * insertOrThrow passes an SQLException on to the caller. bookmarksList is not updated here.
	 */
	public static void addBookMark(BookmarkItem w) {
		ContentValues values = new ContentValues();
        values.put("movie_file", w.movie_file);
        values.put("mark_point", w.mark_point);
        values.put("date", w.date);
        values.put("example", w.example);
        db.insertOrThrow(TABLE_BOOKMARK, null, values);
	}
	/**
	 * Inserts one row only; wordsList is left as it is.
	 */
	public static void addWordTable(WordItem w) {
		ContentValues values = new ContentValues();
        values.put("query", w.query);
        values.put("date", w.date);
        values.put("example", w.example);
        db.insertOrThrow(TABLE_WORDS, null, values);
	}

	public static void updateWordTable(WordItem w) {
		ContentValues values = new ContentValues();
        values.put("date", w.date);
        values.put("example", w.example);
		// Rewrites date and example on every row whose query equals w.query.
		db.update(TABLE_WORDS, values, "query=?", new String[] { w.query });
	}
	public static void deleteWordTable(WordItem w) {
		ContentValues values = new ContentValues();
        values.clear();
		// Removes every row with this query, not just one.
		db.delete(TABLE_WORDS, "query=?", new String[] { w.query });
	}

	public static void deleteBookmark(BookmarkItem w) {
		ContentValues values = new ContentValues();
        values.clear();
		// mark_point is passed as its decimal string, and only the bookmark matching both the file
		// and that point is removed.
		db.delete(TABLE_BOOKMARK, "movie_file=? and mark_point=?", new String[] { w.movie_file, String.valueOf(w.mark_point) });
	}

	public static void deleteBookmarkGroup(String filename) {
		ContentValues values = new ContentValues();
        values.clear();
		// Removes all bookmarks of one movie file.
		db.delete(TABLE_BOOKMARK, "movie_file=?", new String[] { filename });
	}
	
	/**
	 * Keeps wordsList most-recent-first. A word found near the front is moved to index 0, gets the
	 * new date and example, and its table rows are updated. Otherwise the word is put at index 0
	 * and a new row is inserted.
	 */
	public static void addNewWord(String query, String example) {
		
        //Insert values 
		WordItem w = new WordItem(null);
		w.query = query;
		w.example = example;
        w.date = System.currentTimeMillis();
        
        // 어휘창에 있으면 맨 위로 위치를 변경하고 수행을 종료
        boolean isExist = false;
        for(int i=0; i<wordsList.size(); i++) {
        	if (wordsList.get(i).query.equals(query)) {
        		// remove(i) returns the item, which is put back at the front; for example, finding
        		// d at index 3 turns [a,b,c,d,e] into [d,a,b,c,e].
        		wordsList.add(0, wordsList.remove(i));
        		Comm.wordsList.get(0).date = System.currentTimeMillis();
        		Comm.wordsList.get(0).example = example;

        		updateWordTable(w);
        		isExist = true;
        		break;
        	}
        	// The check runs after each comparison, so indexes 0 to 101 are searched. A word
        	// further down is treated as new and gets a second list entry and table row.
        	if (i > 100)	// 전부 확인하지 않고 나머지는 그냥 다른 단어로 판단
        		break;
        }
        if (isExist == false) {
			wordsList.add(0, w);
	        addWordTable(w);
        }

	}
	
	/**
	 * Does an insert-or-add for today's local date. The (regdate, moviename) primary key makes a
	 * second insert on the same day fail, and that failure switches to an update that adds
	 * studyTime to the stored total. Single quotes in the name are doubled inside the SQL literal.
	 */
	public static void updateStudyTime(String movieName, int studyTime) {
		//Study time table
        String query = "insert into study (regdate, moviename, studytime) values(date('now', 'localtime'), '" +
        		movieName.replace("'", "''") + "', " + studyTime + ");";
        DLog.d(" E/SQLiteLog studyTime=" + studyTime);
        
        boolean isFirst = true;

        try {
        	db.execSQL(query);
		} catch (Exception e) {
			isFirst = false;
		}
        
        if (!isFirst) {
	        query = "update study set studytime = studytime + " +
	        		studyTime + " where regdate = date('now', 'localtime') and moviename='" +
	        		movieName.replace("'", "''") + "'; ";
	        try {
	        	db.execSQL(query);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
	}
	
	/**
	 * Same insert-then-update pattern as updateStudyTime, but the new row starts with studytime 0
	 * and the update adds to dictation_cnt.
	 */
	public static void updateDictationCnt(String movieName, int dictationCnt) {
		//Study time table

        String query = "insert into study (regdate, moviename, studytime, dictation_cnt) values(date('now', 'localtime'), '" +
        		movieName.replace("'", "''") + "', 0," + dictationCnt + ");";
        DLog.d(" E/SQLiteLog updateDictationCnt=" + query);
        
        boolean isFirst = true;

        try {
        	db.execSQL(query);
		} catch (Exception err) {
			isFirst = false;
		}
        
        if (!isFirst) {
	        query = "update study set dictation_cnt = dictation_cnt + " +
	        		dictationCnt + " where regdate = date('now', 'localtime') and moviename='" +
	        		movieName.replace("'", "''") + "'; ";
	        try {
	        	db.execSQL(query);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
	}

	/**
	 * Deletes that movie's rows for every date; errors are only printed.
	 */
	public static void DeleteStudyTime(String movieName) {
		String query = "delete from study where moviename='" + movieName.replace("'", "''") + "'; ";

        try {
        	db.execSQL(query);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sums studytime over all dates for one movie. It returns 0 when the handle is null or closed,
	 * or when the query fails.
	 */
	public static int getStudyTime(String movieName) {
		String query;
		int ret = 0;

		if (db == null)
			return 0;
		
		try {
			if (db != null && db.isOpen()) {
		        query = "select sum(studytime), moviename from study where  moviename='" +
		        		movieName.replace("'", "''") + "'; ";
				Cursor c = db.rawQuery(query, null);
				if (c.moveToFirst()) {
					ret = c.getInt(0);
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        return ret;
	}	

	/**
	 * Returns one item per date, newest first, with the study time and dictation counts of all
	 * movies added together. It returns null when the handle is null or closed or the query fails,
	 * and an empty list when the table has no rows.
	 */
	public static ArrayList<StudyItem> getStudyHistoryAll() {
		ArrayList<StudyItem> arrStudy = new ArrayList<StudyItem>();

		if (db == null) {
			return null;
		}
		
		try {
			if (db != null && db.isOpen()) {
				Cursor c = db.rawQuery("SELECT regdate, sum(studytime) as studytimesum, sum(dictation_cnt) FROM study group by regdate order by regdate desc", null);
				while (c.moveToNext()) {
					StudyItem item = new StudyItem();
					item.date = c.getString(0);
					item.studyTime = c.getInt(1);
					item.dictation_cnt = c.getInt(2);
					
					arrStudy.add(item);
				}
				c.close();
			} else
				return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

        return arrStudy;
	}
	
	/**
	 * Same per-date totals as getStudyHistoryAll, limited to one movie name.
	 */
	public static ArrayList<StudyItem> getStudyHistoryByMovie(String movieName) {
		ArrayList<StudyItem> arrStudy = new ArrayList<StudyItem>();

		if (db == null) {
			return null;
		}
		
		try {
			if (db != null && db.isOpen()) {
				String query = "SELECT regdate, sum(studytime) as studytimesum, sum(dictation_cnt) FROM study WHERE moviename='" +
						movieName.replace("'", "''") + "' group by regdate order by regdate desc";
		        Cursor c = db.rawQuery(query, null);
		        while (c.moveToNext()) {
		        	StudyItem item = new StudyItem();
		        	item.date = c.getString(0);
		        	item.studyTime = c.getInt(1);
		        	item.dictation_cnt = c.getInt(2);
		        	arrStudy.add(item);
		        }
		        c.close();
			} else
				return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
        
        return arrStudy;
	}
	
	/**
	 * The range is half-open: dateS is included and dateE is not. Dates are compared as text,
	 * which follows calendar order for the yyyy-MM-dd strings that date('now', 'localtime')
	 * stores; a range ending on the first day of the next month covers the whole month.
	 */
	public static ArrayList<StudyItem> getStudyHistoryByDatel(String dateS, String dateE) {
		ArrayList<StudyItem> arrStudy = new ArrayList<StudyItem>();
		
		if (db == null) {
			return null;
		}
		
		try {
			if (db != null && db.isOpen()) {
				String query = "SELECT regdate, sum(studytime) as studytimesum, sum(dictation_cnt) FROM study where regdate >= ? and regdate < ? group by regdate order by regdate desc";
		        Cursor c = db.rawQuery(query, new String[] { String.valueOf(dateS), String.valueOf(dateE) });
		        while (c.moveToNext()) {
		        	StudyItem item = new StudyItem();
		        	item.date = c.getString(0);
		        	item.studyTime = c.getInt(1);
		        	item.dictation_cnt = c.getInt(2);
		        	arrStudy.add(item);
		        }
		        c.close();
			} else
				return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
        
        return arrStudy;
	}
	

	/**
	 * Returns -1 for a null handle, -2 for a closed one and -3 when the query throws, so callers
	 * can tell these apart from a real total of 0.
	 */
	public static int getStudyTimeSum() {
        int ret = 0;

		if (db == null) {
			return -1;
		}
		
		try {
			if (db != null && db.isOpen()) {
		        Cursor c = db.rawQuery("SELECT sum(studytime) as studytimesum FROM study", null);
		        if (c.moveToFirst()) {
		        	ret = c.getInt(0);
		        }
		        c.close();
			} else
				return -2;
		} catch (Exception e) {
			e.printStackTrace();
			return -3;
		}

        return ret;
	}		
	/**
	 * Uses the same -1, -2 and -3 codes as getStudyTimeSum, for the dictation count total.
	 */
	public static int getDictationCntSum() {
        int ret = 0;

		if (db == null) {
			return -1;
		}
		
		try {
			if (db != null && db.isOpen()) {
		        Cursor c = db.rawQuery("SELECT sum(dictation_cnt) as studytimesum FROM study", null);
		        if (c.moveToFirst()) {
		        	ret = c.getInt(0);
		        }
		        c.close();
			} else
				return -2;
		} catch (Exception e) {
			e.printStackTrace();
			return -3;
		}

        return ret;
	}	
	/**
	 * Returns the summed dictation_cnt for one movie, with 0 on any failure.
	 */
	public static int getDictationTime(String movieName) {
		String query;
		int ret = 0;

		if (db == null)
			return 0;
		
		try {
			if (db != null && db.isOpen()) {
		        query = "select sum(dictation_cnt), moviename from study where  moviename='" +
		        		movieName.replace("'", "''") + "'; ";
				Cursor c = db.rawQuery(query, null);
				if (c.moveToFirst()) {
					ret = c.getInt(0);
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        return ret;
	}
	
	
	
	/**
	 * Counts every row in the words table, so the result can be larger than wordsList, which
	 * loadDictHistory caps at 1000.
	 */
	public static int getSearchWordsCnt() {
        int ret = 0;
        
		if (db == null) {
			return -1;
		}
		
		try {
			if (db != null && db.isOpen()) {
		        Cursor c = db.rawQuery("SELECT count(*) FROM tbl_words", null);
		        if (c.moveToFirst()) {
		        	ret = c.getInt(0);
		        }
		        c.close();
			} else
				return -2;
		} catch (Exception e) {
			e.printStackTrace();
			return -3;
		}
        return ret;
	}	
	
	/**
	 * Runs any single statement; failures are printed and not returned to the caller.
	 */
	public static void executeSql(String query) {
		DLog.d(" E/SQLiteLog query=" + query);
		try {
        	db.execSQL(query);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets totalRepeatCount from the mode in repeatCount and the current sentence's length, and
	 * always returns 1. For example, in mode -1 a 30-character sentence gives 4; empty text gives
	 * 1. A null timeline or a position out of range also falls back to 1.
	 */
	public static int getRepeatCountV2() {
		try {
			int len = timeTextCur.get(curTextPos).text.length();
			if (len == 0)
				totalRepeatCount = 1;
			else if (repeatCount == -2) {
				if (len < 10) totalRepeatCount = 3;
				else if (len < 20) totalRepeatCount = 4;
				else if (len < 30) totalRepeatCount = 5;
				else if (len < 40) totalRepeatCount = 6;
				else if (len < 50) totalRepeatCount = 7;
				else if (len < 60) totalRepeatCount = 8;
				else if (len < 70) totalRepeatCount = 9;
				else totalRepeatCount = 10;
			} else if (repeatCount == -1) {
				if (len < 12) totalRepeatCount = 2;
				else if (len < 25) totalRepeatCount = 3;
				else if (len < 40) totalRepeatCount = 4;
				else if (len < 55) totalRepeatCount = 5;
				else if (len < 70) totalRepeatCount = 6;
				else totalRepeatCount = 7;
			} else if (repeatCount == 0) {
				if (len < 20) totalRepeatCount = 1;
				else if (len < 40) totalRepeatCount = 2;
				else if (len < 70) totalRepeatCount = 3;
				else if (len < 120) totalRepeatCount = 4;
				else totalRepeatCount = 5;
			} else
				totalRepeatCount = repeatCount;
		} catch (Exception ex) {
			totalRepeatCount = 1;
		}

		return 1;
	}
	
	/**
	 * Encodes the count as a non-positive number, and returns 1 when repeatCount is anything other
	 * than 0, -1 or -2. In mode -2 it is the negated count from getRepeatCountV2, so 25 characters
	 * gives -5. In modes -1 and 0 it is one less, negated, so 25 characters gives -3 and -1.
	 * Unlike getRepeatCountV2, it throws if timeTextCur is null.
	 */
	public static int getRepeatCount() {
		if (repeatCount == -2) {
			int len = timeTextCur.get(curTextPos).text.length();
			if (len < 10) return -3;
			if (len < 20) return -4;
			if (len < 30) return -5;
			if (len < 40) return -6;
			if (len < 50) return -7;
			if (len < 60) return -8;
			if (len < 70) return -9;
			return -10;
		} else if (repeatCount == -1) {
			int len = timeTextCur.get(curTextPos).text.length();
			if (len < 12) return -1;
			if (len < 25) return -2;
			if (len < 40) return -3;
			if (len < 55) return -4;
			if (len < 70) return -5;
			return -6;
		} else if (repeatCount == 0) {
			int len = timeTextCur.get(curTextPos).text.length();
			if (len < 20) return 0;
			if (len < 40) return -1;
			if (len < 70) return -2;
			if (len < 120) return -3;
			return -4;
		}

		return 1;
	}
	
	/**
	 * Resets only the state tied to one movie. Settings such as tts_how, rec_time, vibrate,
	 * autoScroll and isShowCaption, the player object and the movie, word and bookmark lists stay
	 * as they are.
	 */
	public static void clearMoviePlayData() {
		if (timeTextArray != null) {
			timeTextArray.clear();
		}

		if (timeTextArray2 != null) {
			timeTextArray2.clear();
		}
		
		if (timeTextArrayAll != null) {
			timeTextArrayAll.clear();
		}
		
		timeTextCur = null;

		if (clsList != null) {
			clsList.clear();
		}

		videoPath = null;
		media_type = null;
		title = null;
		lastVideoPos = 0;
		duration = 0;
		curTextPos = 0;
		isRepeatAfterMe = false;
		repeatCount = 1;
		totalRepeatCount = 1;
		curRepeat = 1;// 현재 진행사항
		isPlaying = false;
		// Reset to 0, while the field's starting value is -1.
		caption_class = 0;
		clsCaption = 1;
		blankSkip = false;
		abrpt_state = 0;
		abrpt_a = -1;
		abrpt_b = -1;
		hide_word = 0;
		fromList = 1;
	}

	public static void findCurTextPosByVideoPosition(long t) {
		findCurTextPosByVideoPosition((int)t);
	}

	/**
	 * Assumes the timeline is sorted by time. When t is past the current entry, it scans forward
	 * and picks the entry just before the first one later than t, or the last entry if none is
	 * later. Otherwise it scans from index 1 and so can step back. With times [0,1000,2500,4000],
	 * position 1 and t=3000, it gives 2; with position 3 and t=1200, it gives 1.
	 */
	public static void findCurTextPosByVideoPosition(int t) {
        try {
        	// A position left over from a longer timeline restarts at 0 instead of reading past
        	// the end.
        	if (curTextPos >= timeTextCur.size())
        		curTextPos = 0;
        	
        	if (t > timeTextCur.get(curTextPos).time) {
        		for (int i=curTextPos; i<timeTextCur.size(); i++) {
        			if (timeTextCur.get(i).time > t) {
        				curTextPos = i-1;
        				return;
        			}
        		}
        		curTextPos = timeTextCur.size()-1;
        		return;
        	} else {
        		for (int i=1; i<=curTextPos; i++) {
        			if (timeTextCur.get(i).time > t) {
        				curTextPos = i-1;
        				return;
        			}
        		}
        	}
        } catch (Exception ex) {
        	// Covers a null or empty timeline.
        	curTextPos = 0;
        }
	}

	/**
	 * Writes all of wordsList as rows of formatted date, word and example to
	 * words_list_yyyyMMdd.csv, replacing any file from the same day. It returns a message naming
	 * the file, or "ERROR" on an IOException.
	 */
	public static String saveDictHistoryFile() {
		String dataDir = Environment.getExternalStorageDirectory()+"/MePlayer_Movie";
		File dd = new File(dataDir);
		if (!dd.exists())
			dd.mkdir();

		SimpleDateFormat curFormatter = new SimpleDateFormat("_yyyyMMdd");
		// format accepts the Long millisecond value directly as a Number.
		String filename = curFormatter.format(System.currentTimeMillis());

		dataDir += "/words_list" + filename + ".csv";
		
		try (CSVWriter writer = new CSVWriter(new FileWriter(dataDir))) {

			List<String[]> data = new ArrayList<String[]>();
			// go through your array
			for (int i = 0; i < wordsList.size(); i++) {
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String dateString = dateFormatter.format(wordsList.get(i).date);
				String s = dateString;
				// Add some data to csv
				data.add(new String[] { s, wordsList.get(i).query, wordsList.get(i).example }); // 1 record
			}
			writer.writeAll(data); // data is adding to csv
			return "Saved /MePlayer_Movie/words_list" + filename + ".csv";
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "ERROR";
	}

	

	/**
	 * Reads every external video sorted by title and builds one MovieInfo per row that has a
	 * display name, adding its folder as it goes. The three lists are cleared only when moviesList
	 * already holds entries.
	 */
	public static void loadMoviesList(Context context) {

		if (moviesList.size() > 0) {
			moviesList.clear();
			foldersList.clear();
			showList.clear();
		}		
		
		//Form an array specifying which columns to return. 
		String[] projection = new String[]{
				MediaStore.Video.Media._ID,
				MediaStore.Video.Media.TITLE, 
				MediaStore.Video.Media.DATA,
				MediaStore.Video.Media.DATE_ADDED,
				MediaStore.MediaColumns.DISPLAY_NAME,  
				MediaStore.Video.Media.SIZE,
				MediaStore.Video.Media.DURATION,
				MediaStore.Video.Media.MIME_TYPE
		};

		//Get the base URI for videos on external storage.
		Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

		String sortOrder = MediaStore.Video.Media.TITLE + " ASC";
		//Make the query. 
		Cursor cur = context.getContentResolver().query(videos,  
				projection, // Which columns to return 
				null,       // Which rows to return (all rows) 
				null,       // Selection arguments (none) 
				sortOrder        // Put the results in ascending order [by TITLE]
				);

		// A null cursor leaves the lists as cleared above.
		if (cur == null) {
			return;
		}
		
		
		cur.moveToFirst();
		MovieInfo info;
		
		if (moviesList.size() > 0) {
			moviesList.clear();
		}

		// The count check keeps the do-while from reading an empty cursor, whose first row would
		// not exist.
		if (moviesList.size() == 0 && cur.getCount() > 0) {
			do {
						info = new MovieInfo(cur.getInt(cur.getColumnIndex(MediaStore.Video.Media._ID)),
								cur.getString(cur.getColumnIndex(MediaStore.Video.Media.TITLE)),
								cur.getString(cur.getColumnIndex(MediaStore.Video.Media.DATA)),
								cur.getString(cur.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)),
								cur.getInt(cur.getColumnIndex(MediaStore.Video.Media.DURATION))
								);
						
						// Rows without a display name are neither listed nor counted toward a
						// folder.
						if (info.displayName != null) {
							moviesList.add(info);
							loadFoldersList(info.data);
						}
			} while (cur.moveToNext());
		}
		cur.close();
	}

	/**
	 * Takes everything before the last slash as the folder. For example, with storage at "/sd",
	 * "/sd/Movies/a.mp4" gives folder "/sd/Movies", shown as "Movies". The display name comes from
	 * replace, which removes every occurrence of the prefix, not only a leading one.
	 */
	public static void loadFoldersList(String file) {
		SDCARD_DIR = Environment.getExternalStorageDirectory().getPath()+"/";

		// A path with no slash has no folder and is skipped.
		if (file.lastIndexOf("/") < 0)
			return;
		
		try {
			String folder = file.substring(0, file.lastIndexOf("/"));
			boolean isExist = false;
			for (int i=0; i<foldersList.size(); i++) {
				if (foldersList.get(i).data.equals(folder)) {
					foldersList.get(i).count++;
					isExist = true;
					break;
				}
			}
			if (!isExist) {
				foldersList.add(new Folder(folder, folder.replace(SDCARD_DIR, "")));
			}
		} catch (StringIndexOutOfBoundsException e) {
			return;
		}
	}

	/**
	 * Sorts through an array and rebuilds the list in place, so anything holding foldersList sees
	 * the new order. The order comes from MyComparatorFld, and Arrays.sort keeps equal items in
	 * their previous order.
	 */
	public static void sortFoldersList()
	{
		Folder[] fs = new Folder[foldersList.size()];
		foldersList.toArray(fs);
		Arrays.sort(fs, new MyComparatorFld());
		foldersList.clear();
		for (int i=0; i<fs.length; i++)
		{
			Folder f = fs[i];
			foldersList.add(f);
		}
	}
	
	/**
	 * A how of 1 sorts by MyComparatorByPoint; any other value uses MyComparatorBookmark.
	 */
	public static void sortBookmarkList(int how) {
		BookmarkItem[] bs = new BookmarkItem[bookmarksList.size()];
		bookmarksList.toArray(bs);
		if(how == 1)
			Arrays.sort(bs, new MyComparatorBookmarkByPoint());
		else
			Arrays.sort(bs, new MyComparatorBookmark());
		
		bookmarksList.clear();
		for (int i=0; i<bs.length; i++) {
			BookmarkItem b = bs[i];
			bookmarksList.add(b);
		}
	}

	
	/**
	 * For each folder after the first, it takes the display name before the last slash as the
	 * parent. It searches backward for an exact match and sets depth to that match plus one,
	 * stopping at the first earlier entry with depth 0. So ["Movies", "Movies/A", "Movies/A/B"]
	 * gives 0, 1 and 2. A name without a slash throws inside the try and keeps its depth, and with
	 * fewer than two folders no depth is set.
	 */
	public static void makeFoldersRelativeDepths() {
		if (foldersList.size() < 2)
			return;
		
		foldersList.get(0).depths = 0;
		String preFld = foldersList.get(0).displayName;
		for (int i=1; i<foldersList.size(); i++) {
			try {
				String parentFld = foldersList.get(i).displayName.substring(0, foldersList.get(i).displayName.lastIndexOf("/"));
				if (parentFld == null)
					continue;

				for (int x=i-1; x>=0; x--) {
					if (parentFld.equals(foldersList.get(x).displayName)) {
						foldersList.get(i).depths = foldersList.get(x).depths+1;
						break;
					} else if (foldersList.get(x).depths == 0) {
						break;
					}
				}
			}
			catch (Exception ex) {
			}
		}
	}
	
	/**
	 * DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, hence the day-1 index. Text not in
	 * yyyy-MM-dd form returns a single space.
	 */
	public static String getDateDay(String sDate) {
		String[] weekDays = {"일", "월", "화", "수", "목", "금", "토"};
		SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date date = isoFormat.parse(sDate);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);

			int day = calendar.get(Calendar.DAY_OF_WEEK);
			return weekDays[day-1];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return " ";
	}
	

	/**
	 * Uses the Korean names when the configured locale's language contains "ko", and two-letter
	 * English names otherwise; a parse failure returns a single space.
	 */
	public static String getDateDay(String sDate, Context context) {
		String[] weekDaysEn = {"Su", "Mo", "Tu", "We", "Th", "Fr", "Sa"};
		String[] weekDays = {"일", "월", "화", "수", "목", "금", "토"};

		SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date date = isoFormat.parse(sDate);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);

			int day = calendar.get(Calendar.DAY_OF_WEEK);
			
			Locale l = context.getResources().getConfiguration().locale;
			if (l.getLanguage().contains("ko")) {
				return weekDays[day-1]; 
			} else {
				return weekDaysEn[day-1];
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return " ";
	}
	
}
