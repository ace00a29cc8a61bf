/*
 * Manages the SQLite schema for cached Content rows in a single table named content, whose column
 * names match Content field names. getInstance hands out one shared helper. onCreate builds the
 * current table, and onUpgrade moves an older database forward one version at a time, using
 * isFieldExist to skip columns already present. The KEY_ and _ID constants name the columns for
 * queries run on this helper.
 */
package hu.ixvetec.android.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ContentManagerDB extends SQLiteOpenHelper {

	public static final String DB_TABLE = "content";

	public static final String KEY_ID = "Id";
	public static final String KEY_WEB_ID = "WebId";
	public static final String COLOR_ID = "Color";
	public static final String TEXTCOLOR_ID = "TextColor";
	public static final String PARTNERNAME_ID = "PartnerName";
	public static final String KEY_COLUMN_ID = "ColumnId";
	public static final String KEY_COLUMN_WEB_ID = "ColumnWebId";
	public static final String KEY_COLUMN_NAME = "ColumnName";
	public static final String KEY_COLUMN_PARENT_WEB_ID = "ColumnParentWebId";
	public static final String KEY_CAPTION = "Caption";
	public static final String KEY_SUBCAPTION = "Subcaption";
	public static final String KEY_LEAD = "Lead";
	public static final String KEY_RELEASE_DATE = "ReleaseDate";
	public static final String KEY_DEFAULT_IMAGE_ID = "DefaultImageId";
	public static final String KEY_BREAKING_NEWS = "BreakingNews";
	public static final String KEY_FB_SHARE_COUNT = "FBShareCount";
	public static final String KEY_ADS = "Ads";
	public static final String KEY_MEDIATYPE = "MediaType";
	public static final String KEY_HASADULTCONTENT = "HasAdultContent";
	public static final String KEY_IS_BRAND_CONTENT = "IsBrandContent";
	public static final String KEY_IS_BRAND_STORY = "IsBrandStory";
	public static final String KEY_AUTHOR = "Author";
	public static final String KEY_ARTICLE_URL = "ArticleUrl";
	public static final String KEY_GROUP_ID = "GroupId";
	
	/**
	 * The shared helper is created on the first getInstance call and reused from then on.
	 */
	private static ContentManagerDB instance;

	private ContentManagerDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * Only the first call's context, name, factory and version take effect; later calls return the
	 * same helper whatever they pass.
	 */
	public static ContentManagerDB getInstance(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		if (instance == null)
			instance = new ContentManagerDB(context, name, factory, version);
		
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		StringBuffer buf = new StringBuffer();
		// IF NOT EXISTS leaves an existing table untouched. Id is the primary key, so no two rows
		// can share an Id. A new column needs adding both here and in a new onUpgrade step, or
		// fresh and upgraded databases will differ.
		buf.append("CREATE TABLE IF NOT EXISTS "+ 
				DB_TABLE+	"("+
				KEY_ID+" TEXT PRIMARY KEY"+
				""
				+ " ,"+COLOR_ID+" TEXT"
				+ ", "+TEXTCOLOR_ID+" TEXT"
				+ ", "+PARTNERNAME_ID+" TEXT"
				+ ", "+KEY_WEB_ID+" TEXT"
				+ ", "+KEY_COLUMN_ID+" TEXT"
				+ ", "+KEY_COLUMN_WEB_ID+" TEXT"
				+ ", "+KEY_COLUMN_NAME+" TEXT"
				+ ", "+KEY_COLUMN_PARENT_WEB_ID+" TEXT"
				+ ", "+KEY_CAPTION+" TEXT"
				+ ", "+KEY_SUBCAPTION+" TEXT"
				+ ", "+KEY_LEAD+" TEXT"
				+ ", "+KEY_RELEASE_DATE+" NUMERIC"
				+ ", "+KEY_DEFAULT_IMAGE_ID+" TEXT"
				+ ", "+KEY_BREAKING_NEWS+" BOOLEAN"
				+ ", "+KEY_FB_SHARE_COUNT+" TEXT"
				+ ", "+KEY_ADS+" TEXT"
				+ ", "+KEY_MEDIATYPE+" INTEGER"
				+ ", "+KEY_HASADULTCONTENT+" TEXT"
				+ ", "+KEY_IS_BRAND_CONTENT+" INTEGER DEFAULT 0"
				+ ", "+KEY_IS_BRAND_STORY+" INTEGER DEFAULT 0"
				+ ", "+KEY_AUTHOR+" TEXT"
				+ ", "+KEY_ARTICLE_URL+" TEXT"
				+ ")");
		
		db.execSQL(buf.toString());

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Each block raises oldVersion to the next number, so the blocks run as a chain. A
		// database at version 3 passes through the steps for 3, 4, 5, 6, 7, 8 and 9 in turn.
		// Dropping one of these bumps would stop every later step from running.
		if (oldVersion == 1) {
			db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN "+KEY_BREAKING_NEWS+" TEXT;");
			db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN "+KEY_FB_SHARE_COUNT+" BOOLEAN;");
			db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN "+KEY_ADS+" TEXT;");
			oldVersion = 2;
		}
		if (oldVersion == 2) {
			db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN "+KEY_MEDIATYPE+" INTEGER;");
			oldVersion = 3;
		}
		if (oldVersion == 3) {
			db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN "+COLOR_ID+" TEXT;");
			db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN "+TEXTCOLOR_ID+" TEXT;");
            db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN "+PARTNERNAME_ID+" TEXT;");
			oldVersion = 4;
		}
		if (oldVersion == 4) {
			db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN "+KEY_HASADULTCONTENT+" TEXT;");
			oldVersion = 5;
		}
		// From this step on, each column is added only if missing, because SQLite's ADD COLUMN
		// fails on a duplicate name. Color, TextColor, PartnerName and HasAdultContent may already
		// exist from the version 3 and 4 steps.
		if (oldVersion == 5) {
    		if (!isFieldExist(db, DB_TABLE, COLOR_ID))
    			db.execSQL("ALTER TABLE "+ DB_TABLE +" ADD COLUMN "+COLOR_ID+" TEXT;");			
    		
    		if (!isFieldExist(db, DB_TABLE, TEXTCOLOR_ID))
    			db.execSQL("ALTER TABLE "+ DB_TABLE +" ADD COLUMN "+TEXTCOLOR_ID+" TEXT;");			

    		if (!isFieldExist(db, DB_TABLE, PARTNERNAME_ID))
    			db.execSQL("ALTER TABLE "+ DB_TABLE +" ADD COLUMN "+PARTNERNAME_ID+" TEXT;");
    		
    		if (!isFieldExist(db, DB_TABLE, KEY_HASADULTCONTENT))
    			db.execSQL("ALTER TABLE "+ DB_TABLE +" ADD COLUMN "+KEY_HASADULTCONTENT+" TEXT;");
    		
			oldVersion = 6;
		}
		if (oldVersion == 6) {
    		if (!isFieldExist(db, DB_TABLE, KEY_IS_BRAND_CONTENT))
    			db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN "+KEY_IS_BRAND_CONTENT+" INTEGER DEFAULT 0;");
    		
			oldVersion = 7;
		}
		if (oldVersion == 7) {
    		if (!isFieldExist(db, DB_TABLE, KEY_AUTHOR))
    			db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN "+KEY_AUTHOR+" TEXT;");
    		
			oldVersion = 8;
		}
		if (oldVersion == 8) {
    		if (!isFieldExist(db, DB_TABLE, KEY_IS_BRAND_STORY))
    			db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN "+KEY_IS_BRAND_STORY+" INTEGER DEFAULT 0;");
    		
			oldVersion = 9;
		}
		// This is the last step, so oldVersion is not raised again.
		if (oldVersion == 9) {
    		if (!isFieldExist(db, DB_TABLE, KEY_ARTICLE_URL))
    			db.execSQL("ALTER TABLE "+DB_TABLE+" ADD COLUMN "+KEY_ARTICLE_URL+" TEXT;");
		}
	
	}
	
	public boolean isFieldExist(SQLiteDatabase db, String tableName, String fieldName) {
	    boolean isExist = false;
	     
	    Cursor res = db.rawQuery("PRAGMA table_info("+tableName+")",null);
	    res.moveToFirst();
	    while (!isExist && !res.isAfterLast()) {
	        String currentColumn = res.getString(res.getColumnIndex("name"));
	        if (currentColumn.equalsIgnoreCase(fieldName)) {
	                isExist = true;
	        } else {
	            res.moveToNext();
	        }
	    }
	     
	    res.close();
	     
	    return isExist;
	}
}
