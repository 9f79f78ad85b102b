/*
 * Checks DatabaseHelper on a fresh Robolectric app: one row per e-mail and account type, with the
 * type taken from whether a partition is given, and an upgrade of a version 1 file that keeps its
 * rows. DatabaseHelper holds a static instance, so each test clears that field by reflection
 * first; otherwise the instance from the previous test's app would be reused.
 */
package com.britetra.software.nativefindmyiphone.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private static final String ANNA = "anna@example.com";
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetTheInstanceOfAnEarlierApp() throws Exception {
        Field instance = DatabaseHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void keepsAnAccountOfEachType() {
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        // With a partition the entry is stored as an iCloud account, and the second call updates
        // it, replacing password and partition.
        db.insertOrUpdateEntry(ANNA, "old", "p01", null);
        db.insertOrUpdateEntry(ANNA, "new", "p02", null);
        // Without a partition the entry becomes an Android account, a second row for the same
        // e-mail.
        db.insertOrUpdateEntry(ANNA, "1234", null, null);
        // Inserting an existing e-mail and type adds no row: the count stays two and the stored
        // password stays 1234.
        db.insertNewEntry(ANNA, "dup", null, DatabaseHelper.ANDROID_ACCOUNT_TYPE, null);
        assertEquals(2, db.getTableSize());

        UserDbEntry icloud = db.getEntry(ANNA, DatabaseHelper.ICLOUD_ACCOUNT_TYPE);
        assertEquals("new", icloud.getPassword());
        assertEquals("p02", icloud.getIcloudPartition());
        UserDbEntry android = db.getEntry(ANNA, DatabaseHelper.ANDROID_ACCOUNT_TYPE);
        assertEquals("1234", android.getPassword());
        assertNull(android.getIcloudPartition());
        assertEquals(2, db.getAllEntries().size());

        try (Cursor cursor = db.getAllEntriesCursor()) {
            StringBuilder types = new StringBuilder();
            while (cursor.moveToNext()) {
                types.append(cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COL_ACCOUNT_TYPE))).append(' ');
            }
            // The cursor lists the iCloud row before the Android row.
            assertEquals("icloud android ", types.toString());
        }

        db.deleteEntry(ANNA, DatabaseHelper.ICLOUD_ACCOUNT_TYPE);
        assertEquals(1, db.getTableSize());
        // A missing entry comes back as an object with a null username, not as null.
        assertNull(db.getEntry(ANNA, DatabaseHelper.ICLOUD_ACCOUNT_TYPE).getUsername());
    }

    @Test
    public void upgradeFromVersion1KeepsTheRows() {
        File file = app.getDatabasePath("AppMain.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE User (USERNAME TEXT PRIMARY KEY, PASSWORD TEXT, PARTITION TEXT)");
        old.execSQL("INSERT INTO User VALUES (?, ?, ?)", new Object[] {ANNA, "secret", "p03"});
        // Setting user_version to 1 makes DatabaseHelper run its upgrade when it opens this file.
        old.setVersion(1);
        old.close();

        // Rows of the old User table survive as iCloud accounts with their password and partition.
        UserDbEntry kept = DatabaseHelper.getInstance(app).getEntry(ANNA, DatabaseHelper.ICLOUD_ACCOUNT_TYPE);
        assertEquals("secret", kept.getPassword());
        assertEquals("p03", kept.getIcloudPartition());
    }
}
