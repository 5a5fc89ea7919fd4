/*
 * Wraps one SQLite file holding the mydevice table, whose _id is a device address and whose other
 * columns hold names and a password. getInstance keeps one shared object. open must run before
 * insert, query or update, because database is null until then. DatabaseHelper creates the table,
 * and recreates it when the version changes.
 */
package app.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class DeviceDatabase
{
  public static DeviceDatabase instance = null;
  public static Context context;
  public SQLiteDatabase database;
  public DatabaseHelper helper;
  public boolean opened = false;

  /**
   * Only the first call's Context is kept; later calls return the existing object and ignore ctx.
   */
  public static DeviceDatabase getInstance(Context ctx)
  {
    if (instance != null) {
      return instance;
    }
    context = ctx;
    instance = new DeviceDatabase();
    return instance;
  }

  public long insert(String table, ContentValues values)
  {
    if (values == null) {
      return -1L;
    }
    return this.database.insert(table, null, values);
  }

  public void open()
  {
    if (this.opened) {
      return;
    }
    this.helper = new DatabaseHelper(context, "BD001.db", null, 1);

    try
    {
      this.database = this.helper.getWritableDatabase();
      this.opened = true;
      return;
    }
    catch (SQLiteException e)
    {
      // If the writable open fails, the readable database is used and opened is still set, so open
      // is not attempted again.
      this.database = this.helper.getReadableDatabase();
      this.opened = true;
    }
  }

  public Cursor query(String table)
  {
    return this.database.query(table, null, null, null, null, null, null);
  }

  public Cursor queryById(String id)
  {
    // String.valueOf turns a null id into the text "null", which matches no address.
    return this.database.query("mydevice", null, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
  }

  public int update(String table, ContentValues values, String whereClause, String[] whereArgs)
  {
    return this.database.update(table, values, whereClause, whereArgs);
  }

  public static class DatabaseHelper extends SQLiteOpenHelper
  {
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
      super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
      db.execSQL("CREATE TABLE mydevice (_id varchar primary key, device_name varchar , device_pwd varchar , name varchar);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
      // Any version change drops the table, so stored names and passwords are lost.
      db.execSQL("DROP TABLE IF EXISTS mydevice");

      onCreate(db);
    }
  }
}
