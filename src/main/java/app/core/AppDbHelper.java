/*
 * Opens a SQLite database named after the app's package at schema version 3, creating a shipping
 * address table and a favorites table on first use. onUpgrade runs the same two latitude and
 * longitude column additions for any older version.
 */
package app.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppDbHelper extends SQLiteOpenHelper {
    public AppDbHelper(Context context) {
        // The database file takes the package name. Raising the version argument 3 is what makes
        // SQLiteOpenHelper call onUpgrade on existing installs.
        super(context, context.getPackageName(), null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS \"shipping_address\" (\"id\" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \"name\" TEXT NOT NULL, \"phone\" TEXT NOT NULL, \"province_id\" INTEGER NOT NULL, \"province\" TEXT NOT NULL, \"city_id\" INTEGER NOT NULL, \"city\" TEXT NOT NULL, \"postal_code\" INTEGER NOT NULL, \"address\" TEXT NOT NULL, \"latitude\" TEXT NOT NULL DEFAULT '', \"longitude\" TEXT NOT NULL DEFAULT '');");
        db.execSQL("CREATE TABLE IF NOT EXISTS \"favorites\" (\"id\" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \"customer_id\" TEXT NOT NULL DEFAULT \"\", \"phone\" TEXT NOT NULL DEFAULT \"\", \"product_id\" TEXT NOT NULL, \"provider_id\" INTEGER NOT NULL, \"voucher_id\" INTEGER NOT NULL, \"last_order\" INTEGER NOT NULL DEFAULT 0);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both added columns carry NOT NULL with a default because ALTER TABLE must fill existing
        // rows, here with ''.
        db.execSQL("ALTER TABLE \"shipping_address\" ADD COLUMN \"latitude\" TEXT NOT NULL DEFAULT '';");
        db.execSQL("ALTER TABLE \"shipping_address\" ADD COLUMN \"longitude\" TEXT NOT NULL DEFAULT '';");
    }
}
