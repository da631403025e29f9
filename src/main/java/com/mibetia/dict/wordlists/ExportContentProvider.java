/*
 * Serves the favourites or recents word list to other apps, read only, as a cursor with columns
 * _ID, WORD, PREWORD and LANG. onCreate registers the FAVOURITES and RECENTS paths under an
 * authority read from resources. query accepts either path but picks the list from the selection
 * text, and it refuses when the settings report a paid install. Insert, update and delete change
 * nothing.
 */
package com.mibetia.dict.wordlists;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;

import java.util.List;

public class ExportContentProvider extends ContentProvider {

  /**
   * Built in onCreate; getType and query resolve URIs through it, FAVOURITES to 0 and RECENTS to
   * 1.
   */
  private static UriMatcher uriMatcher;

  private static final String logTag = ExportContentProvider.class.getName();

  private static final String[] columns = {BaseColumns._ID, "WORD", "PREWORD", "LANG"};

  private String authority;

  private String favouritesMime;

  private String recentsMime;

  @Override
  public boolean onCreate() {
    try {
      authority = getContext().getString(R.string.export_authority);
      favouritesMime = "vnd.android.cursor.dir/vnd.com.mibetia.provider.favourites";
      recentsMime = "vnd.android.cursor.dir/vnd.com.mibetia.provider.recents";

      uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
      uriMatcher.addURI(authority, "FAVOURITES", 0);
      uriMatcher.addURI(authority, "RECENTS", 1);
    }
    catch(Throwable ex)
    {
      Log.e("ExportContentProvider",
            "Error while initializing export provider.",
            ex);
    }
    // Setup errors are logged and the provider still reports itself as loaded.
    return true;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    switch (uriMatcher.match(uri))
    {
      case 0:
        return favouritesMime;
      case 1:
        return recentsMime;
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public Cursor query(Uri uri, String[] strings, String selection, String[] strings1, String s1) {

    switch (uriMatcher.match(uri))
    {
      case 0:
      case 1:
        break;
      default:
        throw new IllegalArgumentException("Unknown URL " + uri);
    }

    // A non-empty selection is required, since it names the list to return.
    if (TextUtils.isEmpty(selection))
      throw new IllegalArgumentException("selection not allowed for " + uri);

    if (AppSettings.getInstance().isPayed())
      throw new IllegalArgumentException("request from paid app not allowed for " + uri);

    WordListManager.WordListType type = null;

    // Compared ignoring case; any other selection leaves type null, and it is passed on as such.
    if ("FAVOURITES".equalsIgnoreCase(selection))
      type = WordListManager.WordListType.Favorites;
    else if ("RECENTS".equalsIgnoreCase(selection))
      type = WordListManager.WordListType.Recents;

    return buildCursor(type);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }

  private Cursor buildCursor(WordListManager.WordListType type) {
    MatrixCursor cursor = new MatrixCursor(columns);
    List<Entry> entries = null;
    try {
      entries = WordListManager.getInstance().getEntries(type);
      if (entries != null) {
        for (Entry entry : entries)
          cursor.addRow(new Object[] { entry.getRank(), entry.getStem(), entry.getPrefix(), String.valueOf(entry.getType()) });
      }
    } catch (Exception ex) {
      // A failure is only logged, and the cursor comes back with whatever rows were added before
      // it.
      Log.i(logTag, "getTranslations", ex);
    }

    return cursor;
  }

}
