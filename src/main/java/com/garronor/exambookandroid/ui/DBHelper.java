/*
 * Copies a prebuilt SQLite file from the app assets into the databases directory and opens it
 * directly, skipping the helper's schema callbacks. copyDataBase installs the file only when none
 * exists, while openDataBase replaces it whenever its stored user version differs from DB_VERSION.
 * DB_PATH is static and set in the constructor, which both methods rely on.
 */
package com.garronor.exambookandroid.ui;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DBHelper extends SQLiteOpenHelper {
    private static String DB_PATH = "";

    private static String DB_NAME = "ExamFullSmall.sqlite";

    private SQLiteDatabase mDataBase;

    private final Context mContext;

    private static final int DB_VERSION = 7; //Если меняется версия, то обновляется база

    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     *
     * @param context
     */

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
        // Newer platforms report the data directory through ApplicationInfo; older ones use the
        // fixed /data/data/<package> layout.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
        } else {
            DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
        }
    }

    /**
     * Both callbacks stay empty because the schema and rows arrive by copying the asset file, not
     * by running SQL.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Creates a empty database on the system and rewrites it with your own database.
     */
    public void copyDataBase() {
        // Opening through the helper first creates the databases directory and an empty file, and
        // closing it frees that file so the asset bytes can overwrite it.
        if (!(new File(DB_PATH + DB_NAME)).exists()) {
            this.getReadableDatabase();
            this.close();
            try {
                copyDBFile();
            } catch (IOException mIOException) {
                Log.d("DBHelper: ", mIOException.getMessage());
                // An Error rather than an exception, so callers catching Exception do not
                // intercept a failed copy.
                throw new Error("ErrorCopyingDataBase");
            }
        }
    }

    private void copyDBFile() throws IOException {
        try (InputStream mInput = mContext.getAssets().open(DB_NAME);
             OutputStream mOutput = new FileOutputStream(DB_PATH + DB_NAME)) {
            byte[] mBuffer = new byte[1024];
            int mLength;
            // Copies in 1024-byte chunks until read reports end of stream; try-with-resources
            // closes both streams even if a step fails.
            while ((mLength = mInput.read(mBuffer)) > 0) {
                mOutput.write(mBuffer, 0, mLength);
            }
            mOutput.flush();
        }
    }

    public SQLiteDatabase openDataBase() throws SQLException {
        mDataBase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
        // A stamp of 6 while DB_VERSION is 7 means an outdated copy; the open handle is closed
        // before the file is overwritten.
        if (mDataBase.getVersion() != DB_VERSION) {
            this.close();
            try {
                copyDBFile();
                mDataBase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
                // Stamping DB_VERSION into a complete copy stops the next open from copying again.
                mDataBase.setVersion(DB_VERSION);
            } catch (IOException mIOException) {
                Log.d("DBHelper: ", mIOException.getMessage());
                throw new Error("ErrorCopyingDataBase");
            }
        }
        return mDataBase;
    }

    @Override
    public synchronized void close() {
        // mDataBase is opened outside the helper, so super.close alone would leave it open.
        if (mDataBase != null)
            mDataBase.close();
        super.close();
    }
}
