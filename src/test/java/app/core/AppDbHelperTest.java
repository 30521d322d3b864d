/*
 * Checks the database upgrade from version 2 to 3. It builds a version-2 shipping_address table by
 * hand in the database file named after the package, holding one row. It then opens the file
 * through AppDbHelper and asserts that the row survived with empty latitude and longitude, and
 * that the version is 3.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDbHelperTest {

    @Test
    public void upgradeKeepsAddressesAndAddsTheirLocation() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(context.getPackageName()), null);
        old.execSQL("CREATE TABLE shipping_address (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, phone TEXT NOT NULL, "
                + "province_id INTEGER NOT NULL, province TEXT NOT NULL, city_id INTEGER NOT NULL, city TEXT NOT NULL, "
                + "postal_code INTEGER NOT NULL, address TEXT NOT NULL)");
        old.execSQL("INSERT INTO shipping_address (name, phone, province_id, province, city_id, city, postal_code, address) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{"Budi", "0812", 1, "Bali", 2, "Denpasar", 80111, "Jl. Raya 1"});
        // Setting version 2 and closing the file before AppDbHelper opens it makes the helper take
        // its upgrade path rather than create the schema.
        old.setVersion(2);
        old.close();

        SQLiteDatabase db = new AppDbHelper(context).getWritableDatabase();
        try (Cursor c = db.rawQuery("SELECT name, latitude, longitude FROM shipping_address", null)) {
            c.moveToFirst();
            assertEquals(1, c.getCount());
            assertEquals("Budi", c.getString(0));
            // Rows that existed before the upgrade read back an empty string, not null, in the new
            // location columns.
            assertEquals("", c.getString(1));
            assertEquals("", c.getString(2));
        }
        assertEquals(3, db.getVersion());
        db.close();
    }
}
