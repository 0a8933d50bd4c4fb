/*
 * A SQLCipher open helper fixed at schema version 1 with no cursor factory; onCreate only logs the
 * file path, and onUpgrade does nothing, so neither callback creates or changes tables.
 */
package app.database2;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import app.settings.AppLogger;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

	public DatabaseOpenHelper(Context context, String name) {
		super(context, name, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		AppLogger.info("database created: " + db.getPath());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
