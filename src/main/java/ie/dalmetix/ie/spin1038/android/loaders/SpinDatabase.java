/*
 * Keeps the app's local SQLite store of shows, weekly schedule slots, categories, reminders,
 * playback progress, series subscriptions and download records. Most public methods take the
 * static lock, open the database, run their statements and close the database again before
 * returning, so calls from any thread or any instance run one at a time. Show and schedule rows
 * are joined on showID: insertShows rebuilds the schedule and shifts early-morning end times past
 * 24, and getCurrentShow shifts the current hour the same way before comparing. Writes to the
 * downloads table notify observers through the notifier once the lock is released, and reminder
 * changes send a local broadcast.
 */
package ie.dalmetix.ie.spin1038.android.loaders;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zendenia.internal.database.DBNotifer;
import com.zendenia.internal.tools.RWLog;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.helpers.BroadcastHelper;
import ie.dalmetix.ie.spin1038.android.helpers.DateHelper;
import ie.dalmetix.ie.spin1038.android.models.Category;
import ie.dalmetix.ie.spin1038.android.models.Podcast;
import ie.dalmetix.ie.spin1038.android.models.Reminder;
import ie.dalmetix.ie.spin1038.android.models.Schedule;
import ie.dalmetix.ie.spin1038.android.models.Show;
import ie.dalmetix.ie.spin1038.android.models.StoredProgress;
import ie.dalmetix.ie.spin1038.android.models.Stream;
import ie.dalmetix.ie.spin1038.android.models.WSShow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * As a SQLiteOpenHelper, the database file is opened or created lazily by the first
 * getWritableDatabase call, which also runs onCreate or onUpgrade when needed.
 */
public class SpinDatabase extends SQLiteOpenHelper {

    /**
     * Values for the downloads.type column. insertDownloads stores PODCAST_TYPE for Podcast
     * instances and ARCHIVE_TYPE for any other Stream, and the list queries format these into
     * their SQL with %d.
     */
    private static final int PODCAST_TYPE = 0;
    private static final int ARCHIVE_TYPE = 1;
    /**
     * Static, so it is shared by every instance. Each method opens and then closes the shared
     * database. Holding this lock stops one call from closing the connection while another call is
     * still running statements on it.
     */
    private static final Object lock = new Object();
    /**
     * The application context is kept so the helper holds no Activity. It is used for the reminder
     * broadcasts.
     */
    private Context context;
    /**
     * The notifier is fetched once for the application context. It is called after each write to
     * the downloads table.
     */
    private DBNotifer notifer;

    /**
     * Passed to SQLiteOpenHelper. Raising VERSION makes an existing install run onUpgrade the next
     * time the database is opened.
     */
    public static String DB_NAME = "spin.db";
    public static int VERSION = 6;

    public SpinDatabase(Context context) {
        super(context, DB_NAME, null, VERSION);
        this.context = context.getApplicationContext();
        this.notifer = DBNotifer.get(this.context);
    }

