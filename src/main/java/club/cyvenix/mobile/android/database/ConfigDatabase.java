/*
 * Keeps typed settings in a configurations table with one row per key, storing each value both as
 * text and as a number. Writers delete the key and then insert it again. Ints and booleans are
 * stored as longs marked "Numeric", with booleans as 1 or 0, and strings are stored marked
 * "String" with a numeric value of 0. Each getter reads the column that fits its type, while
 * getAllWithPrefix returns a String or a Long according to the stored type. Failures are swallowed
 * and show up only as default values or false.
 */
package club.cyvenix.mobile.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Key/value settings stored in the shared "cyvenix" file next to the broadcasts table. Each call
 * opens and closes this helper's database, so calls on one instance are synchronized: one thread's
 * close would otherwise end another thread's query.
 */
public class ConfigDatabase extends SQLiteOpenHelper {
    // 配置信息数据库对象
    public ConfigDatabase(Context context) {
        // Uses the same file name and version as BroadcastDatabase, so the configurations table is
        // created on demand through tableExists.
        super(context, "cyvenix", null, 100);
    }

    // 保存Int
    public boolean putInt(String key, int value) {
        // The int is widened to a long and stored as a numeric value.
        return putLong(key, value);
    }
    // 保存long
    public synchronized boolean putLong(String key, long value) {
        SQLiteDatabase db = null;
        boolean result = false;

        // The key is the primary key, so the old row must go before the insert. The remove and the
        // insert run on separate connections and not in one transaction, so if the insert fails,
        // the key is left absent.
        remove(key);

        try {
            db = getWritableDatabase();
            if (!TableHelper.tableExists(db, "configurations")) {
                onCreate(db);
            }

            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("type", "Numeric");
            // The decimal text is also stored, so getString on a numeric key returns, for example,
            // "42".
            values.put("value_string", String.valueOf(value));
            values.put("value_numeric", value);

            // insert returns -1 on failure, or the new row id otherwise.
            result = (int) db.insert("configurations", null, values) > -1;
        } catch (Exception e) {

        } finally {
            if (db != null) {
                db.close();
            }
        }

        return result;
    }

    // 保存String
    public synchronized boolean putString(String key, String value) {
        SQLiteDatabase db = null;
        boolean result = false;

        remove(key);

        try {
            db = getWritableDatabase();
            if (!TableHelper.tableExists(db, "configurations")) {
                onCreate(db);
            }

            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("type", "String");
            values.put("value_string", value);
            // Because of this 0, getLong on a string key returns 0 instead of the default, and
            // getBoolean on a string key returns false.
            values.put("value_numeric", 0);

            result = (int) db.insert("configurations", null, values) > -1;
        } catch (Exception e) {

        } finally {
            if (db != null) {
                db.close();
            }
        }

        return result;
    }

    // 保存布尔值
    public boolean putBoolean(String key, boolean value) {
        return putInt(key, value ? 1 : 0);
    }

    // 获取配置中的Int
    public int getInt(String key, int defaultValue) {
        // Narrowing keeps only the low 32 bits. For example, 4294967297 (2^32 + 1) becomes 1.
        return Long.valueOf(getLong(key, defaultValue)).intValue();
    }

