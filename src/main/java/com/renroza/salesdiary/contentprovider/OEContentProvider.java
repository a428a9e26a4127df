/*
 * Abstract content provider over a single SQLite table, "constants", whose authority and
 * content-URI strings come from subclasses through OEContentProviderHelper. onCreate fetches the
 * shared OESQLiteHelper and registers the table and single-row URI patterns. delete, query and
 * update then run on that helper, and the two writes notify observers of the URI. db starts null,
 * so onCreate must run before any other call.
 */
package com.renroza.salesdiary.contentprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import in.renroza.base.orm.OESQLiteHelper;

public abstract class OEContentProvider extends ContentProvider implements
		OEContentProviderHelper {
	public static String AUTHORITY = "";
	public static String CONTENTURI = "";
	/**
	 * Match codes: CONSTANTS for the table URI, CONSTANT_ID for a table/# row URI.
	 */
	private static final int CONSTANTS = 1;
	private static final int CONSTANT_ID = 2;

	private static final String TABLE = "constants";

	private static final UriMatcher MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {

		// These patterns are registered at class load with CONTENTURI as it stands then; onCreate
		// adds the same paths under the subclass authority.
		MATCHER.addURI(CONTENTURI, TABLE, CONSTANTS);
		MATCHER.addURI(CONTENTURI, TABLE + "/#", CONSTANT_ID);
	}
	OESQLiteHelper db = null ;

	/**
	 * Column names for the constants table, with _ID coming from BaseColumns.
	 */
	public static final class Constants implements BaseColumns {

		public static final Uri CONTENT_URI = Uri.parse("content://" + CONTENTURI
				+ "/" + TABLE);

		public static final String DEFAULT_SORT_ORDER = "title";

		public static final String TITLE = "title";
		public static final String VALUE = "value";
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int delCount = 0;
		if (MATCHER.match(uri) == CONSTANT_ID) {
			// For a row URI, the id is ANDed in front of the caller's filter. Example:
			// .../constants/5 with "title=?" and ["x"] becomes "_id=? AND (title=?)" with
			// ["5","x"].
			selection = BaseColumns._ID + "=?"
					+ (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
			String[] args = new String[(selectionArgs == null ? 0 : selectionArgs.length) + 1];
			args[0] = uri.getLastPathSegment();
			if (selectionArgs != null)
				System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
			selectionArgs = args;
		}
		delCount = db.getWritableDatabase().delete(TABLE, selection,
				selectionArgs);

		// Cursors registered on this URI in query are told to reload.
		getContext().getContentResolver().notifyChange(uri, null);
		return delCount;
	}



	@Override
	public String getType(Uri uri) {
		String base = "vnd." + CONTENTURI
				+ ".constant";
		// A table URI gets the directory MIME type; row URIs and unmatched URIs get the item type.
		return isCollectionUri(uri) ? ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + base
				: ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + base;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {

		return null;
	}

	@Override
	public boolean onCreate() {
		db = OESQLiteHelper.getInstance(getContext());
        AUTHORITY = this.authority() ;
        CONTENTURI = this.contentUri() ;
		MATCHER.addURI(AUTHORITY, TABLE, CONSTANTS);
		MATCHER.addURI(AUTHORITY, TABLE + "/#", CONSTANT_ID);
		// Returning false reports a failed start when no helper could be obtained.
		return (db == null) ? false : true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE);
		String orderBy;
		// With no sort order given, results are ordered by title.
		if (TextUtils.isEmpty(sortOrder))
			orderBy = Constants.DEFAULT_SORT_ORDER;
		else
			orderBy = sortOrder;

		Cursor c = qb.query(db.getReadableDatabase(), projection, selection,
				selectionArgs, null, null, orderBy);
		// The cursor watches the request URI so the notifyChange calls in delete and update
		// refresh it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int updateCount = 0;
		updateCount = db.getWritableDatabase().update(TABLE, values, selection,
				selectionArgs);

		getContext().getContentResolver().notifyChange(uri, null);
		return updateCount;
	}

	private boolean isCollectionUri(Uri url) {
		return MATCHER.match(url) == CONSTANTS;
	}

}
