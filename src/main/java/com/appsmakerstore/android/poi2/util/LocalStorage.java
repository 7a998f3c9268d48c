/*
 * Keeps one app-wide SQLite helper for a single key/value table whose text _id is the primary key,
 * so each key holds at most one value. getInstance builds it lazily on the application context, so
 * the helper holds no activity. An upgrade drops and recreates the table, losing every stored
 * value.
 */
package com.appsmakerstore.android.poi2.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite store behind the page's local-storage bridge.
 */
public class LocalStorage extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "local_storage.db";
	private static final int DATABASE_VERSION = 1;

	private static LocalStorage sInstance;

	private LocalStorage(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static synchronized LocalStorage getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new LocalStorage(context.getApplicationContext());
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE local_storage_table (_id TEXT PRIMARY KEY, value TEXT NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS local_storage_table");
		onCreate(db);
	}
}
