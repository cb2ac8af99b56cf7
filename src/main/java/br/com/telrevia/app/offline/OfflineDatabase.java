/*
 * Opens an SQLCipher-encrypted database with the given key and requires foreign keys and WAL. It
 * then either installs the bundled schema into an empty file or checks an existing file against
 * the schema checksum and the caller's user and portal scope. All schema work runs in one
 * transaction, and any failure closes the database before rethrowing, so callers only receive a
 * handle that passed every check.
 */
package br.com.telrevia.app.offline;

import android.content.Context;
import android.database.Cursor;

import br.com.telrevia.app.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

final class OfflineDatabase {
  private OfflineDatabase() { }
  /**
   * Returns the current UTC time as yyyy-MM-dd'T'HH:mm:ss.SSS'Z'. A new formatter per call means
   * no formatter state is shared between callers.
   */
  static String timestamp() {
    SimpleDateFormat format = new SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date());
  }

  static SQLiteDatabase open(
      final Context context,
      final File databaseFile,
      final byte[] encryptionKey,
      final NativeOfflineVault.Scope scope) throws Exception {
    System.loadLibrary("sqlcipher");
    // The corruption callback throws DATABASE_CORRUPT_DATA_PRESERVED, so opening a corrupt file
    // fails with that code.
    final SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(
        databaseFile,
        encryptionKey,
        null,
        (connection, problem) -> { throw OfflineGrant.failure(
            "DATABASE_CORRUPT_DATA_PRESERVED"); });
    // Any exception from here on closes the freshly opened handle and is rethrown unchanged.
    try {
      database.execSQL("PRAGMA foreign_keys = ON");
      try (Cursor cursor = database.query("PRAGMA foreign_keys")) {
        if (!cursor.moveToFirst() || cursor.getInt(0) != 1) {
          throw OfflineGrant.failure("FOREIGN_KEYS_UNAVAILABLE");
        }
      }
      try (Cursor cursor = database.query("PRAGMA journal_mode = WAL")) {
        if (!cursor.moveToFirst()
            || !"wal".equalsIgnoreCase(cursor.getString(0))) {
          throw OfflineGrant.failure("WAL_UNAVAILABLE");
        }
      }
      final String schema;
      try (InputStream input = context.getResources().openRawResource(
          R.raw.fielder_offline_schema)) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
          output.write(buffer, 0, read);
        }
        // The checksum is taken over the trimmed text, so any change to the schema resource beyond
        // leading or trailing whitespace makes existing databases fail the checksum check below.
        schema = output.toString(StandardCharsets.UTF_8.name()).trim();
      }
      final String checksum = NativeKeyCustody.digest(schema);
      database.beginTransaction();
      try {
        boolean versioned;
        try (Cursor cursor = database.query(
            "SELECT name FROM sqlite_master WHERE type='table' "
                + "AND name='local_schema_migrations'")) {
          versioned = cursor.moveToFirst();
        }
        if (!versioned) {
          // A fresh database must be empty; any foreign tables are left untouched.
          try (Cursor cursor = database.query(
              "SELECT name FROM sqlite_master WHERE type='table' "
                  + "AND name NOT LIKE 'sqlite_%'")) {
            if (cursor.moveToFirst()) {
              throw OfflineGrant.failure("UNRECOGNIZED_SCHEMA_DATA_PRESERVED");
            }
          }
          database.execSQL("CREATE TABLE local_schema_migrations "
              + "(version INTEGER PRIMARY KEY, checksum TEXT NOT NULL, applied_at TEXT NOT NULL)");
          // Statements are split on every semicolon, so the schema resource may use ';' only as a
          // statement terminator.
          for (String statement : schema.split(";")) {
            if (!statement.trim().isEmpty()) database.execSQL(statement);
          }
          database.execSQL(
              "INSERT INTO local_schema_migrations VALUES (1, ?, ?)",
              new Object[] { checksum, timestamp() });
          // Relies on the schema having created offline_scope; the row binds this file to one user
          // and portal.
          database.execSQL(
              "INSERT INTO offline_scope VALUES (1, ?, ?, ?)",
              new Object[] { scope.user, scope.portal, timestamp() });
        }
        try (Cursor cursor = database.query(
            "SELECT version, checksum FROM local_schema_migrations ORDER BY version")) {
          // Exactly one migration row is allowed: version 1 with the current checksum. A missing
          // row, another version or a second row all fail.
          if (!cursor.moveToFirst() || cursor.getInt(0) != 1
              || !checksum.equals(cursor.getString(1)) || cursor.moveToNext()) {
            throw OfflineGrant.failure("LOCAL_SCHEMA_CHECKSUM_INVALID");
          }
        }
        // Exactly one scope row must match the caller's user and portal, so a database created for
        // one scope cannot be opened for another.
        try (Cursor cursor = database.query(
            "SELECT usuario_id, empresa_id FROM offline_scope WHERE singleton=1")) {
          if (!cursor.moveToFirst()
              || !scope.user.equals(cursor.getString(0))
              || !scope.portal.equals(cursor.getString(1))
              || cursor.moveToNext()) {
            throw OfflineGrant.failure("DATABASE_SCOPE_INVALID");
          }
        }
        database.setTransactionSuccessful();
      } finally { database.endTransaction(); }
      return database;
    } catch (Exception e) { database.close(); throw e; }
  }
}
