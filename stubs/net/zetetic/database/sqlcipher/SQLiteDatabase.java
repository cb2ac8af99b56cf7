// Stand-in for SQLCipher for Android (net.zetetic:sqlcipher-android), whose native library exists
// only for Android devices. It runs the SQL on Android's own SQLite (Robolectric's here) with the
// members that OfflineDatabase and NativeOfflineVault call. The key is taken but not applied: the
// file on disk is plain SQLite.
package net.zetetic.database.sqlcipher;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteException;

import net.zetetic.database.DatabaseErrorHandler;

import java.io.File;

public final class SQLiteDatabase {
  private final android.database.sqlite.SQLiteDatabase database;

  private SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
    this.database = database;
  }

  public static SQLiteDatabase openOrCreateDatabase(File file, byte[] password, CursorFactory factory,
      DatabaseErrorHandler errorHandler) {
    SQLiteDatabase[] opened = new SQLiteDatabase[1];
    android.database.sqlite.SQLiteDatabase database = android.database.sqlite.SQLiteDatabase.openDatabase(
        file.getPath(), factory,
        // SQLCipher keeps no android_metadata table, and a fresh file must hold no table.
        android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY
            | android.database.sqlite.SQLiteDatabase.NO_LOCALIZED_COLLATORS,
        corrupt -> errorHandler.onCorruption(opened[0], new SQLiteException("database disk image is malformed")));
    opened[0] = new SQLiteDatabase(database);
    return opened[0];
  }

  public void execSQL(String sql) {
    database.execSQL(sql);
  }

  public void execSQL(String sql, Object[] arguments) {
    database.execSQL(sql, arguments);
  }

  public Cursor query(String sql) {
    return database.rawQuery(sql, null);
  }

  public Cursor query(String sql, Object[] arguments) {
    String[] values = new String[arguments.length];
    for (int index = 0; index < arguments.length; index += 1) values[index] = String.valueOf(arguments[index]);
    return database.rawQuery(sql, values);
  }

  public void beginTransaction() {
    database.beginTransaction();
  }

  public void setTransactionSuccessful() {
    database.setTransactionSuccessful();
  }

  public void endTransaction() {
    database.endTransaction();
  }

  public void close() {
    database.close();
  }
}
