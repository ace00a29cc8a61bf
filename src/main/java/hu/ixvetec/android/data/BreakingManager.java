/*
 * Stores breaking-news items in a local SQLite table and turns them back into Content objects,
 * newest first. insert upserts a row from a JSON object keyed by the column names, the query
 * methods read the table, and the removal methods delete by entity id or clear the table. Each
 * method opens and closes its own database handle. SetBadge posts a badge value for this device to
 * the push service and, on success, records the current row count in the "gcm" preferences.
 */
package hu.ixvetec.android.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.ui.ContentItem;

import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class BreakingManager extends SQLiteOpenHelper implements ContentItem.closeAllOther {

	public static final String DB_NAME = "db_breaking";
	public static final String DB_TABLE = "breaking";
	public static final int DB_VERSION = 10;
	
	/**
	 * These names are both the table's column names and the JSON keys that insert reads.
	 */
	public static final String KEY_ID = "Id";
	public static final String KEY_ENTITY_ID = "EntityId";
	public static final String KEY_GROUP_TYPE = "GroupType";
	public static final String KEY_PUSH_SETTING_KEY = "PushSettingKey";
	public static final String KEY_TITLE = "Title";
	public static final String KEY_DESCRIPTION = "Description";
	public static final String KEY_IMAGE_ID = "ImageId";
	public static final String KEY_DATE = "Date";
	
	public BreakingManager()
	{
		super(HVGApplication.getStaticApplicationContext(), DB_NAME, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
        String CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + DB_TABLE + "(" + 
        				KEY_ID + " TEXT PRIMARY KEY ," +
        				KEY_ENTITY_ID + " TEXT, " + 
        				KEY_GROUP_TYPE + " INTEGER, " + 
        				KEY_PUSH_SETTING_KEY + " INTEGER, " + 
        				KEY_TITLE + " TEXT, " + 
        				KEY_DESCRIPTION + " TEXT, " + 
        				KEY_IMAGE_ID + " TEXT, " + 
        				KEY_DATE + " LONG)";
        db.execSQL(CREATE_TABLE);
	}

	/**
	 * A version change leaves the existing table and its rows as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	public boolean insert(JSONObject data){
		SQLiteDatabase db = this.getWritableDatabase();
		boolean success = false;
		try{
			ContentValues values = new ContentValues();
			
			// Only keys present in the JSON are written. Missing ones become NULL in a new row,
			// and because REPLACE deletes the old row first, earlier values for missing keys are
			// not kept.
			if ( data.has(KEY_ID) )
				values.put(KEY_ID, data.getString(KEY_ID));
			if ( data.has(KEY_ENTITY_ID) )
				values.put(KEY_ENTITY_ID, data.getString(KEY_ENTITY_ID));
			if ( data.has(KEY_GROUP_TYPE) )
				values.put(KEY_GROUP_TYPE, data.getInt(KEY_GROUP_TYPE));
			if ( data.has(KEY_PUSH_SETTING_KEY) )
				values.put(KEY_PUSH_SETTING_KEY, data.getInt(KEY_PUSH_SETTING_KEY));
			if ( data.has(KEY_TITLE) )
				values.put(KEY_TITLE, data.getString(KEY_TITLE));
			if ( data.has(KEY_DESCRIPTION) )
				values.put(KEY_DESCRIPTION, data.getString(KEY_DESCRIPTION));
			if ( data.has(KEY_IMAGE_ID) )
				values.put(KEY_IMAGE_ID, data.getString(KEY_IMAGE_ID));
			if ( data.has(KEY_DATE) )
				values.put(KEY_DATE, data.getLong(KEY_DATE));
			
			
			db.insertWithOnConflict(DB_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			success = true;
			this.updated();
		}catch(Exception e){
			e.printStackTrace();
		}
		db.close();
		return success;
	}
	
	public ArrayList<Content> getBreakingContents()
	{
		ArrayList<Content> ret = new ArrayList<Content>();
		SQLiteDatabase db = getWritableDatabase();
		
		// Rows are ordered by the stored Date value, which is in seconds, so the newest item comes
		// first.
		Cursor cur = db.rawQuery("SELECT * FROM "+DB_TABLE+" ORDER BY "+KEY_DATE+" DESC", null);
		while ( cur.moveToNext() )
		{
			Content c = createContentFromCursor(cur);
			// Rows that fail conversion come back as null and are dropped.
			if ( c != null ) ret.add(c);
		}
		
		db.close();
		
		return ret;
	}
	
	public int getCount(){
		SQLiteDatabase db = this.getWritableDatabase();
		// Counts every row; SetBadge uses this to record how many items are stored.
		Cursor cur = db.rawQuery("SELECT * FROM "+DB_TABLE, null);
		int ret = cur.getCount();
		db.close();
		return ret;
	}
	
	/**
	 * Leaves this table untouched and passes the entity id to the application's inbox deletion,
	 * logging any failure instead of throwing.
	 */
	public void removeBreaking(String entityId, boolean disableNotification){
		try
		{
			HVGApplication.deleteInboxByEntityId(entityId);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void removeBreaking(String entityId){
		SQLiteDatabase db = this.getWritableDatabase();
		// Deletes every row whose EntityId matches, which can be several rows because only Id is
		// unique.
		db.delete(DB_TABLE, KEY_ENTITY_ID+"=?", new String[] { entityId });
		db.close();
	}
	
	public void removeAllBreakings(){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(DB_TABLE, null, null);
		// The table survives the delete, so CREATE TABLE IF NOT EXISTS changes nothing and the
		// table is left empty but intact.
		onCreate(db);
		db.close();
	}
	
	private Content createContentFromCursor(Cursor cur){
		Content ret = new Content();
		try 
		{
			ret.Id = cur.getString(cur.getColumnIndex(KEY_ID));
			// Every item gets the table name as ColumnWebId, while WebId carries the entity id.
			ret.ColumnWebId = BreakingManager.DB_TABLE;
			ret.WebId = cur.getString(cur.getColumnIndex(KEY_ENTITY_ID));
			ret.Caption = cur.getString(cur.getColumnIndex(KEY_TITLE));
			ret.Lead = cur.getString(cur.getColumnIndex(KEY_DESCRIPTION));
			ret.DefaultImageId = cur.getString(cur.getColumnIndex(KEY_IMAGE_ID));
			// stored in seconds, Content expects milliseconds
			ret.ReleaseDate = cur.getLong(cur.getColumnIndex(KEY_DATE)) * 1000;
			return ret;
		} catch (Exception ex) 
		{
		}
		
		return null;
	}
	
	public void updated()
	{
		
	}
	
	@Override
	public void closeAllOther(ContentItem exceptMe) {
		
	}
	
	public static class SetBadge extends AsyncTask<Integer, Integer, Boolean>
	{
		/**
		 * Used as both the connection timeout and the socket read timeout, one second each.
		 */
		private static Integer TIMEOUT_MILLISEC = 1000;
		@Override
		protected Boolean doInBackground(Integer... params) {
			try{
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_MILLISEC);
				HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_MILLISEC);
				HttpClient client = new DefaultHttpClient(httpParameters);
				HttpPost post = new HttpPost(ApiManager.pushBadgeUrl);
				post.addHeader("Content-Type", "application/json");
				
				JSONObject json = new JSONObject();
				json.put("DeviceId", HVGApplication.getHVGDeviceId());
				// The badge value is the first execute argument; calling execute with no argument
				// throws here, and the task reports false.
				json.put("Value", params[0].intValue());
				
				post.setEntity(new ByteArrayEntity(json.toString().getBytes("UTF8")));

				client.execute(post);
				// True means the request completed; any HTTP status in the response counts as
				// success.
				return true;
			}catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
		@Override
		protected void onPostExecute(Boolean success){
			super.onPostExecute(success);
			if(success){
				SharedPreferences prefs = HVGApplication.getStaticApplicationContext().getSharedPreferences("gcm", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// Runs on the UI thread and opens the database to store the current row count
				// under "push".
				BreakingManager bm = new BreakingManager();
				editor.putInt("push", bm.getCount());
				editor.commit();
			}
		}
	}
	
}