    // 获取配置中的Long
    public synchronized long getLong(String key, long defaultValue) {
        SQLiteDatabase db = null;
        long result = defaultValue;
        Cursor cursor = null;
        try {
            db = getReadableDatabase();

            cursor = db.query("configurations", new String[] {"value_numeric"}, String.format("%s = ?", "key"), new String[] {key}, null, null, null);
            // A missing key leaves the default. A missing table makes the query throw, which is
            // caught and also leaves the default.
            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return result;
    }

    // 获取配置中的字符串
    public synchronized String getString(String key, String defaultValue) {
        SQLiteDatabase db = null;
        String result = defaultValue;
        Cursor cursor = null;
        try {
            db = getReadableDatabase();

            cursor = db.query("configurations", new String[] {"value_string"}, String.format("%s = ?", "key"), new String[] {key}, null, null, null);
            if (cursor.moveToFirst()) {
                // A value saved as null is read back as null, not as the default.
                result = cursor.getString(0);
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return result;
    }
    // 获取配置中的布尔值
    public boolean getBoolean(String key, boolean defaultValue) {
        boolean result = defaultValue;
        // -1 marks a missing key. A stored -1 cannot be told apart from a missing key and also
        // returns the default, while any stored value other than 1, such as 2, returns false.
        long value = getLong(key, -1);
        if (value != -1) {
            result = value == 1;
        }

        return result;
    }

    // 删除Key对应的值
    public synchronized boolean remove(String key) {
        SQLiteDatabase db = null;
        boolean result = false;
        try {
            db = getWritableDatabase();
            if (!TableHelper.tableExists(db, "configurations")) {
                // No table means nothing to remove, so this counts as success.
                return true;
            }

            // Deleting zero rows still reports true.
            db.delete("configurations", String.format("%s = ?", "key"), new String[] {key});

            result = true;
        } catch (Exception e) {

        } finally {
            if (db != null) {
                db.close();
            }
        }

        return result;
    }

    // The LIKE pattern of the keys that start with prefix, with \ as the escape character
    private static String likePrefix(String prefix) {
        // Backslashes are doubled first, so the escapes added for % and _ are not themselves
        // escaped again. For example, "a_b%" becomes "a\_b\%%", and "x_" becomes "x\_%", which
        // matches "x_1" but not "xy1".
        return String.format("%s%%", prefix.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_"));
    }

    // 删除以指定前缀开头的Key对应的值
    public synchronized boolean removeWithPrefix(String key) {
        SQLiteDatabase db = null;
        boolean result = false;
        try {
            db = getWritableDatabase();
            if (!TableHelper.tableExists(db, "configurations")) {
                return true;
            }

            // % and _ inside the prefix are escaped, so they match only themselves. SQLite's LIKE
            // ignores ASCII case.
            db.delete("configurations", String.format("%s LIKE ? ESCAPE '\\'", "key"), new String[] {likePrefix(key)});

            result = true;
        } catch (Exception e) {

        } finally {
            if (db != null) {
                db.close();
            }
        }

        return result;
    }

    // 获取带有指定前缀的所有配置
    public synchronized Map<String, Object> getAllWithPrefix(String keyPrefix) {
        SQLiteDatabase db = null;
        Map<String, Object> data = new HashMap<String, Object>();
        Cursor cursor = null;
        try {
            db = getReadableDatabase();

            // The same LIKE escaping and case rules as removeWithPrefix apply here.
            cursor = db.query("configurations", new String[] {"key", "type", "value_string", "value_numeric"}, String.format("%s LIKE ? ESCAPE '\\'", "key"), new String[] {likePrefix(keyPrefix)}, null, null, null);

            while (cursor.moveToNext()) {
                String key = cursor.getString(0);
                String type = cursor.getString(1);
                Object value = cursor.getString(2);
                Long valueNumeric = cursor.getLong(3);
                // Any type other than "String" is returned as the Long from value_numeric, so map
                // values are either a String or a Long.
                if (!type.equals("String")) {
                    value = valueNumeric;
                }

                data.put(key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return data;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Declaring key as the primary key allows one row per key, which is why both writers
        // remove the key before inserting.
        db.execSQL(String.format("CREATE TABLE %s (" +
                        "%s TEXT PRIMARY KEY, " +
                        "%s TEXT, " +
                        "%s TEXT, " +
                        "%s INTEGER); ",
                "configurations",
                "key",
                "type",
                "value_string",
                "value_numeric"));
    }

    /**
     * Does nothing, so raising the version keeps the stored settings.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discards every setting and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS configurations");
        onCreate(db);
    }
}
