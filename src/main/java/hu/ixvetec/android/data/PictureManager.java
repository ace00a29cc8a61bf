/*
 * SQLite helper for the db_hvg database, which holds one pictures table keyed by ImageId, with
 * description, source and gallery id stored as text. The public constructor fixes the name and
 * version 1. An upgrade drops the table and recreates it, so its rows are lost.
 */
package hu.ixvetec.android.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

public class PictureManager extends SQLiteOpenHelper {
	public static final String DB_NAME = "db_hvg";
	public static final String DB_TABLE = "pictures";
	public static final int DB_VERSION = 1;

	public static final String KEY_ID = "ImageId";
	public static final String KEY_DESCRIPTION = "Description";
	public static final String KEY_SOURCE = "Source";
	public static final String KEY_GALLERY_ID = "GalleryId";

	private PictureManager(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public PictureManager(Context context) {
		this(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS leaves an existing table alone; onUpgrade drops the table before calling
		// this, so there it always builds afresh.
		String sql = "CREATE TABLE IF NOT EXISTS "
				+ DB_TABLE
				+ "("
				+ KEY_ID + " TEXT PRIMARY KEY ," 
				+ KEY_DESCRIPTION + " TEXT, "
				+ KEY_SOURCE + " TEXT, "
				+ KEY_GALLERY_ID + " TEXT" + ")";

		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
		onCreate(db);
	}

	public void loadGallery() {
	}

	public void storePicture(JSONObject mObject) {
	}
}
