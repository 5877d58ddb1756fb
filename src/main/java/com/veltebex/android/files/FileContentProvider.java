/*
 * Read-only content provider that hands out files by path. openFile cuts a fixed number of leading
 * characters off the full URI string and opens the rest as a local file path. getType reports the
 * URI's query string as the MIME type. onCreate succeeds with no setup, and insert, delete, query
 * and update all throw UnsupportedOperationException.
 */
package com.veltebex.android.files;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class FileContentProvider extends ContentProvider {

	/** Number of leading URI characters stripped off to get the file path. */
	public static final int PREFIX_LENGTH = 56;

	/**
	 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
		String ret = uri.getQuery();

		// A URI without a query gives an empty type string instead of null; a URI ending in
		// ?text/plain gives text/plain.
		return ret == null ? "" : ret;
	}

	/**
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * @see android.content.ContentProvider#openFile(android.net.Uri, java.lang.String)
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		ParcelFileDescriptor ret = null;

		// Only the exact mode "r" is accepted; "w", "rw" or null are rejected with
		// FileNotFoundException before the URI is parsed.
		if (!"r".equals(mode)) {
			throw new FileNotFoundException("Bad mode for " + uri + ": " +
											mode);
                }

		String path = uri.toString().substring(PREFIX_LENGTH);

		// Fails with FileNotFoundException if the path does not exist or cannot be opened for
		// reading.
		ret = ParcelFileDescriptor.open(new File(path),
										ParcelFileDescriptor.MODE_READ_ONLY);


        return ret;
	}

	/**
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

}
