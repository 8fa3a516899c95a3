/*
 * Serves five SQLite tables in luzplus.db to the data classes through content Uris, taking the
 * table from the Uri path and checking it against a fixed list. Each query returns a cursor that
 * watches its Uri, and inserts, updates and deletes that change rows notify that Uri. applyBatch
 * wraps the base class's per-operation dispatch in one transaction, so batches from the data
 * classes commit together.
 */
package com.valvono.luzplus.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's data store, authority com.valvono.luzplus: one SQLite table per data class, named by
 * the first path segment of its content Uri. Queries take the projection, selection and sort order
 * as the classes give them ("COUNT(*)" columns, "publish_date DESC LIMIT 1" orders).
 */
public class LuzPlusProvider extends ContentProvider {
	
	/**
	 * Only these names reach SQL as table names; table() rejects any other first path segment.
	 */
	private static final List<String> tables = Arrays.asList(
		"market_data",
		"market_avg_data",
		"market_forecast_data",
		"market_forecast_avg_data",
		"news_data"
	);
	
	private SQLiteOpenHelper helper;
	
	@Override
	public boolean onCreate() {
		// SQLiteOpenHelper opens the database on the first getReadableDatabase or
		// getWritableDatabase call, so onCreate does no disk work.
		helper = new SQLiteOpenHelper(getContext(), "luzplus.db", null, 1) {
			
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE market_data (date INTEGER, price_general_tariff REAL, price_nightly_tariff REAL, price_electric_vehicle_tariff REAL)");
				db.execSQL("CREATE TABLE market_avg_data (date INTEGER, avg_general_tariff REAL, avg_nightly_tariff REAL, avg_electric_vehicle_tariff REAL)");
				db.execSQL("CREATE TABLE market_forecast_data (date INTEGER, price_general_tariff REAL, price_nightly_tariff REAL, price_electric_vehicle_tariff REAL)");
				db.execSQL("CREATE TABLE market_forecast_avg_data (date INTEGER, avg_general_tariff REAL, avg_nightly_tariff REAL, avg_electric_vehicle_tariff REAL)");
				db.execSQL("CREATE TABLE news_data (_id TEXT PRIMARY KEY, publish_date INTEGER, url TEXT, title TEXT, content TEXT, image TEXT, image_type TEXT)");
			}
			
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
			
		};
		return true;
	}
	
	private static String table(Uri uri) {
		// A Uri without path segments gives null, which the list does not contain, so it fails
		// like an unknown name, with IllegalArgumentException.
		String table = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
		if (!tables.contains(table)) throw new IllegalArgumentException("Unknown Uri " + uri);
		return table;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Projection, selection and sort order go straight to SQLite, which is how callers get
		// MAX(date) columns and LIMIT clauses; grouping and having are never used.
		Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
		// The news list watches this Uri through its CursorLoader.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(table(uri), null, values);
		// SQLiteDatabase.insert returns -1 on failure, so the caller gets null and no change is
		// announced.
		if (id < 0) return null;
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
		// Notifying only when rows changed keeps watchers from reloading after a delete that
		// matched nothing.
		if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
		if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
	
	@Override
	public String getType(Uri uri) {
		return null;
	}
	
	/**
	 * A batch is one transaction: a replace (delete then inserts) is stored whole or not at all.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			// The base implementation calls this provider's insert and delete, which take the same
			// database from helper and so join this transaction; any exception skips
			// setTransactionSuccessful, and endTransaction then rolls everything back.
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}
	
}