    /**
     * Runs only when the database file has no schema yet. Every statement uses IF NOT EXISTS, so
     * onUpgrade can call it again and leave any tables it did not drop as they are.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // The primary key is ID, while insertShows finds existing rows by showID. All fields are
        // TEXT, so values are stored exactly as bound.
        String createShowsTable = "CREATE TABLE IF NOT EXISTS show (" +
                " showID TEXT," +
                " ID TEXT," +
                " title TEXT," +
                " url TEXT," +
                " description TEXT," +
                " email TEXT," +
                " telephone TEXT," +
                " textNumber TEXT," +
                " imageSmall TEXT," +
                " imageMedium TEXT," +
                " imageLarge TEXT," +
                " imageDetailedSmall TEXT," +
                " imageDetailedMedium TEXT," +
                " imageDetailedLarge TEXT," +
                " dj TEXT," +
                " readableSchedule TEXT," +
                " remind INT DEFAULT 0," +
                " twitterHandle TEXT," +
                " PRIMARY KEY (id) );";

        // Times are zero-padded "HH:mm" text, so the comparisons in the queries are string
        // comparisons. They give the right order only because both sides have the same width. The
        // key allows several slots per show per day with different start times. A repeated
        // (showID, day, startTime) makes executeInsert throw, which ends the whole insertShows
        // transaction without a commit.
        String createScheduleTable = " CREATE TABLE IF NOT EXISTS schedule (" +
                " showID TEXT," +
                " day INT," +
                " startTime TEXT," +
                " endTime TEXT," +
                " dayDisplay TEXT," +
                " PRIMARY KEY ( showID, day, startTime))";

        // Keyed on streamID, so each stream holds one resume position. insertProgress overwrites
        // it with INSERT OR REPLACE.
        String createStoredProgressTable = " CREATE TABLE IF NOT EXISTS StoredProgress (" +
                " progressMS INT," +
                " date INT," +
                " partID TEXT," +
                " streamID TEXT," +
                " currentPartDurationMS INT," +
                " PRIMARY KEY (streamID) )";

        // Keyed on ID, so insertCategories replaces a category whose ID is already present instead
        // of adding a second row.
        String createCategoryTable = " CREATE TABLE IF NOT EXISTS Category (" +
                " ID TEXT," +
                " parentCategory TEXT," +
                " type TEXT," +
                " categoryOrder INT," +
                " PRIMARY KEY (ID) )";

        String createSubCategoryTable = " CREATE TABLE IF NOT EXISTS SubCategory (" +
                " ID TEXT," +
                " subCategory TEXT," +
                " parentCategory TEXT," +
                " parentCategoryID TEXT," +
                " type TEXT," +
                " categoryOrder INT," +
                " activeFilter INT DEFAULT 1," +
                " PRIMARY KEY (ID) )";

        // The remind column holds epoch seconds and is UNIQUE ON CONFLICT REPLACE. Two reminders
        // at the same second cannot coexist, whatever their shows: inserting the second one
        // removes the first.
        String createStoredRemindersTable = " CREATE TABLE IF NOT EXISTS remind (" +
                " id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " showID TEXT," +
                " remind INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE)";

        // One row per subscribed ID, stored as text.
        String createSubscriptionsTable = " CREATE TABLE IF NOT EXISTS Subscription (" +
                " ID TEXT," +
                " type TEXT," +
                " PRIMARY KEY (ID) )";

        // streamID is UNIQUE ON CONFLICT REPLACE, so inserting an existing stream deletes the old
        // row and adds a new one. With AUTOINCREMENT that row gets a larger _id and moves to the
        // end of the ORDER BY _id lists. The stream column holds the stream's JSON.
        String createDownloadsTable = " CREATE TABLE IF NOT EXISTS downloads (" +
                " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " status INTEGER DEFAULT 0," +
                " streamID TEXT UNIQUE ON CONFLICT REPLACE," +
                " showID TEXT," +
                " type INTEGER DEFAULT 0," +
                " stream TEXT)";

        database.execSQL(createShowsTable);
        database.execSQL(createScheduleTable);
        database.execSQL(createStoredProgressTable);
        database.execSQL(createStoredRemindersTable);
        database.execSQL(createCategoryTable);
        database.execSQL(createSubCategoryTable);
        database.execSQL(createSubscriptionsTable);
        database.execSQL(createDownloadsTable);
    }

    /**
     * Drops the listed tables and recreates them, so their rows are lost on any version change.
     * SQLite table names ignore case, so "storedProgress" matches the StoredProgress table. Tables
     * not dropped here keep their data, because onCreate skips tables that already exist.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS show");
        database.execSQL("DROP TABLE IF EXISTS show");
        database.execSQL("DROP TABLE IF EXISTS schedule");
        database.execSQL("DROP TABLE IF EXISTS storedProgress");
        database.execSQL("DROP TABLE IF EXISTS remind");
        database.execSQL("DROP TABLE IF EXISTS downloads");
        onCreate(database);
    }

    // === INSERTS =================================================================================

    public void insertShows(List<WSShow> showList) {
        // Works as an upsert by showID inside one transaction. Any exception, such as a null field
        // passed to bindString or a bad end time, is printed and the transaction ends without a
        // commit. That rolls back the schedule DELETE as well, so both tables stay exactly as they
        // were.
        synchronized (lock) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                // The statements are compiled once and rebound for each show, which avoids parsing
                // the SQL again for every row.
                SQLiteStatement showStatement = db.compileStatement("INSERT " +
                        "INTO show " +
                        "(ID, title, url, description, email, telephone, textNumber, " +
                        " imageSmall, imageMedium, imageLarge, imageDetailedSmall, " +
                        " imageDetailedMedium, imageDetailedLarge, dj, showID, " +
                        " readableSchedule, twitterHandle)" +
                        " VALUES " +
                        "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                // the whole schedule is rebuilt from the given shows
                db.execSQL("DELETE FROM schedule");
                SQLiteStatement scheduleStatement = db.compileStatement(
                        "INSERT INTO schedule " +
                                "(showID, day, startTime, endTime, dayDisplay) " +
                                "VALUES " +
                                "(?,?,?,?,?)");
                for (WSShow show : showList) {
                    // update returns the number of rows changed. Zero means no show row has this
                    // showID yet, so the code falls through to the insert. Either way the show's
                    // slots are then added below.
                    if (db.update("show", show.contentValues(), " showID = ? ", new String[]{String.valueOf(show.showID)}) == 0) {
                        // bindString throws on null, so every one of these seventeen fields must
                        // be non-null or the whole batch rolls back.
                        showStatement.bindString(1, show.id);
                        showStatement.bindString(2, show.title);
                        showStatement.bindString(3, show.url);
                        showStatement.bindString(4, show.description);
                        showStatement.bindString(5, show.email);
                        showStatement.bindString(6, show.telephone);
                        showStatement.bindString(7, show.textNumber);
                        showStatement.bindString(8, show.imageSmall);
                        showStatement.bindString(9, show.imageMedium);
                        showStatement.bindString(10, show.imageLarge);
                        showStatement.bindString(11, show.imageDetailedSmall);
                        showStatement.bindString(12, show.imageDetailedMedium);
                        showStatement.bindString(13, show.imageDetailedLarge);
                        showStatement.bindString(14, show.dj);
                        showStatement.bindString(15, show.showID);
                        showStatement.bindString(16, show.readableSchedule);
                        showStatement.bindString(17, show.twitterHandle);
                        showStatement.executeInsert();
                    }

                    // scheduleList must be non-null. Each slot is inserted fresh because the table
                    // was emptied above.
                    for (Schedule schedule : show.scheduleList) {
                        scheduleStatement.bindString(1, show.showID);
                        // The day column holds whatever numbering dayToJavaDay returns.
                        // getShowsForDay and getCurrentShow compare it against Calendar
                        // DAY_OF_WEEK values.
                        scheduleStatement.bindLong(2, DateHelper.dayToJavaDay(schedule.day));
                        scheduleStatement.bindString(3, schedule.startTime);
                        // endTime must have the form "H:mm" or "HH:mm". A missing colon or a
                        // non-numeric hour throws, which aborts the transaction.
                        String[] timeParts = schedule.endTime.split(":");
                        int endHour = Integer.parseInt(timeParts[0]);
                        // An end hour before 07 is stored past 24 so that a show ending after
                        // midnight sorts after its start in text comparisons. "00:00" becomes
                        // "24:00" and "02:30" becomes "26:30". getCurrentShow shifts early hours
                        // the same way before comparing against endTime.
                        endHour = endHour < 7 ? endHour + 24 : endHour;
                        // The shifted value is written back into the caller's Schedule object as
                        // well as bound, so the caller's list sees "26:30" afterwards. Only
                        // endTime is shifted: startTime below is stored as given, so early starts
                        // stay "00:00" to "06:59".
                        schedule.endTime = String.format(Locale.ENGLISH, "%02d", endHour) + ":" + timeParts[1];
                        scheduleStatement.bindString(4, schedule.endTime);
                        scheduleStatement.bindString(5, schedule.daysDisplay);
                        scheduleStatement.executeInsert();
                    }
                }
                // The statements are closed before the commit. The database is closed only after
                // endTransaction, and that happens on failure too.
                showStatement.close();
                scheduleStatement.close();
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }

    /**
     * Upserts each category with INSERT OR REPLACE on ID inside one transaction. Categories
     * missing from the list are not removed. Any exception, including a null field passed to
     * bindString, rolls back the whole batch.
     */
    public void insertCategories(List<Category> categoryList) {
        synchronized (lock) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO Category " +
                        "(ID, parentCategory, type, categoryOrder) " +
                        "VALUES " +
                        "(?,?,?,?)");

