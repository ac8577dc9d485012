/*
 * Caches ad entries in a local SQLite table, one row per ad with its text fields, point value and
 * an optional PNG-encoded logo. Each public method opens the database, does its work and closes it
 * again. The methods are synchronized, so only one runs at a time on a given helper instance.
 * insert stores a whole list inside one transaction, update rewrites rows matched by package name,
 * and getAdInfos rebuilds AdInfo objects and decodes the stored PNG bytes back into bitmaps.
 * Raising the schema version drops every cached row and resets the stored ad version in the
 * AdConfig preferences.
 */
package android.ad;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Extending SQLiteOpenHelper means the framework calls onCreate on the first open and onUpgrade
 * when DATABASE_VERSION is higher than the version stored in the database file.
 */
class AdHelper extends SQLiteOpenHelper {

    // we must ensure that this is unique to our application
    private final static String DATABASE_NAME = "adcache.db";
    // any time you make changes to your database objects, you may have to
    // increase the database version
    private final static int DATABASE_VERSION = 3;
    /**
     * The packagName column carries no unique constraint, so update changes every row whose
     * packagName matches.
     */
    private static final String TABLE_NAME = "adcache";
    /**
     * Kept so onUpgrade can reach the AdConfig preferences file that AdManager also reads.
     */
    private Context mContext;

    public AdHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite assigns _id on insert because it is an INTEGER PRIMARY KEY; bmp holds the PNG
        // bytes written by insert and update.
        String sql = "CREATE TABLE "
                + TABLE_NAME
                + " (_id INTEGER PRIMARY KEY,"
                + "logo TEXT,caption TEXT,packagName TEXT,title TEXT,link TEXT,memo TEXT,point INTEGER,bmp BLOB);";

        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.w(AdHelper.class, "Upgrading database from version " + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // Dropping the table discards every cached ad, and onCreate then rebuilds it empty with
        // the current columns.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
        // Resets the version to -1 in the same file AdManager reads, so getVersion stops reporting
        // a version for rows that were just dropped.
        SharedPreferences.Editor editor = mContext.getSharedPreferences("AdConfig", Context.MODE_PRIVATE).edit();
        editor.putInt("version", -1);
        editor.commit();
    }

    /**
     * Overwrites the text, point and logo columns of rows whose packagName equals
     * adInfo.packageName. With no bitmap, bmp is left out of contentValues and keeps its old
     * value. SQL errors are only logged, so the caller gets no sign of failure.
     */
    public synchronized void update(AdInfo adInfo) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();

            contentValues.put("logo", adInfo.logo);
            contentValues.put("caption", adInfo.caption);
            contentValues.put("packagName", adInfo.packageName);
            contentValues.put("title", adInfo.title);
            contentValues.put("link", adInfo.link);
            contentValues.put("memo", adInfo.memo);
            contentValues.put("point", adInfo.point);
            if (adInfo.logoBitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument 100 does not change the output.
                adInfo.logoBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                contentValues.put("bmp", baos.toByteArray());
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            db.update(TABLE_NAME, contentValues, "packagName = ?",
                    new String[]{String.valueOf(adInfo.packageName)});
            db.close();
        } catch (SQLException e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * Returns true once the loop and transaction finish without an SQLException and false after
     * one is logged. An empty list commits an empty transaction and still returns true.
     */
    public synchronized boolean insert(List<AdInfo> adInfos) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // One transaction makes the batch all or nothing and avoids a separate disk commit for
            // each row.
            db.beginTransaction();
            try {
                for (AdInfo adInfo : adInfos) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("logo", adInfo.logo);
                    contentValues.put("caption", adInfo.caption);
                    contentValues.put("packagName", adInfo.packageName);
                    contentValues.put("title", adInfo.title);
                    contentValues.put("link", adInfo.link);
                    contentValues.put("memo", adInfo.memo);
                    contentValues.put("point", adInfo.point);
                    if (adInfo.logoBitmap != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        adInfo.logoBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

                        contentValues.put("bmp", baos.toByteArray());
                        try {
                            baos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    db.insert(TABLE_NAME, null, contentValues);
                }
                // Without this mark, endTransaction rolls back, so an exception thrown partway
                // through the loop discards every row added in this call.
                db.setTransactionSuccessful();
            } finally {
                // Running in finally ends the transaction even when an exception escapes the loop.
                db.endTransaction();
            }
            db.close();
            return true;
        } catch (SQLException e) {
            Logger.e(e.getMessage());
        }
        return false;
    }

    public synchronized void deleteAll() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // A null where-clause deletes every row in the table.
            db.delete(TABLE_NAME, null, null);
            db.close();
        } catch (SQLException e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * Returns an empty list, never null, when the table is empty or the query throws SQLException.
     * With no ORDER BY, rows come back in whatever order SQLite returns them.
     */
    public synchronized List<AdInfo> getAdInfos() {
        List<AdInfo> adInfos = new ArrayList<AdInfo>();
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            db = this.getReadableDatabase();
            cur = db.query(TABLE_NAME, null, null, null, null, null, null);
            if (null != cur) {
                // On an empty result, moveToFirst leaves the cursor past the end, so the loop body
                // never runs.
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    int logoIndex = cur.getColumnIndex("logo");
                    int captionIndex = cur.getColumnIndex("caption");
                    int packageNameIndex = cur.getColumnIndex("packagName");
                    int titleIndex = cur.getColumnIndex("title");
                    int linkIndex = cur.getColumnIndex("link");
                    int memoIndex = cur.getColumnIndex("memo");
                    int pointIndex = cur.getColumnIndex("point");
                    int bmpIndex = cur.getColumnIndex("bmp");
                    AdInfo adInfo = new AdInfo();
                    adInfo.logo = cur.getString(logoIndex);
                    adInfo.caption = cur.getString(captionIndex);
                    adInfo.packageName = cur.getString(packageNameIndex);
                    adInfo.title = cur.getString(titleIndex);
                    adInfo.link = cur.getString(linkIndex);
                    adInfo.memo = cur.getString(memoIndex);
                    adInfo.point = cur.getInt(pointIndex);
                    byte[] data = cur.getBlob(bmpIndex);
                    // A row saved without a bitmap has a null bmp and keeps logoBitmap null. Bytes
                    // that fail to decode also leave it null, and the entry is still added.
                    if (data != null && data.length != 0) {
                        try {
                            adInfo.logoBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    adInfos.add(adInfo);

                    cur.moveToNext();
                }
            }
        } catch (SQLException e) {
            Logger.e(e.getMessage());
        } finally {
            // The cursor is closed before its database, and the null checks cover a failure before
            // either was opened.
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return adInfos;

    }

}
