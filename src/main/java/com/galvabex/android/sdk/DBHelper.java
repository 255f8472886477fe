package com.galvabex.android.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens galvabex.db, which holds the purchase table.
 */
public class DBHelper extends SQLiteOpenHelper {
	
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on databases created at an older version.
	 * New installs only run onCreate.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "galvabex.db";
	
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		// table and column names cannot be bound as parameters, so they are written out
		sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS purchase (_id INTEGER PRIMARY KEY AUTOINCREMENT, itemType TEXT, orderId TEXT, packageName TEXT, sku TEXT, purchaseTime INTEGER, purchaseState INTEGER, developerPayload TEXT, token TEXT, originalJson TEXT, signature TEXT)");
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("ALTER TABLE person ADD COLUMN other STRING");
	}

}
