/*
 * Tests MobileDataToggle's suffix helpers directly, then runs a toggle off and back on against a
 * SQLite carriers table served for authority telephony, reading rows back to check which ones were
 * renamed and how their types were restored.
 */
package sk.melvadex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.android.providers.telephony.TelephonyProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobileDataToggleTest {
    private static final Uri CARRIERS = Uri.parse("content://telephony/carriers");

    @Test
    public void suffixIsAddedToEachTypeButMmsAndRemovedAgain() {
        MobileDataToggle toggle = new MobileDataToggle(null);
        assertEquals("apndroid", MobileDataToggle.addSuffix(null));
        assertEquals("apndroid", toggle.addComplexSuffix(null));
        // Spaces after commas are dropped, mms stays bare, and every other type gains apndroid.
        assertEquals("defaultapndroid,mms,suplapndroid", toggle.addComplexSuffix("default, mms,supl"));
        assertEquals("default,mms,supl", MobileDataToggle.removeComplexSuffix("defaultapndroid,mms,suplapndroid"));
        // Removing from null gives an empty string, while adding to null gives the bare suffix.
        assertEquals("", MobileDataToggle.removeComplexSuffix(null));
        assertEquals("", MobileDataToggle.removeSuffix(null));
        assertEquals("internet", MobileDataToggle.removeSuffix("internet"));
    }

    @Test
    public void toggleSkipsMmsAndNonCurrentApnsAndRestoresNullType() {
        Application app = RuntimeEnvironment.getApplication();
        // Must run before the inserts, or the resolver finds no provider for the carriers URI.
        Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
        ContentValues values = new ContentValues();
        values.put("apn", "web");
        values.putNull("type");
        values.put("current", 1);
        app.getContentResolver().insert(CARRIERS, values);
        values.put("apn", "roaming");
        values.put("type", "default");
        // The same ContentValues is reused, so each row overwrites every key it needs.
        values.putNull("current");
        app.getContentResolver().insert(CARRIERS, values);
        values.put("apn", "mms");
        // The uppercase type still keeps this row's apn unrenamed below, so MMS matching is
        // case-insensitive here.
        values.put("type", "MMS");
        values.put("current", 1);
        app.getContentResolver().insert(CARRIERS, values);

        MobileDataToggle toggle = new MobileDataToggle(app);
        assertTrue(toggle.isDataEnabled());
        toggle.toggle();
        assertFalse(toggle.isDataEnabled());
        // Sorting by _id returns rows in insertion order: web, roaming, mms.
        Cursor cursor = app.getContentResolver().query(CARRIERS, new String[] { "apn", "type" }, null, null, "_id");
        cursor.moveToFirst();
        assertEquals("webapndroid", cursor.getString(0));
        // A null type is stored as the bare suffix.
        assertEquals("apndroid", cursor.getString(1));
        cursor.moveToNext();
        // Left alone because its current column is null.
        assertEquals("roaming", cursor.getString(0));
        cursor.moveToNext();
        assertEquals("mms", cursor.getString(0));
        cursor.close();

        toggle.toggle();
        assertTrue(toggle.isDataEnabled());
        cursor = app.getContentResolver().query(CARRIERS, new String[] { "apn", "type" }, "_id=1", null, null);
        cursor.moveToFirst();
        assertEquals("web", cursor.getString(0));
        // The bare suffix turns back into null, not an empty string.
        assertNull(cursor.getString(1));
        cursor.close();
    }
}