                for (Category category : categoryList) {
                    statement.bindString(1, category.categoryID);
                    statement.bindString(2, category.parentCategory);
                    statement.bindString(3, category.type);
                    // The order is bound as text, but the column's INT affinity turns "3" back
                    // into the integer 3. ORDER BY categoryOrder therefore sorts numerically, so
                    // 10 comes after 9.
                    statement.bindString(4, Integer.toString(category.order));
                    statement.executeInsert();
                }
                statement.close();
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }

    /**
     * Adds or replaces the record for this stream, with the stream serialised to JSON so the list
     * queries can rebuild it. SQLiteDatabase.insert reports an error by returning -1 rather than
     * throwing. Observers are notified after the lock is released, so a listener that reads the
     * table back does not wait on this call.
     */
    public void insertDownloads(int status, Stream stream) {
        synchronized (lock) {
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues(3);
            contentValues.put("status", status);
            contentValues.put("streamID", stream.streamID);
            contentValues.put("showID", stream.showID);
            contentValues.put("type", stream instanceof Podcast ? PODCAST_TYPE : ARCHIVE_TYPE);
            contentValues.put("stream", stream.toJsonString());
            database.insert("downloads", null, contentValues);
            database.close();
        }
        //Notify database observers
        this.notifer.notifyTable("downloads");
    }

    /**
     * Removes the row for this streamID. Observers are notified even when no row matched.
     */
    public void deleteDownload(Stream stream) {
        synchronized (lock) {
            SQLiteDatabase database = getWritableDatabase();
            database.delete("downloads", " streamID = ? ", new String[]{stream.streamID});
            database.close();
        }
        //Notify database observers
        this.notifer.notifyTable("downloads");
    }

    /**
     * Reuses one compiled DELETE for every podcast and skips null entries and null stream IDs.
     * Nothing wraps it in a transaction, so each delete commits on its own, and one notification
     * follows the whole batch.
     */
    public void deleteDownload(Podcast[] podcasts) {
        synchronized (lock) {
            SQLiteDatabase database = getWritableDatabase();

            String sql = "DELETE FROM downloads WHERE streamID = ? ";
            SQLiteStatement sqLiteStatement = database.compileStatement(sql);

            for (Podcast podcast : podcasts) {
                if (podcast != null && podcast.streamID != null) {
                    sqLiteStatement.bindString(1, podcast.streamID);
                    sqLiteStatement.executeUpdateDelete();
                }
            }
            sqLiteStatement.close();
            database.close();
        }
        //Notify database observers
        this.notifer.notifyTable("downloads");
    }

    /**
     * Returns the stored status, or 0 when the stream has no row. The LIMIT of 1 keeps at most one
     * row, although streamID is unique anyway.
     */
    public int getDownloadStatus(Stream stream) {
        synchronized (lock) {
            SQLiteDatabase database = getWritableDatabase();
            Cursor cursor = database.query("downloads",
                    new String[]{"status", "streamID"},
                    " streamID = ? ",
                    new String[]{stream.streamID},
                    null, null, null, " 1 ");
            int status = 0;
            if (cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndex("status"));
            }
            cursor.close();
            database.close();
            return status;
        }
    }

    /**
     * True only when a row exists for this stream with status 2, the same value
     * getDownloadedPodcasts and both getDownloadedArchives methods filter on. The LIMIT of 1 caps
     * the count at one.
     */
    public boolean isDownloaded(Stream stream) {
        synchronized (lock) {
            SQLiteDatabase database = getWritableDatabase();
            Cursor cursor = database.query("downloads",
                    new String[]{"status", "streamID"},
                    " streamID = ? AND status = ? ",
                    new String[]{stream.streamID, Integer.toString(2)},
                    null, null, null, " 1 ");
            int total = cursor.getCount();
            cursor.close();
            database.close();
            return total == 1;
        }
    }

    /**
     * Changes only an existing row. If the stream has never been inserted, nothing is written, but
     * observers are still notified.
     */
    public void updateDownloadStatus(int status, Stream stream) {
        synchronized (lock) {
            SQLiteDatabase database = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues(1);
            contentValues.put("status", status);
            database.update("downloads", contentValues, " streamID = ? ", new String[]{stream.streamID});
            database.close();
        }
        //Notify database observers
        this.notifer.notifyTable("downloads");
    }

    /**
     * The type is formatted into the SQL and the status is bound. Each row's JSON is turned back
     * into a Podcast with Gson, in _id order, which is insertion order unless a replace has moved
     * a row to the end.
     */
    public List<Podcast> getDownloadedPodcasts() {
        synchronized (lock) {
            SQLiteDatabase database = this.getWritableDatabase();
            String sql = String.format(Locale.ENGLISH, "SELECT stream ,status FROM downloads " +
                    "WHERE status = ? AND type = %d ORDER BY _id ASC", PODCAST_TYPE);
            Cursor cursor = database.rawQuery(sql, new String[]{
                    Integer.toString(2)
            });
            List<Podcast> podcasts = new ArrayList<>(cursor.getCount());
            Gson gson = new Gson();
            while (cursor.moveToNext()) {
                podcasts.add(gson.fromJson(cursor.getString(cursor.getColumnIndex("stream")), Podcast.class));
            }
            cursor.close();
            database.close();
            return podcasts;
        }
    }

    /**
     * Returns only the stream IDs of this show's archive rows with status 2, in _id order.
     */
    public List<String> getDownloadedArchives(String showID) {
        synchronized (lock) {
            SQLiteDatabase database = this.getWritableDatabase();
            String sql = String.format(Locale.ENGLISH, "SELECT streamID, status, showID FROM downloads " +
                    "WHERE status = ? AND type = %d AND showID = ? ORDER BY _id ASC", ARCHIVE_TYPE);
            Cursor cursor = database.rawQuery(sql, new String[]{Integer.toString(2), showID});
            List<String> archives = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                archives.add(cursor.getString(cursor.getColumnIndex("streamID")));
            }
            cursor.close();
            database.close();
            return archives;
        }
    }

    /**
     * The same query as getDownloadedArchives(String) but with status 1, the status that
     * cleanDownloads deletes.
     */
    public List<String> getDownloadingArchives(String showID) {
        synchronized (lock) {
            SQLiteDatabase database = this.getWritableDatabase();
            String sql = String.format(Locale.ENGLISH, "SELECT streamID, status, showID FROM downloads " +
                    "WHERE status = ? AND type = %d AND showID = ? ORDER BY _id ASC", ARCHIVE_TYPE);
            Cursor cursor = database.rawQuery(sql, new String[]{Integer.toString(1), showID});
            List<String> archives = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                archives.add(cursor.getString(cursor.getColumnIndex("streamID")));
            }
            cursor.close();
            database.close();
            return archives;
        }
    }

    /**
     * Every archive row with status 2, across all shows, is rebuilt from JSON as the base Stream
     * type.
     */
    public List<Stream> getDownloadedArchives() {
        synchronized (lock) {
            SQLiteDatabase database = this.getWritableDatabase();
            String sql = String.format(Locale.ENGLISH, "SELECT stream ,status FROM downloads " +
                    "WHERE status = ? AND type = %d ORDER BY _id ASC", ARCHIVE_TYPE);
            Cursor cursor = database.rawQuery(sql, new String[]{
                    Integer.toString(2)
            });
            List<Stream> archives = new ArrayList<>(cursor.getCount());
            Gson gson = new Gson();
            while (cursor.moveToNext()) {
                archives.add(gson.fromJson(cursor.getString(cursor.getColumnIndex("stream")), Stream.class));
            }
            cursor.close();
            database.close();
            return archives;
        }
    }

    /**
     * Deletes every download row with status 1, whatever its type or show.
     */
    public void cleanDownloads() {
        synchronized (lock) {
            SQLiteDatabase database = this.getWritableDatabase();
            String sql = "DELETE FROM downloads WHERE status = ? ";
            database.execSQL(sql, new String[]{
                    Integer.toString(1)
            });
            database.close();
        }
    }


    // === GETS / QUERYS ===========================================================================

    public List<Show> getShowsForDay(int dayNumber) {
        // A listing day runs from 06:00 until just before 06:00 on the next day. It takes the
        // slots on dayNumber starting at or after "06:00", plus the slots on the following day
        // starting before "06:00". For Tuesday (3) that is day 3 from 06:00 on, then day 4 before
        // 06:00. The next day wraps, so for Saturday (7) the early rows are day 1. DESC keeps 7
        // before 1 there, while every other day sorts ASC.
        synchronized (lock) {
            String sql;
            if (dayNumber == Calendar.SATURDAY) {
                sql = "SELECT * FROM show INNER JOIN schedule ON show.showID = schedule.showID WHERE (day = ? AND startTime >= '06:00') OR (day = ? AND startTime < '06:00') ORDER BY day DESC, startTime ASC";
            } else {
                sql = "SELECT * FROM show INNER JOIN schedule ON show.showID = schedule.showID WHERE (day = ? AND startTime >= '06:00') OR (day = ? AND startTime < '06:00') ORDER BY day ASC, startTime ASC";
            }

            // Only the weekday arithmetic is used from this calendar. Adding 1 to DAY_OF_WEEK
            // wraps within the week, so Saturday (7) gives Sunday (1).
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
            cal.set(Calendar.DAY_OF_WEEK, dayNumber);
            cal.add(Calendar.DAY_OF_WEEK, 1);
            int nextDaysNumber = cal.get(Calendar.DAY_OF_WEEK);

            // The days are bound as text. Because the day column has INT affinity, SQLite converts
            // "3" to a number before comparing.
            String[] day = {Integer.toString(dayNumber), Integer.toString(nextDaysNumber)};
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(sql, day);
            List<Show> showList = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext()) {
                Show show = getShowFromCursor(cursor);
                showList.add(show);
            }
            cursor.close();
            db.close();
            return showList;
        }
    }

    /**
     * Returns every Category row in categoryOrder. getCategoryFromCursor does not read
     * categoryOrder, so the returned objects keep their default order field.
     */
    public List<Category> getParentCategories() {
        synchronized (lock) {
            SQLiteDatabase database = this.getWritableDatabase();
            Cursor cursor = database.query("Category", null, null, null, null, null, "categoryOrder ASC");
            List<Category> categories = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                Category category = getCategoryFromCursor(cursor);
                categories.add(category);
            }
            cursor.close();
            database.close();
            return categories;
        }
    }

    /**
     * Finds the slot on today's weekday whose start is at or before the shifted current time and
     * whose stored end is at or after it. At 08:30 it compares "08:30" and finds a 07:00–10:00
     * slot. At 01:15 it compares "25:15". If no slot for today contains that time, the same query
     * runs for yesterday, where a 23:00 slot stored with end "26:00" matches. It returns null when
     * neither query matches.
     */
    public Show getCurrentShow() {
        synchronized (lock) {
            int currentDayNumber = DateHelper.getDay();
            String dateString = DateHelper.getDateFormat().format(new Date(System.currentTimeMillis()));
            String[] time = dateString.split(":"); //HH:mm
            int shortTime = Integer.parseInt(time[0]);
            shortTime = shortTime < 7 ? shortTime + 24 : shortTime; //hours before 7am are counted past 24:00
            // Zero-padding keeps "09:05" comparable as text with the stored "HH:mm" values.
            String currentTime = String.format(Locale.ENGLISH, "%02d", shortTime) + ":" + time[1];
            String sql = "SELECT * FROM show INNER JOIN schedule ON show.showID = schedule.showID WHERE (day = ? AND startTime <= ? AND endTime >= ?) " +
                    "ORDER BY day DESC";
            String[] currentDayTime = {Integer.toString(currentDayNumber), currentTime, currentTime};
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(sql, currentDayTime);
            Show show = null;
            if (cursor.moveToFirst()) {
                show = getShowFromCursor(cursor);
            } else {//if no show found for current day /time check previous days shows
                //the previous day's show may still be running
                Calendar calendar = GregorianCalendar.getInstance();
                calendar.setTimeZone(TimeZone.getDefault());
                // The same wrap applies in the other direction, so Sunday (1) minus one gives
                // Saturday (7). The previous day is taken from the current local time, as
                // DateHelper.getDay takes today.
                calendar.add(Calendar.DAY_OF_WEEK, -1);//previous day
                currentDayNumber = calendar.get(Calendar.DAY_OF_WEEK);
                currentDayTime = new String[]{Integer.toString(currentDayNumber), currentTime, currentTime};
                // The fallback query reuses the same SQL and open connection. Only the day
                // parameter differs.
                Cursor tempCursor = db.rawQuery(sql, currentDayTime);
                if (tempCursor.moveToFirst()) {
                    show = getShowFromCursor(tempCursor);
                }
                tempCursor.close();
            }
            cursor.close();
            db.close();
            return show;
        }
    }

    /**
     * Because of the INNER JOIN, this returns null both for an unknown showID and for a show with
     * no schedule rows. When a show has several slots, the start and end times come from the first
     * row returned.
     */
    public Show getShowForID(String showID) {
        synchronized (lock) {
            String sql = "SELECT * FROM show INNER JOIN schedule ON show.showID = schedule.showID WHERE show.showID = ?;";
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(showID)});
            Show show = null;
            if (cursor.moveToFirst()) {
                show = getShowFromCursor(cursor);
            } else {
                cursor.close();
                return null;
            }
            cursor.close();
            db.close();
            return show;
        }
    }


    /**
     * The slots come back exactly as stored, so end times after midnight read in shifted form such
     * as "26:30".
     */
    public List<Schedule> getScheduleForShowID(String showID) {
        synchronized (lock) {
            SQLiteDatabase database = this.getWritableDatabase();
            Cursor cursor = database.query("schedule", null, "showID = ?", new String[]{String.valueOf(showID)}, null, null, null, null);
            List<Schedule> schedules = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                Schedule schedule = new Schedule();
                schedule.day = cursor.getInt(cursor.getColumnIndex("day"));
                schedule.daysDisplay = cursor.getString(cursor.getColumnIndex("dayDisplay"));
                schedule.endTime = cursor.getString(cursor.getColumnIndex("endTime"));
                schedule.startTime = cursor.getString(cursor.getColumnIndex("startTime"));
                schedules.add(schedule);
            }
            cursor.close();
            database.close();
            return schedules;
        }
    }

    // === MORE ====================================================================================

    public void setReminder(String showID, long epochReminder) {
        // The time is stored in whole seconds, so the milliseconds are dropped by integer
        // division: 90,500 ms becomes 90. Any reminder already at that second is deleted first,
        // whatever its show, and then the new row is inserted. The broadcast is sent while the
        // lock is still held.
        synchronized (lock) {
            ContentValues values = new ContentValues();
            values.put("remind", epochReminder / 1000);
            values.put("showID", showID);
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("remind", " remind = ? ", new String[]{Long.toString(epochReminder / 1000)});
            db.insert("remind", null, values);
            db.close();
            //Send a local message to notify listeners that reminders have changed
            BroadcastHelper.localBroadcastAction(context, R.string.action_broadcast_update_reminders);
        }
    }

    /**
     * Seconds are multiplied back by 1000, so the times read here have no sub-second part. A value
     * stored as 90 comes back as 90,000 ms.
     */
    public Set<Reminder> getReminders() {
        synchronized (lock) {
            String sql = "SELECT * FROM remind";
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(sql, null);
            int showIDColumnIndex = cursor.getColumnIndex("showID");
            int reminderColumnIndex = cursor.getColumnIndex("remind");
            Set<Reminder> reminders = new HashSet<>(cursor.getCount());
            while (cursor.moveToNext()) {
                Reminder reminder = new Reminder();
                reminder.showID = cursor.getString(showIDColumnIndex);
                reminder.time = cursor.getLong(reminderColumnIndex) * 1000;
                reminders.add(reminder);
            }
            cursor.close();
            db.close();
            return reminders;
        }
    }

    /**
     * Returns the reminders for one show only, converted back to milliseconds as in
     * getReminders().
     */
    public Set<Reminder> getReminders(String showID) {
        synchronized (lock) {
            String sql = "SELECT * FROM remind WHERE showID = ? ORDER BY remind ASC";
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(sql, new String[]{showID});
            int showIDColumnIndex = cursor.getColumnIndex("showID");
            int reminderColumnIndex = cursor.getColumnIndex("remind");
            Set<Reminder> reminders = new HashSet<>(cursor.getCount());
            while (cursor.moveToNext()) {
                Reminder reminder = new Reminder();
                reminder.showID = cursor.getString(showIDColumnIndex);
                reminder.time = cursor.getLong(reminderColumnIndex) * 1000;
                reminders.add(reminder);
            }
            cursor.close();
            db.close();
            return reminders;
        }
    }

    /**
     * Both bounds are inclusive and are converted from milliseconds to seconds the same way
     * setReminder stores them. A start of 86,400,000 ms compares against 86400.
     */
    public List<Reminder> getReminders(long daysStart, long daysEnd) {
        synchronized (lock) {
            String sql = "SELECT * FROM remind WHERE remind >= ? AND remind <= ? ";
            SQLiteDatabase db = this.getWritableDatabase();
            String[] dates = {Long.toString(daysStart / 1000), Long.toString(daysEnd / 1000)};
            Cursor cursor = db.rawQuery(sql, dates);
            int showIDColumnIndex = cursor.getColumnIndex("showID");
            int reminderColumnIndex = cursor.getColumnIndex("remind");
            List<Reminder> reminders = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                Reminder reminder = new Reminder();
                reminder.showID = cursor.getString(showIDColumnIndex);
                reminder.time = cursor.getLong(reminderColumnIndex) * 1000;
                reminders.add(reminder);
            }
            cursor.close();
            db.close();
            return reminders;
        }
    }

    public boolean unSetReminder(Reminder reminder) {
        synchronized (lock) {
            SQLiteDatabase db = this.getWritableDatabase();
            // Matches on the time alone, whatever the show. The quoted number is converted to an
            // integer by the column's affinity. Because remind is unique, at most one row can go,
            // so the method returns true only when that one row was removed.
            int result = db.delete("remind", " remind = '" + reminder.time / 1000 + "'", null);
            //Send a local message to notify listeners that reminders have changed
            BroadcastHelper.localBroadcastAction(context, R.string.action_broadcast_update_reminders);
            return result == 1;
        }
    }

    // === HELPERS =================================================================================

    private static Show getShowFromCursor(Cursor cursor) {
        // Expects a row from show joined with schedule. SELECT * yields two showID columns, but
        // the join makes them equal, so whichever one getColumnIndex returns gives the same value.
        // The end time is passed on in its stored, possibly shifted, form such as "26:00".
        Show show = new Show();
        String currentStartTime = cursor.getString(cursor.getColumnIndex("startTime"));
        String currentEndTime = cursor.getString(cursor.getColumnIndex("endTime"));
        show.setStartTime(DateHelper.epochAddShowTime(currentStartTime));
        show.setEndTime(DateHelper.epochShowEndTime(currentEndTime));
        show.id = cursor.getString(cursor.getColumnIndex("ID"));
        show.showID = cursor.getString(cursor.getColumnIndex("showID"));
        show.title = cursor.getString(cursor.getColumnIndex("title"));
        show.url = cursor.getString(cursor.getColumnIndex("url"));
        show.description = cursor.getString(cursor.getColumnIndex("description"));
        show.email = cursor.getString(cursor.getColumnIndex("email"));
        show.textNumber = cursor.getString(cursor.getColumnIndex("textNumber"));
        show.imageSmall = cursor.getString(cursor.getColumnIndex("imageSmall"));
        show.imageMedium = cursor.getString(cursor.getColumnIndex("imageMedium"));
        show.imageLarge = cursor.getString(cursor.getColumnIndex("imageLarge"));
        show.imageDetailedSmall = cursor.getString(cursor.getColumnIndex("imageDetailedSmall"));
        show.imageDetailedMedium = cursor.getString(cursor.getColumnIndex("imageDetailedMedium"));
        show.imageDetailedLarge = cursor.getString(cursor.getColumnIndex("imageDetailedLarge"));
        show.dj = cursor.getString(cursor.getColumnIndex("dj"));
        show.telephone = cursor.getString(cursor.getColumnIndex("telephone"));
        show.readableSchedule = cursor.getString(cursor.getColumnIndex("readableSchedule"));
        show.twitterHandle = cursor.getString(cursor.getColumnIndex("twitterHandle"));
        show.day = cursor.getInt(cursor.getColumnIndex("day"));
        show.startTimeFormated = currentStartTime;
        show.setEndTimeFormatted(currentEndTime);
        return show;
    }

    private static Category getCategoryFromCursor(Cursor cursor) {
        // Reads only ID, parentCategory and type. The order column is left out.
        Category category = new Category();
        category.categoryID = cursor.getString(cursor.getColumnIndex("ID"));
        category.parentCategory = cursor.getString(cursor.getColumnIndex("parentCategory"));
        category.type = cursor.getString(cursor.getColumnIndex("type"));
        return category;
    }

    // === Stored Progress =========================================================================

    public void insertProgress(StoredProgress sp) {
        // Does nothing unless both streamID and partID are non-empty. INSERT OR REPLACE on the
        // streamID key keeps only the latest position for each stream.
        synchronized (lock) {
            if (!TextUtils.isEmpty(sp.streamID) && !TextUtils.isEmpty(sp.partID)) {
                SQLiteDatabase db = this.getWritableDatabase();
                SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE " +
                        "INTO StoredProgress " +
                        "(progressMS, date, partID, streamID, currentPartDurationMS)" +
                        " VALUES " +
                        "(?,?,?,?,?)");
                statement.bindLong(1, sp.progressMS);
                statement.bindLong(2, sp.date);
                statement.bindString(3, sp.partID);
                statement.bindString(4, sp.streamID);
                statement.bindLong(5, sp.currentPartDurationMS);
                statement.executeInsert();
                statement.close();
                db.close();
            }
        }
    }

    public void loadStoredProgress(Stream stream) {
        // Wraps the single stream in a fixed-size list and takes the list path.
        loadStoredProgress(Arrays.asList(stream));
    }

    /**
     * Fills each stream in place. When a saved row exists, its progress, part duration and part ID
     * are copied. Otherwise only currentPartID is set, to the first part, and the other progress
     * fields are left as they were. A null or empty list returns at once without opening the
     * database. Every stream's parts list must be non-null.
     */
    public void loadStoredProgress(List<Stream> streams) {
        synchronized (lock) {
            if (streams != null && streams.size() != 0) {
                SQLiteDatabase db = this.getWritableDatabase();
                for (Stream stream : streams) {
                    Cursor cursor = db.query("StoredProgress", null, "streamID = ?", new String[]{String.valueOf(stream.streamID)}, null, null, null, null);
                    if (cursor.moveToFirst()) {
                        StoredProgress sp = getStoredProgressFromCursor(cursor);
                        stream.progressMS = sp.progressMS;
                        stream.currentPartDurationMS = sp.currentPartDurationMS;
                        stream.currentPartID = sp.partID;
                    } else if (stream.parts.size() > 0) {// no stored resume for this stream
                        // load first part to ready for play
                        //always assume that the first part is the one to load first
                        stream.currentPartID = stream.parts.get(0).partID;
                    }
                    cursor.close();
                }
                db.close();
            }
        }
    }

    /**
     * Returns every saved progress row in the order SQLite reads them.
     */
    public List<StoredProgress> getAllStoredProgress() {
        synchronized (lock) {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.query("StoredProgress", null, null, null, null, null, null, null);
            List<StoredProgress> storedProgresses = new ArrayList<>();
            while (cursor.moveToNext()) {
                storedProgresses.add(getStoredProgressFromCursor(cursor));
            }
            cursor.close();
            db.close();
            return storedProgresses;
        }
    }

    /**
     * Deletes row by row on streamID, with no transaction, so each delete commits separately.
     */
    public void deleteStoredProgress(List<StoredProgress> progresses) {
        synchronized (lock) {
            SQLiteDatabase db = this.getWritableDatabase();
            for (StoredProgress progress : progresses) {
                db.delete("StoredProgress", "streamID = ?", new String[]{progress.streamID});
            }
            db.close();
        }
    }

    /**
     * Maps each column by name into a new StoredProgress, including partID, which
     * loadStoredProgress copies into currentPartID.
     */
    private static StoredProgress getStoredProgressFromCursor(Cursor cursor) {
        StoredProgress sp = new StoredProgress();
        sp.progressMS = cursor.getLong(cursor.getColumnIndex("progressMS"));
        sp.date = cursor.getLong(cursor.getColumnIndex("date"));
        sp.streamID = cursor.getString(cursor.getColumnIndex("streamID"));
        sp.partID = cursor.getString(cursor.getColumnIndex("partID"));
        sp.currentPartDurationMS = cursor.getLong(cursor.getColumnIndex("currentPartDurationMS"));
        return sp;
    }


    // === Series Subscription =====================================================================

    public void insertSeriesSubscription(int id) {
        // IDs of zero or less are ignored before the lock is taken. The ID is stored as decimal
        // text with a fixed type of "podcastSeries", and OR REPLACE makes a repeated subscription
        // harmless.
        if (id > 0) {
            synchronized (lock) {
                SQLiteDatabase db = this.getWritableDatabase();
                SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE " +
                        "INTO Subscription " +
                        "(ID, type)" +
                        " VALUES " +
                        "(?,?)");
                statement.bindString(1, Integer.toString(id));
                statement.bindString(2, "podcastSeries");
                statement.executeInsert();
                statement.close();
                db.close();
            }
        }
    }

    /**
     * Removes the row matching the decimal text of the ID. Nothing fails if that row is absent.
     */
    public void deleteSeriesSubscription(int id) {
        synchronized (lock) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("Subscription", "ID = ? ", new String[]{Integer.toString(id)});
            db.close();
        }
    }

    /**
     * The ID column has TEXT affinity, so the match is by the same Integer.toString text that
     * insertSeriesSubscription stores. "5" matches, but a stored "05" would not.
     */
    public boolean isSubscribed(int id) {
        synchronized (lock) {
            boolean subscribed = false;
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.query("Subscription", null, "ID = ?", new String[]{Integer.toString(id)}, null, null, null, null);
            if (cursor.moveToFirst()) {
                subscribed = true;
            }
            cursor.close();
            db.close();
            return subscribed;
        }
    }

    /**
     * The table name goes directly into the query. DatabaseUtils.dumpCursor writes every row to
     * System.out between the two RWLog markers.
     */
    public void printTableRecords(String tableName) {
        synchronized (lock) {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.query(tableName, null, null, null, null, null, null, null);
            RWLog.buildStackTraceMessage("*** Begin cursor dump");
            DatabaseUtils.dumpCursor(cursor);
            RWLog.buildStackTraceMessage("*** End cursor dump");
            cursor.close();
            db.close();
        }
    }

}
