package com.quaretix.learning.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quaretix.learning.utils.LogUtil;

/**
 * @ClassName: DBUtil
 */
public class DBUtil implements IKeyValueDao, IDao {

    private final static String TAG = "DBUtil";

    private static Context mContext = null;
    private static DBUtil instance = null;
    /**
     * The database is static and shared by every DBUtil.
     */
    private static SQLiteDatabase database = null;
    /**
     * Only writes take this lock, and setValue holds it over its keyExist check. Reads such as
     * selectData and getValue run without it.
     */
    private static final byte[] writeLock = new byte[0];

    /**
     * @param context 上下文
     * @return DBUtil
     * @Title: getInstance
     * @Description: 取得DBUtil实例
     */
    public static synchronized DBUtil getInstance(Context context) {
        if (instance == null) {
            // Keeping only the application context means the static singleton holds no Activity.
            mContext = context.getApplicationContext();
            instance = new DBUtil(mContext);
        }
        return instance;
    }

    /**
     * 构造函数 打开数据库
     */
    public DBUtil(Context context) {
        // A second instance built through the public constructor reuses the database that is
        // already open instead of opening another.
        if (database == null) {
            DBHelper dbHelper = new DBHelper(context);
            database = dbHelper.getReadableDatabase();
        }
    }

    /**
     * @param table  表名
     * @param values 插入的值
     * @return long
     * @Title: insertData
     * @Description: 往表插入值
     */
    @Override
    public long insertData(String table, ContentValues values) {
        synchronized (writeLock) {
            return database.insert(table, null, values); // 执行插入操作
        }
    }

    /**
     * @param table       表名
     * @param values      修改值
     * @param whereClause 条件
     * @param whereArgs   条件值
     * @return int
     * @Title: updateData
     * @Description: 更新表数据
     */
    @Override
    public int updateData(String table, ContentValues values, String whereClause, String[] whereArgs) {
        synchronized (writeLock) {
            return database.update(table, values, whereClause, whereArgs);
        }
    }

    /**
     * @param table       表名
     * @param whereClause 条件
     * @param whereArgs   条件值
     * @return int
     * @Title: deleteData
     * @Description: 删除数据
     */
    @Override
    public int deleteData(String table, String whereClause, String[] whereArgs) {
        synchronized (writeLock) {
            return database.delete(table, whereClause, whereArgs);
        }

    }

    /**
     * @param sql                sql语句
     * @param selectionArgs      条件值
     * @return Cursor
     * @Title: selectData
     * @Description: 查询数据
     */
    @Override
    public Cursor selectData(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    /**
     * A failure is logged and then thrown on to the caller.
     */
    @Override public void execSQL(String sql) {
        try {
            synchronized (writeLock) {
                database.execSQL(sql);
            }
        } catch (Exception e) {
            LogUtil.v(TAG, e.toString());
            throw e;
        }
    }

    /**
     * 关闭数据库
     */
    private void close() {
        if (database != null && database.isOpen()) {
            database.close();
            database = null;
        }
    }

    /**
     * 取值
     * @param key key
     * @return 值
     */
    @Override public String getValue(String key) {
        Cursor cursor = null;
        String value = null;
        try {
            // Returns null when the key is absent or the query throws. If the key has several
            // rows, only the first is read.
            cursor = database.rawQuery("SELECT status FROM configuration WHERE field = ? ", new String[] { key });
            if(cursor != null){
                if(cursor.getCount() > 0){
                    cursor.moveToFirst();
                    value = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
            value = null;
        }
        return value;
    }

    /**
     * 取值
     * @param key key
     * @return 值
     */
    @Override public String getValue(String key, String defaultStr) {
       String value = getValue(key);
        return value != null ? value : defaultStr;
    }

    /**
     * 插入值
     * @param key key
     * @param value 值
     */
    @Override public void setValue(String key, String value) {
        if (key == null) {
            throw new IllegalArgumentException("the argument key can not be null");
        }
        // A null value is stored as an empty string, so getValue then returns "" rather than null.
        if (value == null) {
            value = "";
        }
        // keyExist reports false on a query error, so an error leads to an insert.
        synchronized (writeLock) {
            if (keyExist(key)) {
                updateValue(key, value);
            } else {
                insertValue(key, value);
            }
        }
    }

    /**
     * 索引存在
     * @param key key
     * @return 存在
     */
    private boolean keyExist(String key) {
        Cursor cursor = null;
        boolean keyExist = false;
        try {
            cursor = database.rawQuery("SELECT * FROM configuration WHERE field = ? ", new String[] { key });
            if(cursor != null){
                if(cursor.getCount() > 0){
                    keyExist = true;
                }
                cursor.close();
            }
        } catch (Exception e) {
            keyExist = false;
        }
        return keyExist;
    }

    /**
     * 插入
     * @param key key
     * @param value value
     */
    private long insertValue(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("field", key);
        values.put("status", value);
        synchronized (writeLock) {
            return database.insert("configuration", null, values); // 执行插入操作
        }
    }

    /**
     * 更新
     * @param key key
     * @param value value
     */
    private int updateValue(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("status", value);
        values.put("field", key);
        synchronized (writeLock) {
            return database.update("configuration", values, "field = ?", new String[] { key });
        }
    }

}
