// Stand-in for SQLCipher for Android (net.zetetic:sqlcipher-android), whose native library exists
// only for Android devices: the corruption callback that OfflineDatabase hands to SQLiteDatabase.
package net.zetetic.database;

import android.database.sqlite.SQLiteException;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public interface DatabaseErrorHandler {
  void onCorruption(SQLiteDatabase database, SQLiteException problem);
}
